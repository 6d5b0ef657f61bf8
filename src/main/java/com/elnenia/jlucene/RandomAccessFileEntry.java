package com.elnenia.jlucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One Lucene file of an index file: its name as a rowdat string, then the absolute offset and the
 * length of its body.
 */
public class RandomAccessFileEntry {
    private final String name;
    private long offset;
    private long length;

    public RandomAccessFileEntry(String name, long offset) {
        this.name = name;
        this.offset = offset;
    }

    public RandomAccessFileEntry(DataInput in) throws IOException {
        this(Util.readRowdatString(in), in.readLong());
        this.length = in.readLong();
        if (offset < 0 || length < 0) {
            throw new IOException("Invalid entry " + name + ": offset " + offset + ", length " + length);
        }
    }

    public String getName() {
        return name;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * @return the number of bytes written
     */
    public int write(DataOutput out) throws IOException {
        int n = Util.writeRowdatString(out, name);
        out.writeLong(offset);
        out.writeLong(length);
        return n + 2 * Long.BYTES;
    }
}
