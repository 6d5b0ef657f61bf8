/*
 * Sums BM25 collection and term statistics over one or more index files. The queries are parsed
 * only to collect the fields and terms they touch. Those two sets drive two passes, one per field
 * and one per term. Each pass asks every index's IndexSearcher in turn and adds up the counts. The
 * resulting maps are encoded with RowdatStats into the response body.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.options.AnalyzerOptions;
import com.elnenia.jlucene.AuxiliaryFileInfo;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.elnenia.jlucene.options.JLuceneOptions;
import com.elnenia.jlucene.RandomAccessFileDirectory;
import com.elnenia.jlucene.RowdatStats;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;

/**
 * This endpoint accepts one or more auxiliary index files and a list of BM25 queries.
 * It computes collection stats and term stats across the given indexes and writes them to the response.
 */
@Function(name = "jlucene_stats")
public class Stats implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JLuceneOptions params = HttpExchangeImpl.getOptions(exchange);
        List<String> queriesTexts = params.getBM25Queries();
        // A null or empty query list is rejected.
        if (queriesTexts == null || queriesTexts.size() == 0) {
            throw new IOException("Missing queries");
        }
        List<ColumnInfo> columnInfoList = params.getFields();
        AuxiliaryFileInfo[] auxFiles = HttpExchangeImpl.getAuxiliaryFiles(exchange);
        // Unlike the search handlers, any positive number of index files is accepted, and each one
        // is summed in.
        if (auxFiles == null || auxFiles.length == 0) {
            throw new IOException("Request must contain at least one index.");
        }

        // HashSets drop duplicates, so a field or term used by several queries is looked up once.
        Set<String> parsedFields = new HashSet<>();
        Set<Term> parsedTerms = new HashSet<>();

        AnalyzerOptions analyzerOptions = params.getFtsIndexOptions().getAnalyzerOptions();
        Analyzer analyzer = analyzerOptions.build(columnInfoList);
        // The two sets passed in here are what the statistics passes below read from.
        ParserUtil.parseBM25Queries(analyzer, columnInfoList, queriesTexts, parsedFields, parsedTerms);
        IndexSearcher[] searchers = new IndexSearcher[auxFiles.length];
        // One searcher per index file, in the order the files arrive; both statistics passes use
        // every searcher.
        for (int i = 0; i < auxFiles.length; ++i) {
            Directory dir = new RandomAccessFileDirectory(auxFiles[i].getChannel());
            IndexReader reader = DirectoryReader.open(dir);
            searchers[i] = new IndexSearcher(reader);
        }
        Map<String, CollectionStatistics> collectionStats = collectionStatistics(searchers, parsedFields);
        Map<Term, TermStatistics> termStats = termStatistics(searchers, parsedTerms);
        writeResponse(exchange, collectionStats, termStats);
    }

    private Map<String, CollectionStatistics> collectionStatistics(IndexSearcher[] searchers, Set<String> fields) throws IOException {
        Map<String, CollectionStatistics> stats = new HashMap<>(fields.size());
        // A field with statistics in no index maps to null, so the returned map can hold null
        // values.
        for (String field : fields) {
            if (!stats.containsKey(field)) {
                stats.put(field, collectionStatistics(searchers, field));
            }
        }
        return stats;
    }

    private CollectionStatistics collectionStatistics(IndexSearcher[] searchers, String field) throws IOException {
        // Each component is summed across indexes. For example, two indexes with maxDoc 100 and 50
        // and docCount 80 and 50 give maxDoc 150 and docCount 130.
        long maxDoc = 0, docCount = 0, sumTotalTermFreq = 0, sumDocFreq = 0;
        for (IndexSearcher searcher : searchers) {
            CollectionStatistics s = searcher.collectionStatistics(field);
            // A null result means that index has no statistics for the field, so it adds nothing.
            if (s != null) {
                maxDoc += s.maxDoc();
                docCount += s.docCount();
                sumTotalTermFreq += s.sumTotalTermFreq();
                sumDocFreq += s.sumDocFreq();
            }
        }
        // When no index held the field, null is returned instead of a CollectionStatistics, whose
        // constructor requires positive counts.
        if (maxDoc == 0) {
            return null;
        }
        return new CollectionStatistics(field, maxDoc, docCount, sumTotalTermFreq, sumDocFreq);
    }

    private Map<Term, TermStatistics> termStatistics(IndexSearcher[] searchers, Set<Term> terms) throws IOException {
        Map<Term, TermStatistics> stats = new HashMap<>(terms.size());
        for (Term term : terms) {
            if (!stats.containsKey(term)) {
                stats.put(term, termStatistics(searchers, term));
            }
        }
        return stats;
    }

    private TermStatistics termStatistics(IndexSearcher[] searchers, Term fieldAndText)
        throws IOException {
        long docFreq = 0, totalTermFreq = 0;
        for (IndexSearcher searcher : searchers) {
            // With needsStats true, TermStates gathers the term's docFreq and totalTermFreq over
            // all segments of that index.
            TermStates states = TermStates.build(searcher, fieldAndText, true);
            // TermStatistics requires a docFreq above zero, so indexes that lack the term are
            // skipped rather than passed in.
            if (states.docFreq() > 0) {
                TermStatistics s =
                    searcher.termStatistics(fieldAndText, states.docFreq(), states.totalTermFreq());
                docFreq += s.docFreq();
                totalTermFreq += s.totalTermFreq();
            }
        }
        // For example, docFreq 3 and 2 in two indexes give docFreq 5, and a term found in no index
        // maps to null. The BytesRef holds only the term text; the field remains in the map key.
        return docFreq == 0 ? null : new TermStatistics(new BytesRef(fieldAndText.text()), docFreq, totalTermFreq);
    }

    private static void writeResponse(HttpExchange exchange, Map<String, CollectionStatistics> cStats, Map<Term, TermStatistics> tStats) throws IOException {
        // Both maps go into one RowdatStats encoding, written through a little-endian stream.
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        new RowdatStats(cStats, tStats).write(out);
        out.flush();
    }
}
