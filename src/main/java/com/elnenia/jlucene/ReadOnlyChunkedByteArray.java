/*
 * Gives read access to the window [sliceStart, sliceStart + sliceLength) of a chunk list that
 * belongs to another ChunkedByteArray. Callers pass positions relative to the slice.
 * toAbsolutePosition and the overridden validatePosition convert and check those positions before
 * the inherited resolvePointer finds the chunk. calculateRemainingBytes then caps each chunk span
 * at the slice end, so the inherited chunk iterator and the multi-byte read both stop at the slice
 * boundary. The inherited position field holds the absolute file pointer, and the class reports it
 * relative to the slice. Writes and checksums throw.
 */
package com.elnenia.jlucene;

import java.util.ArrayList;

/**
 * Read-only slice that shares data with a parent ChunkedByteArray.
 * Multiple slices can safely read from the same parent chunks concurrently.
 */
public class ReadOnlyChunkedByteArray extends ChunkedByteArray {
    private final long sliceStart;
    private final long sliceLength;

    public ReadOnlyChunkedByteArray(ArrayList<byte[]> sourceChunks, long sliceStart, long sliceLength) {
        // super() allocates one 8 KiB chunk and a CRC32 that are replaced just below; crc is set
        // to null because checksums are not supported for slices.
        super();
        this.crc = null;
        this.sliceStart = sliceStart;
        this.sliceLength = sliceLength;
        this.chunks = sourceChunks;  // Share reference, not a copy
        // position holds an absolute offset, so getFilePointer subtracts sliceStart and reports 0
        // right after construction.
        this.position = sliceStart;
    }

    /**
     * The copy shares the same chunks and bounds, but its file pointer starts at the slice start
     * rather than at this slice's current pointer.
     */
    @Override
    public ReadOnlyChunkedByteArray clone() {
        return new ReadOnlyChunkedByteArray(chunks, sliceStart, sliceLength);
    }

    @Override
    protected void validatePosition(long position) {
        // The end is exclusive, unlike the base check, which accepts position == size; e.g.
        // sliceStart 100 and length 50 accept 100 through 149 only.
        if (position < sliceStart || position >= sliceStart + sliceLength) {
            throw new IndexOutOfBoundsException(
                    "Invalid position: " + position +
                            ", valid range: [" + sliceStart + ", " + (sliceStart + sliceLength) + ")");
        }
    }

    @Override
    protected int calculateRemainingBytes(long position, byte[] chunk, int offsetInChunk) {
        // Whichever ends first wins: with sliceStart 8000, length 500 and position 8100, the slice
        // has 400 bytes left but the chunk only 8192 - 8100 = 92, so 92 is returned.
        long remainingInSlice = (sliceStart + sliceLength) - position;
        int remainingInChunk = chunk.length - offsetInChunk;
        return (int) Math.min(remainingInSlice, remainingInChunk);
    }

    @Override
    public long getSliceStartPosition() {
        return sliceStart;
    }

    @Override
    public long size() {
        return sliceLength;
    }

    private long toAbsolutePosition(long slicePosition) {
        // slicePosition == sliceLength is rejected, so a zero-length slice accepts no position at
        // all.
        if (slicePosition < 0 || slicePosition >= sliceLength) {
            throw new IndexOutOfBoundsException(
                    "Position " + slicePosition + " out of slice bounds [0, " + sliceLength + ")");
        }
        return sliceStart + slicePosition;
    }

    public byte read(long position) {
        long absolutePosition = toAbsolutePosition(position);
        // Passing false skips calculateRemainingBytes because only one byte is read;
        // validatePosition still runs inside resolvePointer.
        ChunkedByteArray.ChunkPointer pointer = resolvePointer(absolutePosition, false);
        return pointer.chunk()[pointer.offsetInChunk()];
    }

    public void read(long position, byte[] dest, int offset, int length) {
        // The end is checked before any copying, so a read that would cross the slice end copies
        // nothing; a zero length passes as long as position <= sliceLength.
        if (position + length > sliceLength) {
            throw new IndexOutOfBoundsException(
                    "Read beyond slice: pos=" + position + ", len=" + length + ", sliceLength=" + sliceLength);
        }

        if (length > 0) {
            long absolutePosition = toAbsolutePosition(position);

            int destOffset = offset;
            int remaining = length;
            long currentAbsolutePosition = absolutePosition;

            while (remaining > 0) {
                // Each pass copies up to the end of the current chunk or of the slice, whichever
                // comes first; e.g. 100 bytes that start 40 bytes before a chunk boundary take two
                // passes, of 40 and then 60 bytes.
                ChunkedByteArray.ChunkPointer pointer = resolvePointer(currentAbsolutePosition);
                int bytesToRead = Math.min(remaining, pointer.remainingBytes());

                System.arraycopy(pointer.chunk(), pointer.offsetInChunk(),
                        dest, destOffset,
                        bytesToRead);

                currentAbsolutePosition += bytesToRead;
                destOffset += bytesToRead;
                remaining -= bytesToRead;
            }
        }
    }

    public long getFilePointer() {
        return position - sliceStart;
    }

    public void setFilePointer(long position) {
        // Unlike read, this accepts position == sliceLength, which places the pointer just past
        // the last byte.
        if (position < 0 || position > sliceLength) {
            throw new IndexOutOfBoundsException(
                    "Position " + position + " out of slice bounds [0, " + sliceLength + ")");
        }
        this.position = sliceStart + position;
    }

    /**
     * offset and length are relative to this slice, and the new slice shares the same chunk list;
     * e.g. a slice at absolute 1000 with offset 24 gives a new slice starting at absolute 1024.
     */
    public ReadOnlyChunkedByteArray createSlice(long offset, long length) {
        if (offset + length > sliceLength) {
            throw new IndexOutOfBoundsException("Slice beyond bounds");
        }
        return new ReadOnlyChunkedByteArray(chunks, sliceStart + offset, length);
    }

    @Override
    public void write(byte b) {
        // Both write overloads throw, so the shared chunks cannot be changed through a slice.
        throw new UnsupportedOperationException("ReadOnlyChunkedByteArray is immutable");
    }

    @Override
    public void write(byte[] b, int offset, int length) {
        throw new UnsupportedOperationException("ReadOnlyChunkedByteArray is immutable");
    }

    @Override
    public long getChecksum() {
        throw new UnsupportedOperationException("Checksum not supported for read-only slices");
    }
}
