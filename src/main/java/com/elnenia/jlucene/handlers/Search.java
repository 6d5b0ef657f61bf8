/*
 * Runs one query-string search against a single index supplied as an auxiliary file and writes the
 * hits back in little-endian binary form. The handler first checks the query and the file count.
 * It then opens the index through the file's channel and builds the analyzer the same way Index
 * does. The query is parsed, checked against the declared fields and searched with the request's
 * search context. Once the try block is entered, the reader is closed on every path.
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
import com.elnenia.jlucene.S2Searcher;
import com.elnenia.jlucene.SearchContext;
import com.elnenia.jlucene.SearchResponse;
import com.elnenia.jlucene.parsers.CustomParamQueryParser;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.Directory;

@Function(name = "jlucene_search")
public class Search implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JLuceneOptions params = HttpExchangeImpl.getOptions(exchange);
        String query = params.getQuery();
        // A missing query fails before any file is touched.
        if (query == null) {
            throw new IOException("Missing query parameter");
        }
        List<ColumnInfo> columnInfoList = params.getFields();

        AuxiliaryFileInfo[] auxFiles = HttpExchangeImpl.getAuxiliaryFiles(exchange);
        // Exactly one index file is accepted; a null array, zero files or several files all reject
        // the request before anything is opened.
        if (auxFiles == null || auxFiles.length != 1) {
            throw new IOException("Search request must contain one auxiliary file.");
        }
        FileChannel indexChannel = auxFiles[0].getChannel();
        Logger logger = HttpExchangeImpl.getLogger(exchange);

        Directory dir = new RandomAccessFileDirectory(indexChannel);
        IndexReader reader = DirectoryReader.open(dir);

        S2Searcher searcher = new S2Searcher(reader);
        AnalyzerOptions analyzerOptions = params.getFtsIndexOptions().getAnalyzerOptions();
        Analyzer analyzer = analyzerOptions.build(columnInfoList);
        CustomParamQueryParser queryParser = new CustomParamQueryParser(analyzer, reader);

        SearchContext context = params.getSearchContext();
        try {
            // Search options are set before parse so they are in place when the query string is
            // parsed.
            queryParser.setSearchOptions(params.getSearchOptions());
            Query queryObj = queryParser.parse(query);
            // Rejects a parsed query that refers to fields outside the declared column list before
            // any search runs.
            ParserUtil.validateFields(queryObj, columnInfoList);
            long start = System.currentTimeMillis();
            TopFieldDocs docs = searcher.search(queryObj, context);
            long elapsed = System.currentTimeMillis() - start;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Search for " + query + " found " + docs.scoreDocs.length + " results in " + elapsed + "ms");
            }
            writeResponse(exchange, docs, params);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            reader.close();
        }

    }

    private static void writeResponse(HttpExchange exchange, TopFieldDocs result, JLuceneOptions params)
            throws IOException {
        // Output goes through a buffer, so the flush below is required or the tail of the
        // SearchResponse bytes would stay unsent. The stream itself is left open.
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(
                new BufferedOutputStream(exchange.getResponseBody()));
        new SearchResponse(result).write(out, params);
        out.flush();
    }
}
