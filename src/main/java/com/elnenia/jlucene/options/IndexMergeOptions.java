/*
 * Holds the segment IDs marked for deletion, each at least 1.
 */
package com.elnenia.jlucene.options;

public class IndexMergeOptions {
    @Option(aliases = {"std"}, min = 1)
    public long[] segmentsToDelete;

    public long[] getSegmentsToDelete() {
        return segmentsToDelete;
    }
}
