/*
 * Wraps one FileChannel given at construction and hands it back unchanged.
 */
package com.elnenia.jlucene;

import java.nio.channels.FileChannel;

public class AuxiliaryFileInfo {
    private final FileChannel channel;

    public AuxiliaryFileInfo(FileChannel channel){
        this.channel = channel;
    }

    public FileChannel getChannel() {
        return this.channel;
    }
}
