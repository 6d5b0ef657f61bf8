/*
 * Keeps a Lucene index directory wholly in memory and can load or save it as one little-endian
 * stream: a header followed by the concatenated file bytes. Files live as ChunkedByteArray values
 * in a name-sorted map guarded by a read-write lock. An output writes into its own buffer and
 * stores it only on close, through outputFileClosed. Inputs read the stored chunks through
 * read-only slices. The stream constructor and write() share the header layout, so an image
 * written by one can be read by the other.
 */
package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * A Lucene directory held entirely in heap as a map from name to chunked bytes. The TreeMap keeps
 * names sorted, which fixes the order used by write().
 */
public class InMemoryDirectory extends BaseDirectory implements OutputFileCloseListener, Serializable {
    /**
     * A name mapped to null is reserved by an open output; fileLength and openInput treat it as
     * missing until close stores the data.
     */
    private Map<String, ChunkedByteArray> files = new TreeMap<>();
    private final transient ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final transient ReentrantReadWriteLock.ReadLock r = rwLock.readLock();
    private final transient ReentrantReadWriteLock.WriteLock w = rwLock.writeLock();
    /**
     * Gives each temporary output a distinct number within this directory.
     */
    private AtomicInteger tempCounter = new AtomicInteger();
    /**
     * Byte total counted while loading from a stream and returned by size().
     */
    private AtomicLong size = new AtomicLong(0);

    /**
     * Reads through a read-only slice that shares the file's chunks, so a file may exceed 2 GB.
     * Reading past the end throws IndexOutOfBoundsException.
     */
    private static class InMemoryIndexInput extends IndexInput {
        private ReadOnlyChunkedByteArray buffer;
        public InMemoryIndexInput(String name, ReadOnlyChunkedByteArray b) {
            super(name);
            buffer = b;
        }
        @Override
        public void close() throws IOException {
        }
        @Override
        public long getFilePointer() {
            return buffer.getFilePointer();
        }
        @Override
        public void seek(long pos) throws IOException {
            buffer.setFilePointer(pos);
        }
        @Override
        public long length() {
            return buffer.size();
        }
        @Override
        public InMemoryIndexInput clone() {
            // The clone gets its own slice, starting where this input is.
            InMemoryIndexInput clone = (InMemoryIndexInput) super.clone();
            // super.clone copies only the buffer reference; without a separate slice, the clone
            // and the original would move one shared file pointer.
            clone.buffer = buffer.clone();
            clone.buffer.setFilePointer(buffer.getFilePointer());
            return clone;
        }
        @Override
        public IndexInput slice(String name, long offset, long length) throws IOException {
            // Shares the chunks and leaves this input's position alone.
            return new InMemoryIndexInput(name, buffer.createSlice(offset, length));
        }
        @Override
        public byte readByte() throws IOException {
            final long pos = buffer.getFilePointer();
            // The pointer advances only after the read succeeds, so a failed read past the end
            // leaves it where it was.
            final byte b = buffer.read(pos);
            buffer.setFilePointer(pos + 1);
            return b;
        }
        @Override
        public void readBytes(byte[] dest, int offset, int length) throws IOException {
            final long pos = buffer.getFilePointer();
            // Same for a run of bytes: the position moves by length only after the copy.
            buffer.read(pos, dest, offset, length);
            buffer.setFilePointer(pos + length);
        }
    }
    /**
     * Append-only output: the file pointer equals the bytes written so far, and nothing reaches
     * the directory until close passes the whole buffer to the listener.
     */
    private static class InMemoryIndexOutput extends IndexOutput {
        private final ChunkedByteArray buffer = new ChunkedByteArray();
        private final OutputFileCloseListener closeListener;
        public InMemoryIndexOutput(String name, OutputFileCloseListener closeListener) {
            super("S2 Index", name);
            this.closeListener = closeListener;
        }
        @Override
        public void close() throws IOException {
            closeListener.outputFileClosed(getName(), buffer);
        }
        @Override
        public long getFilePointer() {
            return buffer.size();
        }
        @Override
        public long getChecksum() throws IOException {
            return buffer.getChecksum();
        }
        @Override
        public void writeByte(byte b) throws IOException {
            buffer.write(b);
        }
        @Override
        public void writeBytes(byte[] b, int offset, int length) throws IOException {
            buffer.write(b, offset, length);
        }
    }
    public InMemoryDirectory() {
        // SingleInstanceLockFactory keeps index locks inside this object, so locking needs no
        // files on disk.
        super(new SingleInstanceLockFactory());
    }
    public InMemoryDirectory(InputStream is) throws IOException {
        this();
        DataInput in = new LittleEndianDataInputStream(new BufferedInputStream(is));
        // The loop reads file data in the header's key order, which must match the order in which
        // write() emitted the bytes.
        RandomAccessFileHeader header = new RandomAccessFileHeader(in);
        byte[] buf = new byte[ChunkedByteArray.CHUNK_SIZE];
        for (String key : header.getEntries().keySet()) {
            RandomAccessFileEntry e = header.getEntries().get(key);
            ChunkedByteArray data = new ChunkedByteArray();
            // Copies each file in pieces no larger than one chunk: a file of 2.5 chunks is read as
            // two full chunks and then a half chunk. The cast is safe because n never exceeds
            // buf.length.
            for (long remaining = e.getLength(); remaining > 0; ) {
                int n = (int) Math.min(remaining, buf.length);
                in.readFully(buf, 0, n);
                data.write(buf, 0, n);
                remaining -= n;
            }

            files.put(e.getName(), data);
            size.getAndAdd(data.size());
        }
    }
    @Override
    public String[] listAll() throws IOException {
        this.r.lock();
        List<String> list;
        try {
            // The names are copied under the read lock so that the sort and the array build run
            // without holding it.
            list = new ArrayList<>(files.keySet());
        } finally {
            this.r.unlock();
        }
        String[] all = list.toArray(new String[0]);
        Arrays.sort(all);
        return all;
    }
    @Override
    public void deleteFile(String name) throws IOException {
        this.w.lock();
        try {
            if (!files.containsKey(name)) {
                throw new NoSuchFileException(name);
            }
            files.remove(name);
        } finally {
            this.w.unlock();
        }
    }
    @Override
    public long fileLength(String name) throws IOException {
        this.r.lock();
        try {
            ChunkedByteArray b = files.get(name);
            if (b == null) {
                throw new NoSuchFileException(name);
            }
            return b.size();
        } finally {
            this.r.unlock();
        }
    }
    @Override
    public IndexOutput createOutput(String name, IOContext ioContext) throws IOException {
        this.w.lock();
        try {
            // The null placeholder reserves the name, so a second createOutput for it fails while
            // the name exists, whether its output is open or closed.
            if (files.containsKey(name)) {
                throw new FileAlreadyExistsException(name);
            }
            files.put(name, null);
            return new InMemoryIndexOutput(name, this);
        } finally {
            this.w.unlock();
        }
    }

    @Override
    public IndexOutput createTempOutput(String prefix, String suffix, IOContext ioContext) throws IOException {
        // getTempFileName combines the prefix, suffix and counter value; the name then goes
        // through the normal createOutput checks.
        String name = getTempFileName(prefix, suffix, tempCounter.getAndIncrement());
        return createOutput(name, ioContext);
    }

    /**
     * Nothing is persisted, so both sync calls have nothing to flush.
     */
    @Override
    public void sync(Collection<String> collection) throws IOException {
    }
    @Override
    public void syncMetaData() throws IOException {
    }
    @Override
    public void rename(String source, String dest) throws IOException {
        // The early return matters: otherwise dest would already exist and the rename would fail
        // with FileAlreadyExistsException.
        if (source.equals(dest)) {
            return;
        }
        this.w.lock();
        try {
            if (files.containsKey(dest)) {
                throw new FileAlreadyExistsException(dest);
            }
            if (!files.containsKey(source)) {
                throw new NoSuchFileException(source);
            }
            files.put(dest, files.get(source));
            files.remove(source);
        } finally {
            this.w.unlock();
        }
    }
    @Override
    public IndexInput openInput(String name, IOContext ioContext) throws IOException {
        this.r.lock();
        try {
            ChunkedByteArray b = files.get(name);
            if (b == null) {
                throw new NoSuchFileException(name);
            }
            // The input reads the stored chunks directly rather than a copy.
            return new InMemoryIndexInput(name, new ReadOnlyChunkedByteArray(b.getChunks(), 0, b.size()));
        } finally {
            this.r.unlock();
        }
    }
    @Override
    public void close() throws IOException {
    }
    public long size() { return this.size.get(); }

    /**
     * Null entries belong to outputs that are still open and are skipped.
     */
    public boolean hasFilesExceeding2GB() {
        this.r.lock();
        try {
            return files.values().stream().anyMatch(b -> b != null && b.size() > Integer.MAX_VALUE);
        } finally {
            this.r.unlock();
        }
    }

    @Override
    public Set<String> getPendingDeletions() throws IOException {
        // deleteFile removes entries at once, so no deletion is ever pending.
        return new HashSet<>();
    }

    @Override
    public void outputFileClosed(String name, ChunkedByteArray data) {
        this.w.lock();
        try {
            // close only stores into a name that createOutput reserved; with assertions on, a
            // close for a name that is no longer present fails here.
            assert files.containsKey(name);
            files.put(name, data);
        } finally {
            this.w.unlock();
        }
    }
    public void write(OutputStream os) throws IOException {
        DataOutput out = new LittleEndianDataOutputStream(os);

        RandomAccessFileHeader header = new RandomAccessFileHeader();
        // Offsets need the full header size first. The header is therefore measured in a first
        // pass that serializes each entry to a null stream only to count its bytes.
        long length = header.getPreambleLength();
        Map<String, RandomAccessFileEntry> entries = new TreeMap<>();
        DataOutput nullOut = new DataOutputStream(OutputStream.nullOutputStream());

        this.r.lock();
        try
        {
            for (Map.Entry<String, ChunkedByteArray> e  : files.entrySet())
            {
                RandomAccessFileEntry fe = new RandomAccessFileEntry(e.getKey(), 0);
                fe.setLength(e.getValue().size());
                length += fe.write(nullOut);
                assert !entries.containsKey(fe.getName());
                entries.put(fe.getName(), fe);
            }

            assert files.size() == entries.size();
            for (String s: entries.keySet())
            {
                RandomAccessFileEntry fe = entries.get(s);
                // Files are laid out after the header in name order. Example: a 100-byte header
                // with files a (10 bytes) and b (5 bytes) puts a at offset 100 and b at 110, for a
                // total length of 115.
                fe.setOffset(length);
                length += fe.getLength();
            }

            header.setLength(length);
            header.setEntries(entries);
            // The header goes first, then each file's chunks in the same order the offsets were
            // assigned, so each entry's offset points at its bytes.
            header.write(out);
            for (String s: entries.keySet())
            {
                RandomAccessFileEntry fe = entries.get(s);

                for (ChunkedByteArray.ChunkPointer p : files.get(fe.getName()).chunkIterator())
                {
                    // The bytes written for a file must add up to its entry length, or every later
                    // offset would be off.
                    out.write(p.chunk(), p.offsetInChunk(), p.remainingBytes());
                }
            }
        } finally {
            this.r.unlock();
        }
        // The stream is flushed and closed here, so the caller cannot write more to it.
        os.flush();
        os.close();
    }
}
