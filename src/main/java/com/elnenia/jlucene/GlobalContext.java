/*
 * Builds the process-wide searcher cache, statistics cache and indexing service, and forwards
 * search, statistics and cache-metric calls to them. The constructor first replaces each field's
 * default with a value from the global properties, passing isTest through. Only after that does it
 * build IndexSearcherCache, StatsCache and IndexingService, so each cache is sized from the
 * resolved values. Statistics can be requested in two ways: with a searcher, a miss is computed
 * and stored; with an InputChannel, the call only reads what is already cached. The last-clean
 * timestamp is atomic, so concurrent callers can read and set it without locking.
 */
package com.elnenia.jlucene;

import com.elnenia.jlucene.index.IndexingService;
import com.elnenia.mcs.InputChannel;
import com.elnenia.mcs.Util;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;

/***
 * This class contains the global variables for the JLucene process.
 * Most of the options listed below can be overridden through global properties.
 */
public class GlobalContext {
    /***
     * The number of indexes to cache.
     * Default: 1024
     */
    static final String maxIndexCacheKey = "S2_JLUCENE_MAX_INDEX_CACHE";
    private int maxIndexCache = 1024;

    /***
     * How long do we keep an Index cached before expiring it.
     * Default: 120 seconds
     */
    static final String indexCacheDurationKey = "S2_JLUCENE_INDEX_CACHE_DURATION";
    private Duration indexCacheDuration = Duration.ofSeconds(120);
    /***
     * The maximum number of indexfiles to keep in Memory.
     */
    static final String maxIndexCacheInMemoryKey = "S2_JLUCENE_MAX_INDEX_CACHE_IN_MEMORY";
    private int maxIndexCacheInMemory = 20;

    /***
     * The number of indexes whose statistics are cached.
     * Default: 128
     */
    static final String maxStatsCacheKey = "S2_JLUCENE_MAX_STATS_CACHE";
    /**
     * Caps how many indexes have a statistics cache at once in StatsCache; each of those indexes
     * holds up to maxTermsStatsCache term entries.
     */
    private int maxStatsCache = 128;

    /***
     * How long do we keep the statistics of an Index cached before expiring them.
     * Default: 120 seconds
     */
    static final String statsCacheDurationKey = "S2_JLUCENE_STATS_CACHE_DURATION";
    private Duration statsCacheDuration = Duration.ofSeconds(120);

    /***
     * The number of term statistics to cache per index.
     * Default: 4096
     */
    static final String maxTermsStatsCacheKey = "S2_JLUCENE_MAX_TERMS_STATS_CACHE";
    /**
     * 1024 * 4 = 4096 entries; passed as StatsCache's per-index term limit, so it bounds each
     * index's term cache, not the whole StatsCache.
     */
    private int maxTermsStatsCache = 1024 * 4;

    IndexSearcherCache indexSearcherCache;
    /**
     * Fixed at 60 seconds and never read from a property; getCacheCleanDuration reports it in
     * milliseconds, here 60000.
     */
    Duration cacheCleanDuration = Duration.ofSeconds(60);
    /**
     * Starts at 0 until setLastCacheClean is first called; atomic so concurrent request handlers
     * can read and update it without a lock.
     */
    AtomicLong lastCacheClean = new AtomicLong();
    StatsCache statsCache;

    IndexingService indexingService;

    /**
     * Builds a fresh snapshot on every call from the searcher cache's stats and its in-memory and
     * temp-file sizes; StatsCache is not consulted.
     */
    CacheMetrics getCacheMetrics() {
        return new CacheMetrics(
                indexSearcherCache.stats(),
                indexSearcherCache.getIndexFilesInMemorySize(),
                indexSearcherCache.getIndexFilesTempFileSize());
    }

    public GlobalContext(FileHandler loggingFileHandler, Logger logger, boolean isTest) {
        // Each lookup gets the current field value as its default, so a property that is not set
        // leaves the initializer value, e.g. 1024 for maxIndexCache.
        maxIndexCache = Util.getGlobalPropertyAsInt(maxIndexCacheKey, maxIndexCache, isTest);
        indexCacheDuration = Util.getGlobalPropertyAsDuration(indexCacheDurationKey, indexCacheDuration, isTest);
        maxIndexCacheInMemory = Util.getGlobalPropertyAsInt(maxIndexCacheInMemoryKey, maxIndexCacheInMemory, isTest);
        maxStatsCache = Util.getGlobalPropertyAsInt(maxStatsCacheKey, maxStatsCache, isTest);
        statsCacheDuration = Util.getGlobalPropertyAsDuration(statsCacheDurationKey, statsCacheDuration, isTest);
        maxTermsStatsCache = Util.getGlobalPropertyAsInt(maxTermsStatsCacheKey, maxTermsStatsCache, isTest);

        // Must come after all property reads; building the caches earlier would size them from the
        // defaults instead of the configured values.
        this.indexSearcherCache = new IndexSearcherCache(
                logger,
                maxIndexCache,
                indexCacheDuration,
                maxIndexCacheInMemory);
        this.statsCache = new StatsCache(
                logger,
                maxStatsCache,
                maxTermsStatsCache,
                statsCacheDuration);
        // Receives the file handler and isTest but not the logger, unlike the two caches.
        this.indexingService = new IndexingService(loggingFileHandler, isTest);
    }

    public long getLastCacheClean() {
        return this.lastCacheClean.get();
    }

    public void setLastCacheClean(long time) {
        this.lastCacheClean.set(time);
    }

    public long getCacheCleanDuration() {
        return this.cacheCleanDuration.toMillis();
    }

    public CachedIndexSearcher getSearcher(InputChannel inputChannel, boolean shouldCacheIndex) throws IOException {
        return this.indexSearcherCache.getSearcher(inputChannel, shouldCacheIndex);
    }

    /**
     * Computes and stores the statistics on a miss, unlike cachedCollectionStatistics, which only
     * reads existing entries.
     */
    public CollectionStatistics getCollectionStatistics(CachedIndexSearcher indexSearcher, String field) throws IOException {
        return this.statsCache.getCollectionStats(indexSearcher, field);
    }

    /**
     * Returns null when the index or the field has no entry yet; a non-null wrapper whose isNull()
     * is true means a lookup was made and found no statistics.
     */
    public StatsCache.CachedCollectionStatistics cachedCollectionStatistics(InputChannel inputChannel, String field) throws IOException {
        return this.statsCache.cachedCollectionStatistics(inputChannel, field);
    }

    public TermStatistics getTermStatistics(CachedIndexSearcher indexSearcher, Term term) throws IOException {
        return this.statsCache.getTermStats(indexSearcher, term);
    }

    /**
     * Returns null when nothing is cached; terms found in no document are never stored, so they
     * always read as null here.
     */
    public StatsCache.CachedTermStatistics cachedTermStatistics(InputChannel inputChannel, Term term) throws IOException {
        return this.statsCache.cachedTermStatistics(inputChannel, term);
    }

    public IndexingService getIndexingService() {
        return indexingService;
    }
}
