/*
 * Holds one request's header values and the channels it reads from and writes to. With descriptor
 * passing, the steps run in order: the header setters come first, then initialize builds
 * FDReaderState from the descriptor and message counts. Each received batch then goes through
 * processNewFDs, and initFileDescriptors turns the collected descriptors into the request input,
 * the response output and any aux inputs. setIOFileChannels is the other route and takes channels
 * that are already open. close releases the raw descriptors and the channels.
 */
package com.elnenia.jlucene;

import com.google.common.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

public class S2Request implements Closeable {

    public enum Flags {
        FILE_ID_INCLUDED(0x01);

        int value;
        Flags(int value) {
            this.value = value;
        }
    }

    /**
     * Gathers descriptors that arrive spread over several messages into one array of the announced
     * size. It checks both the message count and the descriptor count against the header.
     */
    static class FDReaderState {
        int totalFDCount;
        int fdCursor = 0;
        int[] fdHandles;

        long totalFDMessages;
        long totalFDMessagesReceived = 0;

        FDReaderState(long fileDescriptorCount, long fdMessageCount) throws IOException {
            this.totalFDMessages = fdMessageCount;
            // If fileDescriptorCount is 0; fdMessages is expected to be 0 too.
            if (this.totalFDMessages > 0 && fileDescriptorCount < 2 || fileDescriptorCount > Integer.MAX_VALUE) {
                throw new IOException(
                        "Internal error: Invalid FD count [%d]"
                                .formatted(fileDescriptorCount));
            }
            this.totalFDCount = (int) fileDescriptorCount;
            assert (totalFDCount >= 0);
            this.fdHandles = new int[totalFDCount];
        }

        /**
         * Every descriptor in a batch that breaks a limit is closed before the exception, so
         * rejected descriptors are not left open. The message counter goes up before the space
         * check.
         */
        void processNewFDs(int[] buffer, int length) throws IOException {
            if (totalFDMessages <= totalFDMessagesReceived) {
                for (int i = 0; i < length; i++) {
                    JNI.close(buffer[i]);
                }

                throw new IOException(
                        "More than %d FD messages received"
                                .formatted(totalFDMessages));
            }
            totalFDMessagesReceived++;

            // Example: with 3 expected descriptors and 2 already stored, a batch of 2 would need a
            // fourth slot and is rejected.
            if (fdHandles.length < fdCursor + length) {
                for (int i = 0; i < length; i++) {
                    JNI.close(buffer[i]);
                }

                throw new IOException(
                        "More than %d FDs received"
                                .formatted(totalFDCount));
            }

            for (int i = 0; i < length; i++) {
                fdHandles[fdCursor++] = buffer[i];
            }
        }

        void validate() throws IOException {
            // Fails only once every announced message has arrived. While messages are still
            // pending it passes.
            if (totalFDMessages == totalFDMessagesReceived && !isReadComplete()) {
                throw new IOException("Inconsistent in receiving file descriptors");
            }
        }

        boolean expectingMoreMessages() {
            return this.totalFDMessagesReceived < this.totalFDMessages;
        }

        boolean isReadComplete() {
            // When no messages are expected this counts as complete, even though no descriptors
            // were stored.
            return totalFDMessages == 0 || (fdHandles != null && fdCursor == fdHandles.length);
        }

        void cleanup() {
            // Closes only the slots filled so far, up to fdCursor.
            for (int i = 0; i < fdCursor; i++) {
                JNI.close(fdHandles[i]);
            }
        }
    }

    private long version;
    private long fileDescriptorCount;
    private long payloadLength;
    private long fdMessageCount;
    private long flags;
    private String functionName;
    private long length;

    private InputChannel[] auxFileChannels;
    private InputChannel requestIn;
    private CountingOutputStream responseOut;
    FDReaderState fdReaderState;

    public void initialize() throws IOException {
        this.fdReaderState = new FDReaderState(fileDescriptorCount, fdMessageCount);
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public void setFileDescriptorCount(long count) {
        this.fileDescriptorCount = count;
    }

    public long getFileDescriptorCount() {
        return this.fileDescriptorCount;
    }

    public void setFdMessageCount(long count) {
        this.fdMessageCount = count;
    }

    public long getFdMessageCount() {
        return this.fdMessageCount;

    }

    public void setPayloadLength(long payloadLength) {
        this.payloadLength = payloadLength;
    }

    public long getCacheInfoPayloadSize() {
        long cacheInfoSize = 0;
        // Compares the whole flags value, so unlike isFlagSet this counts only when
        // FILE_ID_INCLUDED is the only bit set. Example: with 3 aux files the size is 8 + 8 + 3 ×
        // 16 = 64.
        if (flags == Flags.FILE_ID_INCLUDED.value) {                       // dataPayload for Cache
            if (auxFileChannels != null && auxFileChannels.length > 0) {    // Aux FDs are available
                cacheInfoSize += 8;
                cacheInfoSize += 8;
                cacheInfoSize += 16 * auxFileChannels.length;  // 16 bytes per aux file
            }
        }
        return cacheInfoSize;
    }

    public long getFunctionLength() {
        // With a payload of 200 bytes and 64 bytes of cache info, 136 bytes remain for the
        // function.
        return payloadLength - getCacheInfoPayloadSize();
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public long getFlags() {
        return flags;
    }

    public boolean isFlagSet(Flags flag) {
        return (flags & flag.value) == flag.value;
    }


    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public void initFileDescriptors() throws IOException {
        // Must follow initialize and every processNewFDs call.
        fdReaderState.validate();

        if (fdMessageCount == 0) {
            // No FDs provided: return without any processing.
            return;
        }
        assert (fdReaderState.isReadComplete());

        // At this point all its necessary FDs has been received.

        int[] fd = fdReaderState.fdHandles;
        assert (fd.length >= 2);

        // Descriptor 0 is the request input and 1 the response, and the rest are aux inputs in
        // order. Five descriptors give three aux channels, with fd[2] at index 0. The request and
        // aux channels are opened later, by InputChannel on first use.
        auxFileChannels = new InputChannel[fd.length - 2];
        requestIn = new InputChannel(fd[0]);
        FileChannel response = Util.getResponseFile(fd[1]);
        // The counter sits outside the buffer, so it counts bytes as they are written, even before
        // they reach the file.
        responseOut = new CountingOutputStream(new BufferedOutputStream(Channels.newOutputStream(response)));

        for (int i = 2; i < fd.length;  i++) {
            auxFileChannels[i - 2] = new InputChannel(fd[i]);
        }

    }

    /**
     * When auxFileIds is given, it is read at the same index as auxFiles. An aux channel left
     * without an id is opened uncached by IndexSearcherCache. The request channel never gets an
     * id.
     */
    public void setIOFileChannels(FileChannel request, FileChannel response, FileChannel[] auxFiles, String[] auxFileIds) throws IOException {
        this.requestIn = new InputChannel(request, null);
        this.responseOut = new CountingOutputStream(new BufferedOutputStream(Channels.newOutputStream(response)));
        if (auxFiles != null) {
            this.auxFileChannels = new InputChannel[auxFiles.length];
            for (int i = 0; i < auxFiles.length; i++) {
                String id = null;
                if (auxFileIds != null) {
                    id = auxFileIds[i];
                }
                auxFileChannels[i] = new InputChannel(auxFiles[i], id);
            }
        }
    }

    public InputChannel getRequestIn() {
        return requestIn;
    }

    public CountingOutputStream getResponseOut() {
        return responseOut;
    }

    public void flushResponse() throws IOException {
        responseOut.flush();
    }

    /**
     * Returns the bytes written to the response stream so far, including any still buffered if
     * flushResponse has not run.
     */
    public long flushedCount() {
        return responseOut.getCount();
    }

    public InputChannel[] getAuxFileChannels() {
        return auxFileChannels;
    }

    @Override
    public void close() {
        // A request set up through setIOFileChannels has no reader state and skips straight to
        // closing its channels.
        if (fdReaderState != null) {
            fdReaderState.cleanup();
        }

        Util.closeAndIgnore(requestIn);
        Util.closeAndIgnore(responseOut);
        if (auxFileChannels != null ) {
            for (InputChannel fc : auxFileChannels) {
                Util.closeAndIgnore(fc);
            }
        }
    }

    @Override
    public String toString() {
        // Leaves out the flags and the channels.
        return "S2Request{" +
                "version=" + version +
                ", fileDescriptorCount=" + fileDescriptorCount +
                ", payloadLength=" + payloadLength +
                ", fdMessageCount=" + fdMessageCount +
                ", functionName='" + functionName + '\'' +
                ", length=" + length +
                '}';
    }
}
