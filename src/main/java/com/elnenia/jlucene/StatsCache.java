/*
 * Caches Lucene collection and term statistics per index. Entries are keyed first by the
 * InputChannel id, then by field or by Term. The outer Guava cache holds one CacheForIndexSearcher
 * per index; it is bounded by count and expires entries after access, and getCollectionStats and
 * getTermStats create the per-index cache on first use. Inside it, collection statistics go into
 * an unbounded ConcurrentHashMap that also keeps null results. Term statistics go into a bounded,
 * access-expiring cache that stores only terms found in at least one document. The cachedX methods
 * only read existing entries and never compute statistics.
 */
package com.elnenia.jlucene;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.elnenia.mcs.InputChannel;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;

public class StatsCache {
    private final LoadingCache<String, CacheForIndexSearcher> cache;
    private final long maximumTermsPerIndex;
    private final Duration duration;

    /**
     * The wrapper lets a stored entry record that a lookup found nothing, since ConcurrentHashMap
     * cannot hold null values.
     */
    public static class CachedCollectionStatistics {
        public CollectionStatistics stats;

        public CachedCollectionStatistics(CollectionStatistics stats) {
            this.stats = stats;
        }

        public boolean isNull() {
            return stats == null;
        }
    }

    /**
     * Within this class, only terms with a document frequency above zero are wrapped and stored.
     */
    public static class CachedTermStatistics {
        public TermStatistics stats;

        public CachedTermStatistics(TermStatistics stats) {
            this.stats = stats;
        }

        public boolean isNull() {
            return stats == null;
        }
    }

    class CacheForIndexSearcher {
        private final ConcurrentHashMap<String, CachedCollectionStatistics> collectionStats;
        private final LoadingCache<Term, CachedTermStatistics> termStats;

        /**
         * maximumSize and duration come from the outer StatsCache; duration is truncated to whole
         * seconds, so 1500 ms expires after 1 s.
         */
        public CacheForIndexSearcher(long maximumSize, Duration duration) {
            this.collectionStats = new ConcurrentHashMap<>();
            this.termStats = CacheBuilder.newBuilder()
                    .maximumSize(maximumSize)
                    .expireAfterAccess(duration.toSeconds(), TimeUnit.SECONDS)
                    .build(new CacheLoader<Term, CachedTermStatistics>() {
                        @Override
                        public CachedTermStatistics load(Term term) {
                            return null;
                        }
                    });
        }

        public CollectionStatistics getCollectionStatistics(CachedIndexSearcher indexSearcher, String field) throws IOException {
            // Two threads that miss at the same time may both compute the statistics; the later
            // put replaces the earlier one with an equal result.
            CachedCollectionStatistics cachedStats = collectionStats.get(field);
            if (cachedStats != null) {
                if (cachedStats.isNull()) {
                    return null;
                }
                return cachedStats.stats;
            } else {
                // Null statistics are stored too, so later calls return null without asking the
                // searcher again.
                CollectionStatistics stats = indexSearcher.collectionStatistics(field);
                collectionStats.put(field, new CachedCollectionStatistics(stats));
                return stats;
            }
        }

        public TermStatistics getTermStatistics(CachedIndexSearcher indexSearcher, Term term) throws IOException {
            CachedTermStatistics cachedStats = this.termStats.getIfPresent(term);
            if (cachedStats != null) {
                if (cachedStats.isNull()) {
                    return null;
                }
                return cachedStats.stats;
            } else {
                // With the third argument true, TermStates gathers docFreq and totalTermFreq
                // across the searcher's index segments.
                TermStates states = TermStates.build(indexSearcher, term, true);
                // Terms found in no document are not cached, so every lookup of such a term
                // rebuilds TermStates.
                if (states.docFreq() > 0) {
                    TermStatistics stats = indexSearcher.termStatistics(term, states.docFreq(), states.totalTermFreq());
                    this.termStats.put(term, new CachedTermStatistics(stats));
                    return stats;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * maximumIndexFiles bounds how many indexes hold a statistics cache; recordStats turns on hit
     * and miss counting for the outer cache.
     */
    public StatsCache(Logger logger, long maximumIndexFiles, long maximumTermsPerIndex, Duration duration) {
        this.maximumTermsPerIndex = maximumTermsPerIndex;
        this.duration = duration;
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maximumIndexFiles)
                .recordStats()
                .expireAfterAccess(duration.toSeconds(), TimeUnit.SECONDS)
                .build(new CacheLoader<String, CacheForIndexSearcher>() {
                    @Override
                    public CacheForIndexSearcher load(String id) {
                        return null;
                    }
                });
    }

    /**
     * Runs Guava's pending eviction and expiry work now instead of waiting for the next cache
     * access.
     */
    void cleanUp() {
        this.cache.cleanUp();
    }

    CollectionStatistics getCollectionStats(CachedIndexSearcher indexSearcher, String field) throws IOException {
        try {
            // Keyed by the channel id, so searchers on channels with the same id share one set of
            // statistics.
            final String indexId = indexSearcher.getInputChannel().getId();
            // On a miss, get with a callable creates and stores the per-index cache; a checked
            // failure during creation arrives as ExecutionException and is rethrown as
            // IOException.
            CacheForIndexSearcher indexSearcherStatsCache = this.cache.get(indexId, () -> new CacheForIndexSearcher(this.maximumTermsPerIndex, this.duration));
            return indexSearcherStatsCache.getCollectionStatistics(indexSearcher, field);
        } catch (ExecutionException e) {
            throw new IOException(e);
        }
    }

    TermStatistics getTermStats(CachedIndexSearcher indexSearcher, Term term) throws IOException {
        try {
            final String indexId = indexSearcher.getInputChannel().getId();
            CacheForIndexSearcher indexSearcherStatsCache = this.cache.get(indexId, () -> new CacheForIndexSearcher(this.maximumTermsPerIndex, this.duration));
            return indexSearcherStatsCache.getTermStatistics(indexSearcher, term);
        } catch (ExecutionException e) {
            throw new IOException(e);
        }
    }

    CachedCollectionStatistics cachedCollectionStatistics(InputChannel inputChannel, String field) throws IOException {
        // getIfPresent never creates an entry, so an index that has not been loaded yields null;
        // the read still counts as an access and extends the entry's expiry.
        CacheForIndexSearcher indexSearcherStatsCache = this.cache.getIfPresent(inputChannel.getId());
        if (indexSearcherStatsCache == null) {
            return null;
        }
        // Null means the field was never looked up; a wrapper whose isNull() is true means it was
        // looked up and had no statistics.
        return indexSearcherStatsCache.collectionStats.get(field);
    }

    CachedTermStatistics cachedTermStatistics(InputChannel inputChannel, Term term) throws IOException {
        CacheForIndexSearcher indexSearcherStatsCache = this.cache.getIfPresent(inputChannel.getId());
        if (indexSearcherStatsCache == null) {
            return null;
        }
        // Only terms with a document frequency above zero are stored, so null covers both terms
        // never looked up and terms absent from the index.
        return indexSearcherStatsCache.termStats.getIfPresent(term);
    }
}
