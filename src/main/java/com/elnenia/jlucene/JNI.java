package com.elnenia.jlucene;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;

/**
 * Raw descriptor calls, done in Java: no native library is loaded.
 */
public class JNI {
    /**
     * Closes a raw descriptor by handing it to a FileDescriptor, the reverse of Util.getFD. Errors
     * are ignored, as the callers close descriptors they no longer need.
     */
    public static void close(int fd) {
        try {
            FileDescriptor descriptor = new FileDescriptor();
            Field fld = FileDescriptor.class.getDeclaredField("fd");
            fld.setAccessible(true);
            fld.setInt(descriptor, fd);
            new FileInputStream(descriptor).close();
        } catch (Exception e) {
            // ignore
        }
    }
}
