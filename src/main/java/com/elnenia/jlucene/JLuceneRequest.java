package com.elnenia.jlucene;

public class JLuceneRequest extends S2Request {
    /**
     * These are the flags we can add to a request in SingleStore.
     */
    public enum JLuceneFlags {
        /**
         * Should Jlucene cache the index for this request in memory?
         */
        CACHE_INDEX(1L),
        /**
         * Should Jlucene cache the stats for this request?
         */
        CACHE_STATS(1L << 1);

        public final long value;

        /***
         * Initializes the Flag
         * @param value The value from the flags field that represents this flag.
         */
        JLuceneFlags(long value) {
            this.value = value;
        }

        private static boolean isFlagActive(long flags, JLuceneFlags flagsEnum) {
            // True only when every bit of the flag is set, and each flag here is a single bit.
            return (flags & flagsEnum.value) == flagsEnum.value;
        }
    }

    public long getApplicationFlags() {
        // Only the low 32 bits carry application flags. For example, 0x100000002 yields 2, which
        // is CACHE_STATS.
        return getFlags() & 0xFFFFFFFFL;
    }

    /**
     * Checks if the given flag is set in the request
     *
     * @param flag The flag to check against the request flags
     * @return Has the flag been set in this request?
     */
    public boolean isFlagSet(JLuceneFlags flag) {
        return JLuceneFlags.isFlagActive(getApplicationFlags(), flag);
    }

    public boolean shouldCacheIndex() {
        return isFlagSet(JLuceneFlags.CACHE_INDEX);
    }

    public boolean shouldCacheStats() {
        return isFlagSet(JLuceneFlags.CACHE_STATS);
    }
}
