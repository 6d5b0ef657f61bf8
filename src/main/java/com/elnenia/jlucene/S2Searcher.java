/*
 * Runs Lucene searches that return field-sorted hits with their scores filled in, and can score
 * with statistics supplied from outside instead of from its own index. When maps are passed in,
 * collectionStatistics and termStatistics answer from them, so scores reflect whatever counts the
 * maps hold, such as sums over several indexes. search chooses a path by the context's sort type.
 * Docid order goes through a custom collector manager that drops hits with non-positive scores,
 * and score order uses the stock sorted search. Both paths then compute scores for the returned
 * hits.
 */
package com.elnenia.jlucene;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PositiveScoresOnlyCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopFieldCollectorManager;
import org.apache.lucene.search.TopFieldDocs;

public class S2Searcher extends IndexSearcher {
    private Map<String, CollectionStatistics> collectionStats;
    private Map<Term, TermStatistics> termStats;

    /**
     * Passes only hits with a score above zero to the wrapped TopFieldCollector, and asks for
     * scores even when the sort itself does not need them.
     */
    private class S2Collector
            extends PositiveScoresOnlyCollector {
        public S2Collector(TopFieldCollectorManager tfcm) {
            super(tfcm.newCollector());
        }

        public ScoreMode scoreMode() {
            return ScoreMode.TOP_DOCS_WITH_SCORES;
        }

        public TopFieldDocs topDocs() {
            // The cast holds because the wrapped collector comes from
            // TopFieldCollectorManager.newCollector.
            return ((TopFieldCollector)in).topDocs();
        }
    }

    private class S2CollectorManager implements
            CollectorManager<S2Collector, TopFieldDocs> {
        private IndexSearcher searcher;
        private Query query;
        private TopFieldCollectorManager manager;
        private int hitCap;
        private SearchContext context;

        public S2CollectorManager(Query query, IndexSearcher searcher, SearchContext context) {
            this.searcher = searcher;
            this.query = query;
            // hitCap never exceeds the index's document count; for example, a limit of 100 on an
            // index with maxDoc 40 gives 40.
            this.hitCap = Math.min(searcher.getIndexReader().maxDoc(), context.getLimit());
            this.context = context;
            // 1000 is the total-hits threshold, so hits are counted exactly up to that number.
            this.manager = new TopFieldCollectorManager(this.context.getSort(), this.hitCap, 1000);
        }

        public S2Collector newCollector() {
            return new S2Collector(manager);
        }

        public TopFieldDocs reduce(
                Collection<S2Collector> collectors) throws IOException {
            TopFieldDocs[] topDocs = new TopFieldDocs[collectors.size()];
            int i = 0;
            for (S2Collector collector : collectors) {
                topDocs[i++] = collector.topDocs();
            }
            // Per-slice results are merged by the same sort and trimmed again to hitCap.
            return TopDocs.merge(context.getSort(), hitCap, topDocs);
        }
    }

    public S2Searcher(IndexReader reader) {
        this(reader, null, null);
    }

    public S2Searcher(IndexReader reader, Map<String, CollectionStatistics> cStats, Map<Term, TermStatistics> tStats) {
        super(reader);
        this.collectionStats = cStats;
        this.termStats = tStats;
    }

    public TopFieldDocs search(
            Query query, SearchContext context) throws IOException {
        TopFieldDocs docs = null;
        switch (context.getSortType()) {
            /* default docId sorting */
            case DEFAULT:
                S2CollectorManager manager = new S2CollectorManager(query, this, context);
                docs = search(query, manager);
                /* populate scores into scoreDocs */
                TopFieldCollector.populateScores(docs.scoreDocs, this, query);
                break;
            case SCORE:
                int hitCap = Math.min(context.getLimit(), getIndexReader().maxDoc());
                // The stock sorted search keeps the top hitCap hits by score, then by _id, and
                // does not drop hits with non-positive scores.
                docs = search(query, hitCap, context.getSort());
                TopFieldCollector.populateScores(docs.scoreDocs, this, query);
                break;
        }
        return docs;
    }

    @Override
    public CollectionStatistics collectionStatistics(String field) throws IOException {
        // With no map, the index's own statistics are used. With a map, a field that is absent
        // from it returns null, the same as a field mapped to null.
        if (this.collectionStats == null) {
            return super.collectionStatistics(field);
        }
        return this.collectionStats.get(field);
    }

    @Override
    public TermStatistics termStatistics(Term term, int docFreq, long totalTermFreq) throws IOException {
        // When a term map is present, the docFreq and totalTermFreq passed in are ignored and only
        // the map is consulted.
        if (this.termStats == null) {
            return super.termStatistics(term, docFreq, totalTermFreq);
        }
        return this.termStats.get(term);
    }
}
