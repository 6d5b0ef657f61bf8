package com.elnenia.jlucene;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The request and aux files, opened for reading.
 */
public class ReadOnlyRandomAccessFile extends RandomAccessFile {
    public ReadOnlyRandomAccessFile(String path, String mode) throws FileNotFoundException {
        super(path, mode);
    }
}
