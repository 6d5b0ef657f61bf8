/*
 * Runs a regular-expression query against an index supplied in the request body. The q parameter
 * has the form name=regex, and top caps the number of hits, 10 by default. The response holds the
 * hit count as a little-endian long, followed by the stored value of the queried field for each
 * hit, in score order.
 */
package com.elnenia.jlucene.handlers.test;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.elnenia.jlucene.RandomAccessFileDirectory;
import com.elnenia.jlucene.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;

@Function(name = "testSearch", test = true)
public class TestSearch implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String queryParam = Util.getParam(exchange.getRequestURI(), "q");
        if (queryParam == null) {
            throw new IOException("query parameter is required");
        }
        // The split happens at the first '='. For example, "title=ab=.*" gives the name "title"
        // and the expression "ab=.*".
        int pos = queryParam.indexOf("=");
        if (pos < 0) {
            throw new IOException("query parameter is invalid");
        }
        String name = queryParam.substring(0, pos);
        String expression = queryParam.substring(pos + 1);
        int top = 10;
        String topParam = Util.getParam(exchange.getRequestURI(), "top");
        if (topParam != null) {
            // A top value that is not numeric throws NumberFormatException.
            top = Integer.parseInt(topParam);
        }
        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        // The index files are read from the request body's file channel, so the body must hold a
        // complete index such as testCreateIndex returns.
        Directory dir = new RandomAccessFileDirectory(requestChannel);
        IndexReader reader = DirectoryReader.open(dir);
        IndexSearcher searcher = new IndexSearcher(reader);
        StoredFields storedFields = reader.storedFields();
        Term term = new Term(name, expression);
        // RegexpQuery matches whole indexed terms. An untokenized value such as "abc" matches
        // "ab." but not "b.".
        Query query = new RegexpQuery(term);
        TopDocs found = searcher.search(query, top);
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        // This is the number of returned hits, at most top, and not the total number of matches.
        out.writeLong(found.scoreDocs.length);
        for (ScoreDoc hit : found.scoreDocs) {
            Document foundDoc = storedFields.document(hit.doc);
            // Document.get returns null when the hit has no stored value for name.
            Util.writeRowdatStringWithNullIndicator(out, foundDoc.get(name));
        }
    }
}
