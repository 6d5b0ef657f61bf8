package com.elnenia.jlucene.handlers;

import com.google.common.io.CountingOutputStream;
import com.elnenia.jlucene.AnalyzerOptions;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.JLuceneOptions;
import com.elnenia.jlucene.Util;
import com.elnenia.jlucene.request.DocumentIterator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortedNumericSelector;

@Function(name = "jlucene_index")
public class Index implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Logger logger = HttpExchangeImpl.getLogger(exchange);
        JLuceneOptions params = HttpExchangeImpl.getOptions(exchange);
        List<ColumnInfo> columnInfoList = params.getFields();
        InMemoryDirectory dir = new InMemoryDirectory();

        AnalyzerOptions analyzerOptions = params.getFtsIndexOptions().getAnalyzerOptions();
        Analyzer analyzer = analyzerOptions.constructAnalyzer(columnInfoList);
        IndexWriterConfig conf = new IndexWriterConfig(analyzer);
        // Lucene's compound file format packs each segment's files into one, so fewer files are
        // serialized below.
        conf = conf.setUseCompoundFile(true);
        // Keep the index sorted by the _id field.
        conf = conf.setIndexSort(new Sort(LongField.newSortField("_id", false, SortedNumericSelector.Type.MIN)));
        // The writer targets an in-memory directory, so nothing is written to the response until
        // dir.write.
        IndexWriter writer = new IndexWriter(dir, conf);

        // Counted only for the log line below.
        long rowCount = 0;

        long start = System.currentTimeMillis();
        DocumentIterator di;
        // handle may only throw IOException, so any failure choosing the iterator is wrapped.
        try {
            di = Util.getDocumentIterator(exchange.getRequestURI());
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        Iterator<Document> iter = di.create(exchange, columnInfoList);
        while (iter.hasNext()) {
            Document doc = iter.next();
            writer.addDocument(doc);
            rowCount++;
        }
        // Commit before close so every added document is in the directory before it is serialized
        // below.
        writer.commit();
        writer.close();

        // This time includes reading and parsing documents from the request, not only indexing.
        long elapsed = System.currentTimeMillis() - start;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Indexed " + rowCount + " rows in " + elapsed + "ms");
        }

        // The counter only feeds the byte count in the log. The flush pushes out buffered bytes,
        // but the response body is not closed here.
        CountingOutputStream cos = new CountingOutputStream(new BufferedOutputStream(exchange.getResponseBody()));
        start = System.currentTimeMillis();
        dir.write(cos);
        cos.flush();
        elapsed = System.currentTimeMillis() - start;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Wrote " + cos.getCount() + " bytes in " + elapsed + "ms");
        }
    }
}
