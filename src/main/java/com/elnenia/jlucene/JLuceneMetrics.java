/*
 * Adds the index searcher cache statistics to the shared Metrics fields.
 */
package com.elnenia.jlucene;

import com.elnenia.mcs.Metrics;

public class JLuceneMetrics extends Metrics {
    public CacheMetrics indexSearcherCacheStats;
}
