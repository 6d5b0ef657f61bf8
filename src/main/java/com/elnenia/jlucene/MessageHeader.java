package com.elnenia.jlucene;

/**
 * The header of one request as JLucene.ReadState reads it: version, function length, function
 * name, message length and aux file count. The function length is S2Request's payload length;
 * this protocol sends no flags, so no cache info is taken off it.
 */
public class MessageHeader extends JLuceneRequest {
    private long auxFileCount;

    public void setFunctionLength(long functionLength) {
        setPayloadLength(functionLength);
    }

    public void setAuxFileCount(long auxFileCount) {
        this.auxFileCount = auxFileCount;
    }

    public long getAuxFileCount() {
        return auxFileCount;
    }
}
