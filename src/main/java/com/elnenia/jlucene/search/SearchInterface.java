/*
 * Defines the shared flow for a search handler. It sets up and clears per-thread searcher state
 * around a request and parses each query text into a Lucene Query. It then writes the TopFieldDocs
 * results to the HTTP response as little-endian data. Implementors supply the per-query fuzzy
 * options and the segments to skip, and the default parseQueries calls both.
 */
package com.elnenia.jlucene.search;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.RandomAccessFileHeader;
import com.elnenia.jlucene.S2Searcher;
import com.elnenia.jlucene.S2SearcherThreadLocal;
import com.elnenia.jlucene.SearchResponse;
import com.elnenia.jlucene.options.FuzzySearchOptions;
import com.elnenia.jlucene.options.SearchOptions;
import com.elnenia.jlucene.parsers.CustomParamQueryParser;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopFieldDocs;

public interface SearchInterface {
    default void writeResponse(HttpExchange exchange, TopFieldDocs[] results, SearchOptions searchOptions, RandomAccessFileHeader.IndexVersion version) throws IOException {
        // The stream is flushed but not closed, leaving the response body for the caller to
        // finish.
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        new SearchResponse(results).write(out, searchOptions, version);
        out.flush();
    }

    default void initializeSearchContext(HttpExchange exchange) throws IOException {
        // The default needs no per-request statistics, so it only clears whatever
        // S2SearcherThreadLocal holds for this thread.
        S2SearcherThreadLocal.remove();
    }

    default void cleanupSearchContext(HttpExchange exchange) throws IOException {
        S2SearcherThreadLocal.remove();
    }

    default List<Query> parseQueries(Analyzer analyzer, List<ColumnInfo> columnInfoList, List<String> queryTexts, S2Searcher searcher) throws IOException {
        List<Query> queries = new ArrayList<>(queryTexts.size());
        try {
            for (int i = 0; i < queryTexts.size(); ++i) {
                // A new parser is created per query so each one can take its own options, with
                // getSearchOptions(i) matching the i-th query text.
                CustomParamQueryParser queryParser = new CustomParamQueryParser(analyzer, searcher.getIndexReader());
                queryParser.setSearchOptions(getSearchOptions(i));
                Query queryObj = queryParser.parse(queryTexts.get(i));
                // Each query is checked against the column list, then rewritten to exclude the
                // skipped segments. The output order matches queryTexts.
                ParserUtil.validateFields(queryObj, columnInfoList);
                queryObj = ParserUtil.excludeInvalidSegments(queryObj, getSegmentsToSkip());
                queries.add(queryObj);
            }
            return queries;
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    /**
     * Called once per query with that query's position in queryTexts.
     */
    FuzzySearchOptions getSearchOptions(int index) throws IOException;

    long[] getSegmentsToSkip();
}
