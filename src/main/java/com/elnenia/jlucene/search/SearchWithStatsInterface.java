/*
 * Makes a search handler use collection and term statistics read from the request body.
 * initializeSearchContext stores them per thread, the inherited cleanupSearchContext clears them,
 * and parseQueries builds BM25 queries through ParserUtil.
 */
package com.elnenia.jlucene.search;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.RowdatStats;
import com.elnenia.jlucene.S2Searcher;
import com.elnenia.jlucene.S2SearcherThreadLocal;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.elnenia.mcs.HttpExchangeImpl;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermStatistics;

public interface SearchWithStatsInterface extends SearchInterface {

    @Override
    default void initializeSearchContext(HttpExchange exchange) throws IOException {
        // The statistics are read from the request channel before any query is parsed, so this
        // must run first in the request.
        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        RowdatStats rowdatStats = new RowdatStats(requestChannel);
        Map<String, CollectionStatistics> cStats = rowdatStats.getCollectionStats();
        Map<Term, TermStatistics> tStats = rowdatStats.getTermStats();
        S2SearcherThreadLocal.set(cStats, tStats);
    }

    @Override
    default List<Query> parseQueries(Analyzer analyzer, List<ColumnInfo> columnInfoList, List<String> queryTexts, S2Searcher searcher) throws IOException {
        // Unlike the inherited default, this ignores the searcher and never calls
        // getSearchOptions. Only the analyzer, columns, texts and skipped segments are passed on.
        return ParserUtil.parseBM25Queries(analyzer, columnInfoList, queryTexts, getSegmentsToSkip());
    }
}
