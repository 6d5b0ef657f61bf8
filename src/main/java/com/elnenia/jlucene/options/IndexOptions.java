/*
 * Collects per-request index settings: a position increment gap defaulting to 100, a segment ID,
 * nested FTS index options and batch offsets.
 */
package com.elnenia.jlucene.options;

import java.io.IOException;

public class IndexOptions {
    @Option(aliases = {"pg"})
    public int positionIncrementGap = 100;

    /**
     * Zero means unset, and getSegmentId throws on it, so callers must supply a nonzero ID before
     * reading it.
     */
    @Option(aliases = {"si"})
    public long segmentId = 0;

    @Option(aliases = "fio")
    public FtsIndexOptions ftsIndexOptions = new FtsIndexOptions();

    @Option(aliases = "bo", max = Long.MAX_VALUE) // max value being long, hence max check would never be used
    public long[] batchOffsets;

    public FtsIndexOptions getFtsIndexOptions() {
        return ftsIndexOptions;
    }

    public long[] getBatchOffsets() {
        return batchOffsets;
    }

    public int getPositionIncrementGap() {
        return positionIncrementGap;
    }

    public long getSegmentId() throws IOException {
        if (segmentId == 0) {
            throw new IOException("Invalid / Missing Segment ID");
        }
        return segmentId;
    }
}
