/*
 * Gives Lucene readers the files packed into one index file without loading them into memory. The
 * constructor parses the header once, starting at position 0, through a buffered little-endian
 * stream. After that, openInput looks up the entry's absolute offset and length and returns a
 * ChannelIndexInput limited to that range. BufferedIndexInput tracks the file pointer and passes
 * it to readInternal, so seekInternal only checks bounds. Every write operation throws
 * UnsupportedOperationException, and obtainLock hands out the same SimpleLock for every lock name.
 */
package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.NoSuchFileException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * A read-only Lucene directory over one index file, as InMemoryDirectory.write writes it. Inputs
 * read with positional reads, so inputs, clones and slices of one channel read independently.
 * The channel belongs to the request and is not closed here.
 */
public class RandomAccessFileDirectory extends Directory {
    private final FileChannel channel;
    private final RandomAccessFileHeader header;
    private final SimpleLock writeLock = new SimpleLock();

    /**
     * Positions are relative to the start of the entry; offset converts them to positions in the
     * shared channel.
     */
    private static class ChannelIndexInput extends BufferedIndexInput {
        private final FileChannel channel;
        private final long offset;
        private final long length;

        ChannelIndexInput(String resourceDesc, IOContext context, FileChannel channel, long offset, long length) {
            super(resourceDesc, context);
            this.channel = channel;
            this.offset = offset;
            this.length = length;
        }

        @Override
        protected void readInternal(ByteBuffer b) throws IOException {
            long pos = getFilePointer();
            // Rejects a fill that would cross the end of the entry before the channel is touched;
            // for example, with length 10, pos 8 and 4 bytes wanted, 12 > 10 gives EOFException.
            if (pos + b.remaining() > length) {
                throw new EOFException("read past EOF: " + this);
            }
            // An entry at offset 4096 read at relative position 8 reads file byte 4104.
            pos += offset;
            // A positional read may return fewer bytes than requested, so it loops until the
            // buffer is full; it never moves the channel's own position, which is why inputs,
            // clones and slices can share one channel.
            while (b.hasRemaining()) {
                int n = channel.read(b, pos);
                // -1 means the file ends before the entry's recorded length, so a truncated file
                // fails here instead of looping forever.
                if (n < 0) {
                    throw new EOFException("read past EOF: " + this);
                }
                pos += n;
            }
        }

        @Override
        protected void seekInternal(long pos) throws IOException {
            // pos equal to length is allowed, since that is the end position and reading from it
            // fails later.
            if (pos > length) {
                throw new EOFException("read past EOF: pos=" + pos + " vs length=" + length + ": " + this);
            }
        }

        /**
         * Empty because the channel belongs to the request and other inputs are still reading it.
         */
        @Override
        public void close() {
        }

        @Override
        public long length() {
            return length;
        }
    }

    public RandomAccessFileDirectory(FileChannel channel) throws IOException {
        this.channel = channel;
        // position(0) returns the same channel, so the header stream starts at byte 0; the
        // buffered stream may read past the header, which is harmless because every later read is
        // positional.
        this.header = new RandomAccessFileHeader(new LittleEndianDataInputStream(
                new BufferedInputStream(Channels.newInputStream(channel.position(0)))));
    }

    public RandomAccessFileHeader.IndexVersion getIndexVersion() {
        return header.getIndexVersion();
    }

    private RandomAccessFileEntry getEntry(String name) throws NoSuchFileException {
        RandomAccessFileEntry e = header.getEntries().get(name);
        if (e == null) {
            // NoSuchFileException is the type Lucene expects for a file that is absent.
            throw new NoSuchFileException(name);
        }
        return e;
    }

    @Override
    public String[] listAll() {
        // Sorted by name, not in header order, so callers get a stable listing such as {"big",
        // "small"}.
        return header.getEntries().keySet().stream().sorted().toArray(String[]::new);
    }

    @Override
    public long fileLength(String name) throws IOException {
        return getEntry(name).getLength();
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        RandomAccessFileEntry e = getEntry(name);
        return new ChannelIndexInput("RandomAccessFileDirectory(" + name + ")", context, channel, e.getOffset(), e.getLength());
    }

    @Override
    public Lock obtainLock(String name) throws IOException {
        // The same lock object serves every name, so a second obtainLock for any name fails while
        // the first is held.
        if (!writeLock.obtain()) {
            throw new LockObtainFailedException("Lock held: " + name);
        }
        return writeLock;
    }

    @Override
    public void deleteFile(String name) {
        throw new UnsupportedOperationException("Read-only directory");
    }

    @Override
    public IndexOutput createOutput(String name, IOContext context) {
        throw new UnsupportedOperationException("Read-only directory");
    }

    @Override
    public IndexOutput createTempOutput(String prefix, String suffix, IOContext context) {
        throw new UnsupportedOperationException("Read-only directory");
    }

    @Override
    public void rename(String source, String dest) {
        throw new UnsupportedOperationException("Read-only directory");
    }

    /**
     * Nothing is written, so there is nothing to sync.
     */
    @Override
    public void sync(Collection<String> names) {
    }

    @Override
    public void syncMetaData() {
    }

    @Override
    public void close() {
    }

    @Override
    public Set<String> getPendingDeletions() {
        // Nothing is ever deleted, so the set is always empty.
        return Set.of();
    }
}
