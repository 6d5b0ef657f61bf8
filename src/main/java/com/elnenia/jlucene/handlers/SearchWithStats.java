/*
 * Runs several BM25 queries against one index file, giving the searcher collection and term
 * statistics supplied in the request body. Those statistics are decoded by RowdatStats, the same
 * type that jlucene_stats writes its output with. Query i is searched with search context i, and
 * all results are written together in query order.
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
import com.elnenia.jlucene.S2Searcher;
import com.elnenia.jlucene.SearchResponse;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.Directory;

@Function(name = "jlucene_search_with_stats")
public class SearchWithStats implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Logger logger = HttpExchangeImpl.getLogger(exchange);
        JLuceneOptions params = HttpExchangeImpl.getOptions(exchange);
        List<String> queryTexts = params.getBM25Queries();
        // A null or empty query list is rejected; there would be nothing to search.
        if (queryTexts == null || queryTexts.isEmpty()) {
            throw new IOException("Missing queries");
        }
        List<ColumnInfo> columnInfoList = params.getFields();
        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        AuxiliaryFileInfo[] auxFiles = HttpExchangeImpl.getAuxiliaryFiles(exchange);
        // Exactly one index file is accepted; the statistics alone come from the request channel.
        if (auxFiles == null || auxFiles.length != 1) {
            throw new IOException("Search request must contain one auxiliary file.");
        }
        FileChannel indexChannel = auxFiles[0].getChannel();
        AnalyzerOptions analyzerOptions = params.getFtsIndexOptions().getAnalyzerOptions();
        Analyzer analyzer = analyzerOptions.build(columnInfoList);
        // The loop below pairs queries.get(i) with getSearchContext(i) and results[i]. The order
        // of this list is therefore what ties each query to its context and to its place in the
        // response.
        List<Query> queries = ParserUtil.parseBM25Queries(analyzer, columnInfoList, queryTexts);

        // Collection and term statistics are read from the request channel
        RowdatStats rowdatStats = new RowdatStats(requestChannel);
        Map<String, CollectionStatistics> cStats = rowdatStats.getCollectionStats();
        Map<Term, TermStatistics> tStats = rowdatStats.getTermStats();

        Directory dir = new RandomAccessFileDirectory(indexChannel);
        IndexReader reader = DirectoryReader.open(dir);

        // The searcher gets both statistics maps alongside the reader, not only the index itself.
        S2Searcher searcher = new S2Searcher(reader, cStats, tStats);

        // One slot per parsed query: with three queries, results[0], results[1] and results[2]
        // hold the hits of queries 0, 1 and 2.
        TopFieldDocs[] results = new TopFieldDocs[queries.size()];
        for (int i = 0; i < queries.size(); ++i) {

            long start = System.currentTimeMillis();
            TopFieldDocs docs = searcher.search(queries.get(i), params.getSearchContext(i));
            long elapsed = System.currentTimeMillis() - start;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Search for " + queries.get(i) + " found " + docs.scoreDocs.length + " results in " + elapsed + "ms");
            }
            results[i] = docs;
        }
        writeResponse(exchange, results, params);
    }

    private static void writeResponse(HttpExchange exchange, TopFieldDocs[] results, JLuceneOptions params)
        throws IOException {
        LittleEndianDataOutputStream out =
            new LittleEndianDataOutputStream(exchange.getResponseBody());
        // SearchResponse receives the whole array, so the hits for every query go out in one
        // response, in results order.
        new SearchResponse(results).write(out, params);
        out.flush();
    }
}
