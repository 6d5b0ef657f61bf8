package com.elnenia.jlucene.options;

import com.elnenia.mcs.Option;

public class IndexMergeOptions {
    /**
     * This field has no initializer, so it stays null when the option is not given.
     */
    @Option(aliases = {"std"}, min = 1)
    public long[] segmentsToDelete;

    public long[] getSegmentsToDelete() {
        return segmentsToDelete;
    }
}
