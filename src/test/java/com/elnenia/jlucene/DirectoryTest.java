/*
 * Writes a 20000-byte file and a 10-byte file into an InMemoryDirectory and checks that reads,
 * clones and slices return the right bytes. It then serializes the directory with write and reads
 * it back twice, once through the InputStream constructor and once through
 * RandomAccessFileDirectory over a temporary file, so both readers are checked against the same
 * bytes. A separate test checks that bytes skipped with advanceFilePointer count as zeros in the
 * checksum.
 */
package com.elnenia.jlucene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The index file format: InMemoryDirectory's chunked files, written by write() and read back by
 * InMemoryDirectory(InputStream) and RandomAccessFileDirectory.
 */
public class DirectoryTest {
    static byte[] content(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; ++i) {
            // i*31 alone repeats every 256 bytes; adding i/253 shifts the pattern, so a read from
            // the wrong offset usually shows different bytes.
            b[i] = (byte) (i * 31 + i / 253);
        }
        return b;
    }

    /**
     * Inputs, their clones and slices read independently, across chunk boundaries.
     */
    static void assertReads(Directory dir, String name, byte[] expected) throws IOException {
        assertEquals(expected.length, dir.fileLength(name));
        try (IndexInput in = dir.openInput(name, IOContext.DEFAULT)) {
            in.seek(8000);
            IndexInput clone = in.clone();
            // The slice covers absolute bytes 8190 to 8489, and its reads start from its own
            // position 0.
            IndexInput slice = in.slice("slice", 8190, 300);
            byte[] read = new byte[400];
            in.readBytes(read, 0, read.length);
            assertArrayEquals(Arrays.copyOfRange(expected, 8000, 8400), read);
            // The clone stays at 8000 even though the original has read 400 bytes, which shows
            // that their positions are independent.
            assertEquals(expected[8000], clone.readByte());
            assertEquals(8001, clone.getFilePointer());
            byte[] sliced = new byte[300];
            slice.readBytes(sliced, 0, sliced.length);
            assertArrayEquals(Arrays.copyOfRange(expected, 8190, 8490), sliced);
            // Reading the last byte checks that the full length is reachable.
            in.seek(expected.length - 1);
            assertEquals(expected[expected.length - 1], in.readByte());
        }
    }

    @Test
    public void writeAndReadBack() throws Exception {
        InMemoryDirectory dir = new InMemoryDirectory();
        byte[] big = content(20000);
        byte[] small = content(10);
        for (var file : new Object[][] {{"big", big}, {"small", small}}) {
            try (IndexOutput out = dir.createOutput((String) file[0], IOContext.DEFAULT)) {
                byte[] b = (byte[]) file[1];
                // Writing one byte and then the rest exercises both the single-byte and the bulk
                // write paths.
                out.writeByte(b[0]);
                out.writeBytes(b, 1, b.length - 1);
            }
        }
        assertReads(dir, "big", big);
        assertFalse(dir.hasFilesExceeding2GB());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        dir.write(bytes);
        assertReads(new InMemoryDirectory(new ByteArrayInputStream(bytes.toByteArray())), "big", big);

        Path file = Files.createTempFile("index", ".bin");
        Files.write(file, bytes.toByteArray());
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            RandomAccessFileDirectory read = new RandomAccessFileDirectory(channel);
            assertEquals(RandomAccessFileHeader.IndexVersion.PHOENIX, read.getIndexVersion());
            // Names come back sorted, not in the order the files were written.
            assertArrayEquals(new String[] {"big", "small"}, read.listAll());
            assertReads(read, "big", big);
            try (IndexInput in = read.openInput("small", IOContext.DEFAULT)) {
                byte[] b = new byte[10];
                in.readBytes(b, 0, 10);
                assertArrayEquals(small, b);
            }
        }
    }

    @Test
    public void skippedBytesReadAsZero() {
        ChunkedByteArray array = new ChunkedByteArray();
        // Moves the pointer past 20000 bytes without writing them, so the checksum must equal that
        // of 20000 zero bytes.
        array.advanceFilePointer(20000);
        CRC32 zeros = new CRC32();
        zeros.update(new byte[20000]);
        assertEquals(zeros.getValue(), array.getChecksum());
    }
}
