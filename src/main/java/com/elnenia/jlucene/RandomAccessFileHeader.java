package com.elnenia.jlucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start of an index file: a fixed preamble (magic number, index version, total length, entry
 * count), then one RandomAccessFileEntry per Lucene file.
 */
public class RandomAccessFileHeader {
    static final long MAGIC = 0x4A4C55434E494458L;

    public enum IndexVersion {
        /**
         * Documents sorted by _id alone.
         */
        GENESIS(1),
        /**
         * Documents sorted by SortContext.SORT_BY_ID, each with its _s2_segment_id.
         */
        PHOENIX(2),
        INVALID(-1);

        final long value;

        IndexVersion(long value) {
            this.value = value;
        }

        public boolean isMergeable() {
            return this == PHOENIX;
        }

        static IndexVersion of(long value) {
            for (IndexVersion v : values()) {
                if (v != INVALID && v.value == value) {
                    return v;
                }
            }
            return INVALID;
        }
    }

    private IndexVersion indexVersion = IndexVersion.PHOENIX;
    private long length;
    private Map<String, RandomAccessFileEntry> entries = new LinkedHashMap<>();

    public RandomAccessFileHeader() {
    }

    /**
     * Entries keep the order of the file, which is the order of the bodies.
     */
    public RandomAccessFileHeader(DataInput in) throws IOException {
        if (in.readLong() != MAGIC) {
            throw new IOException("Not an index file: invalid magic number");
        }
        indexVersion = IndexVersion.of(in.readLong());
        length = in.readLong();
        long count = in.readLong();
        if (count < 0) {
            throw new IOException("Invalid entry count: " + count);
        }
        for (long i = 0; i < count; ++i) {
            RandomAccessFileEntry e = new RandomAccessFileEntry(in);
            entries.put(e.getName(), e);
        }
    }

    public long getPreambleLength() {
        return 4 * Long.BYTES;
    }

    public IndexVersion getIndexVersion() {
        return indexVersion;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public Map<String, RandomAccessFileEntry> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, RandomAccessFileEntry> entries) {
        this.entries = entries;
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(MAGIC);
        out.writeLong(indexVersion.value);
        out.writeLong(length);
        out.writeLong(entries.size());
        for (RandomAccessFileEntry e : entries.values()) {
            e.write(out);
        }
    }
}
