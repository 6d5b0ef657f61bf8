package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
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
import java.util.zip.CRC32;

import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * A Lucene directory held entirely in heap as a map from name to bytes. The TreeMap keeps names
 * sorted, which fixes the order used by write().
 */
public class InMemoryDirectory extends BaseDirectory implements OutputFileCloseListener, Serializable {
    private Map<String, byte[]> files = new TreeMap<>();
    private final transient ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final transient ReentrantReadWriteLock.ReadLock r = rwLock.readLock();
    private final transient ReentrantReadWriteLock.WriteLock w = rwLock.writeLock();
    private AtomicInteger tempCounter = new AtomicInteger();
    /**
     * Updated only by the stream constructor, so it counts the bytes loaded there.
     */
    private AtomicLong size = new AtomicLong(0);

    /**
     * Positions and lengths are cast to int, so a file must fit in a single array. Reading past
     * the limit throws BufferUnderflowException.
     */
    private static class InMemoryIndexInput extends IndexInput {
        private final ByteBuffer buffer;
        public InMemoryIndexInput(String name, byte[] b) {
            super(name);
            buffer = ByteBuffer.wrap(b);
            buffer.rewind();
        }
        @Override
        public void close() throws IOException {
        }
        @Override
        public long getFilePointer() {
            return buffer.position();
        }
        @Override
        public void seek(long pos) throws IOException {
            buffer.position((int) pos);
        }
        @Override
        public long length() {
            return buffer.limit();
        }
        @Override
        public IndexInput slice(String name, long offset, long length) throws IOException {
            // Copies the range into a new array and restores this input's position. For example,
            // offset 10 and length 4 copies bytes 10 to 13.
            final int pos = buffer.position();
            buffer.position((int) offset);
            final byte[] copy = new byte[(int) length];
            buffer.get(copy, 0, (int) length);
            buffer.position(pos);
            return new InMemoryIndexInput(name, copy);
        }
        @Override
        public byte readByte() throws IOException {
            return buffer.get();
        }
        @Override
        public void readBytes(byte[] dest, int offset, int length) throws IOException {
            buffer.get(dest, offset, length);
        }
    }
    private static class InMemoryIndexOutput extends IndexOutput {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final OutputFileCloseListener closeListener;
        public InMemoryIndexOutput(String name, OutputFileCloseListener closeListener) {
            super("S2 Index", name);
            this.closeListener = closeListener;
        }
        @Override
        public void close() throws IOException {
            // Hands the bytes to the directory. Until this runs, the name is listed but opening it
            // reports no such file.
            closeListener.outputFileClosed(getName(), buffer);
        }
        @Override
        public long getFilePointer() {
            return buffer.size();
        }
        @Override
        public long getChecksum() throws IOException {
            // Recomputes the CRC over every byte written so far on each call.
            CRC32 crc = new CRC32();
            crc.update(buffer.toByteArray());
            return crc.getValue();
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
        super(new SingleInstanceLockFactory());
    }
    /**
     * Reads the header, then the file bodies back to back in the header's entry order. Offsets are
     * not used to seek, so bodies must be stored consecutively in that order, as write() produces
     * them.
     */
    public InMemoryDirectory(InputStream is) throws IOException {
        this();
        DataInput in = new LittleEndianDataInputStream(new BufferedInputStream(is));
        RandomAccessFileHeader header = new RandomAccessFileHeader(in);
        for (String key : header.getEntries().keySet()) {
            RandomAccessFileEntry e = (RandomAccessFileEntry)header.getEntries().get(key);
            byte[] buf = new byte[(int)e.getLength()];
            in.readFully(buf);

            files.put(e.getName(), buf);
            size.getAndAdd(buf.length);
        }
    }
    @Override
    public String[] listAll() throws IOException {
        this.r.lock();
        List<String> list;
        try {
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
            byte[] b = files.get(name);
            if (b == null) {
                throw new NoSuchFileException(name);
            }
            return b.length;
        } finally {
            this.r.unlock();
        }
    }
    @Override
    public IndexOutput createOutput(String name, IOContext ioContext) throws IOException {
        this.w.lock();
        try {
            if (files.containsKey(name)) {
                throw new FileAlreadyExistsException(name);
            }
            // A null placeholder reserves the name, so a second createOutput for it fails while
            // the first output is still open.
            files.put(name, null);
            return new InMemoryIndexOutput(name, this);
        } finally {
            this.w.unlock();
        }
    }

    @Override
    public IndexOutput createTempOutput(String prefix, String suffix, IOContext ioContext) throws IOException {
        // The counter only grows, so each temp name gets a new number.
        String name = getTempFileName(prefix, suffix, tempCounter.getAndIncrement());
        return createOutput(name, ioContext);
    }

    /**
     * Nothing is persistent, so there is nothing to sync.
     */
    @Override
    public void sync(Collection<String> collection) throws IOException {
    }
    @Override
    public void syncMetaData() throws IOException {
    }
    @Override
    public void rename(String source, String dest) throws IOException {
        // Without this return, the put followed by the remove would delete the file.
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
            byte[] b = files.get(name);
            if (b == null) {
                throw new NoSuchFileException(name);
            }
            // The input wraps the stored array directly rather than a copy.
            return new InMemoryIndexInput(name, b);
        } finally {
            this.r.unlock();
        }
    }
    @Override
    public void close() throws IOException {
    }
    public long size() { return this.size.get(); }

    @Override
    public Set<String> getPendingDeletions() throws IOException {
        return new HashSet<>();
    }

    @Override
    public void outputFileClosed(String name, ByteArrayOutputStream stream) {
        this.w.lock();
        try {
            // The name must still be the one reserved by createOutput.
            assert files.containsKey(name);
            files.put(name, stream.toByteArray());
        } finally {
            this.w.unlock();
        }
    }
    /**
     * The stream layout is the header with every entry, then the bodies in sorted name order. Each
     * entry is first written to a null stream only to measure its encoded size. For example, with
     * preamble P, entries of 20 and 24 bytes, and bodies of 100 and 50 bytes, the offsets are P+44
     * and P+144, and the length is P+194.
     */
    public void write(OutputStream os) throws IOException {
        DataOutput out = new LittleEndianDataOutputStream(os);

        RandomAccessFileHeader header = new RandomAccessFileHeader();
        long length = header.getPreambleLength();
        Map<String, RandomAccessFileEntry> entries = new TreeMap<>();
        DataOutput nullOut = new DataOutputStream(OutputStream.nullOutputStream());

        this.r.lock();
        try
        {
            for (Map.Entry<String, byte[]> e  : files.entrySet())
            {
                RandomAccessFileEntry fe = new RandomAccessFileEntry(e.getKey(), 0);
                // Every output must be closed before this runs, since an open one still holds a
                // null placeholder.
                fe.setLength(e.getValue().length);
                length += fe.write(nullOut);
                assert !entries.containsKey(fe.getName());
                entries.put(fe.getName(), fe);
            }

            assert files.size() == entries.size();
            for (String s: entries.keySet())
            {
                RandomAccessFileEntry fe = entries.get(s);
                // Offsets are absolute from the start of the stream.
                fe.setOffset(length);
                length += fe.getLength();
            }

            header.setLength(length);
            header.setEntries(entries);
            header.write(out);
            byte [] buf = new byte[8192];
            for (String s: entries.keySet())
            {
                RandomAccessFileEntry fe = entries.get(s);

                InputStream in = new ByteArrayInputStream(files.get(fe.getName()));
                int n;
                while (-1 != (n = in.read(buf)))
                {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            this.r.unlock();
        }
        // Closes the caller's stream.
        os.flush();
        os.close();
    }
}
