package com.elnenia.jlucene;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.CRC32;

/**
 * Growable byte buffer built from fixed-size chunks. position is both the write cursor and the
 * size. A CRC32 over the written bytes is brought up to date only when getChecksum is called.
 */
public class ChunkedByteArray {
    /**
     * Position p lives in chunk p / 8192 at offset p % 8192. For example, 20000 maps to chunk 2,
     * offset 3616.
     */
    protected static final int CHUNK_SIZE = 8 * 1024;
    protected ArrayList<byte[]> chunks = new ArrayList<>();
    protected long position;
    protected CRC32 crc;
    /**
     * Bytes below this position have already been fed into crc.
     */
    protected long lastChecksumPosition;

    public ChunkedByteArray() {
        // One chunk exists from the start so that position 0 resolves on an empty array.
        chunks.add(new byte[CHUNK_SIZE]);
        this.position = 0;
        this.crc = new CRC32();
        this.lastChecksumPosition = 0;
    }

    /**
     * Represents a pointer to a specific chunk and its state.
     *
     * @param chunk          The underlying byte array chunk
     * @param offsetInChunk  The offset within the chunk
     * @param remainingBytes Number of bytes available in this chunk
     */
    protected record ChunkPointer(byte[] chunk, int offsetInChunk, int remainingBytes) {
    }

    /**
     * Validates that a position is within valid bounds.
     *
     * @param position The position to validate
     * @throws IndexOutOfBoundsException if position is invalid
     */
    protected void validatePosition(long position) {
        // The upper bound is inclusive, so the slot just past the last written byte can be
        // resolved. That slot is where the next write lands.
        if (position < 0 || position > this.position) {
            throw new IndexOutOfBoundsException(
                    "Invalid position: " + position + ", valid range: [0, " + this.position + "]");
        }
    }

    /**
     * Calculates remaining bytes in a chunk from a given position.
     * Can be overridden by subclasses for different calculation strategies.
     *
     * @param position      The absolute position
     * @param chunk         The chunk
     * @param offsetInChunk The offset within the chunk
     * @return Number of remaining bytes
     */
    protected int calculateRemainingBytes(long position, byte[] chunk, int offsetInChunk) {
        // Counts to the end of the chunk, not the end of written data, so callers cap it
        // themselves.
        return chunk.length - offsetInChunk;
    }

    /**
     * Resolves a position to a ChunkPointer, validating bounds and calculating chunk state.
     *
     * @param position The absolute position in the byte array
     * @return ChunkPointer containing the chunk, offset, and remaining bytes
     * @throws IndexOutOfBoundsException if position is invalid
     */
    protected ChunkPointer resolvePointer(long position) {
        return resolvePointer(position, true);
    }

    /**
     * Resolves a position to a ChunkPointer, with control over remaining bytes calculation.
     *
     * @param position              The absolute position in the byte array
     * @param computeRemainingBytes If true, compute remaining bytes; if false, use the chunk length
     * @return ChunkPointer containing the chunk, offset, and remaining bytes
     * @throws IndexOutOfBoundsException if position is invalid
     */
    protected ChunkPointer resolvePointer(long position, boolean computeRemainingBytes) {
        validatePosition(position);

        int chunkIndex = (int) (position / CHUNK_SIZE);
        int offsetInChunk = (int) (position % CHUNK_SIZE);
        byte[] chunk = chunks.get(chunkIndex);
        // Single-byte access passes false because it needs only the chunk and the offset.
        int remainingBytes = computeRemainingBytes
                ? calculateRemainingBytes(position, chunk, offsetInChunk)
                : chunk.length;

        return new ChunkPointer(chunk, offsetInChunk, remainingBytes);
    }

    /**
     * Returns an iterable that provides access to all chunks in this array.
     *
     * @return An Iterable&lt;ChunkPointer&gt; for iterating through chunks
     */
    public Iterable<ChunkPointer> chunkIterator() {
        return new ChunkIterable();
    }

    /**
     * Inner class that provides iterable access to chunks.
     */
    private class ChunkIterable implements Iterable<ChunkPointer> {
        @Override
        public Iterator<ChunkPointer> iterator() {
            return new ChunkIterator();
        }
    }

    /**
     * Inner class that implements Iterator for traversing chunks.
     */
    private class ChunkIterator implements Iterator<ChunkPointer> {
        private long currentPosition;
        private long endPosition;

        public ChunkIterator() {
            this.currentPosition = getSliceStartPosition();
            this.endPosition = currentPosition + size();
        }

        @Override
        public boolean hasNext() {
            return endPosition > currentPosition;
        }

        @Override
        public ChunkPointer next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No more chunks available");
            }

            ChunkPointer pointer = resolvePointer(currentPosition);

            // Limit remaining bytes to what's left in the current read operation
            long remainingData = endPosition - currentPosition;
            // Example: start 8000 and size 500 give a 192-byte span at offset 8000 of chunk 0,
            // then 308 bytes from offset 0 of chunk 1.
            int remainingBytes = (int) Math.min(pointer.remainingBytes(), remainingData);

            // Advance position to the start of the next chunk
            currentPosition += remainingBytes;

            // Return a new pointer with the capped remaining bytes
            return new ChunkPointer(pointer.chunk(), pointer.offsetInChunk(), remainingBytes);
        }
    }

    private void ensureChunkCapacity(long requiredSize) {
        // Ceiling division: 8192 bytes need one chunk, 8193 need two.
        int requiredChunks = (int) ((requiredSize - 1) / CHUNK_SIZE) + 1;
        while (chunks.size() < requiredChunks) {
            chunks.add(new byte[CHUNK_SIZE]);
        }
    }

    /**
     * Returns the live list, and slices built from it share this list rather than a copy.
     */
    public ArrayList<byte[]> getChunks() {
        return this.chunks;
    }

    /**
     * Moves the cursor without writing, and zero or negative counts are ignored. Skipped bytes in
     * freshly allocated chunks read as zero.
     */
    public void advanceFilePointer(int numBytes) {
        if (numBytes > 0) {
            position += numBytes;
            ensureChunkCapacity(position);
        }
    }

    public void write(byte b) {
        // Capacity must come first, or resolvePointer would look up a chunk index that does not
        // exist yet.
        ensureChunkCapacity(position + 1);
        ChunkPointer pointer = resolvePointer(position, false);
        pointer.chunk[pointer.offsetInChunk] = b;
        position += 1;
    }

    public void write(byte[] b, int offset, int length) {
        if (length > 0) {
            // All chunks are allocated before the loop, and each pass fills up to the end of one
            // chunk. Position 8190 with length 5 writes 2 bytes into chunk 0 and 3 into chunk 1.
            ensureChunkCapacity(position + length);

            int srcOffset = offset;
            int remaining = length;

            while (remaining > 0) {
                ChunkPointer pointer = resolvePointer(position);
                int bytesToWrite = Math.min(remaining, pointer.remainingBytes);
                System.arraycopy(b, srcOffset,
                        pointer.chunk, pointer.offsetInChunk, bytesToWrite);
                position += bytesToWrite;
                srcOffset += bytesToWrite;
                remaining -= bytesToWrite;
            }
        }
    }

    /**
     * Returns the start position of this array (always 0 for base class).
     *
     * @return The start position (0 for base implementation)
     */
    public long getSliceStartPosition() {
        return 0;
    }

    /**
     * Returns the size of this array (equivalent to current position).
     *
     * @return The number of bytes in this array
     */
    public long size() {
        return position;
    }

    /**
     * Only bytes written since the previous call are fed to the CRC, so repeated calls cost only
     * the new data.
     */
    public long getChecksum() {
        if (lastChecksumPosition < position) {
            long remaining = position - lastChecksumPosition;
            long currentPosition = lastChecksumPosition;

            while (remaining > 0) {
                ChunkPointer pointer = resolvePointer(currentPosition);

                int bytesToProcess = (int) Math.min(remaining, pointer.remainingBytes);

                crc.update(pointer.chunk, pointer.offsetInChunk, bytesToProcess);

                currentPosition += bytesToProcess;
                remaining -= bytesToProcess;
            }

            lastChecksumPosition = position;
        }
        return crc.getValue();
    }
}
