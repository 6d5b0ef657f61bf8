/*
 * Supplies the file channel for one input. The channel is either given directly with an id, or
 * opened on the first getChannel call from a descriptor number and then reused. The id is what
 * IndexSearcherCache keys its entries by.
 */
package com.elnenia.jlucene;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class InputChannel implements Closeable {

    private FileChannel channel;
    private String id;
    private Integer descriptor;

    public InputChannel(FileChannel channel, String id) {
        this.channel = channel;
        this.id = id;
    }

    public InputChannel(int descriptor) {
        this.descriptor = descriptor;
    }

    public FileChannel getChannel() throws IOException {
        if (channel != null) {
            return channel;
        }

        if (descriptor == null) {
            throw new IOException("Missing file descriptor");
        }

        try {
            channel = getRequestFile(descriptor);
        } catch (Exception e) {
            throw new IOException(e);
        }
        return channel;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Opens the path reported for the descriptor read-only. Subclasses can override how a
     * descriptor becomes a channel.
     */
    protected FileChannel getRequestFile(int fd) throws Exception {
        String path = JLucene.getProcessFileName(fd);
        return new ReadOnlyRandomAccessFile(path,"r").getChannel();
    }

    @Override
    public void close() throws IOException {
        // A descriptor that was never turned into a channel was never opened here, so nothing is
        // closed for it.
        if (channel != null) {
            channel.close();
        }
    }
}
