/*
 * Builds a Lucene index in memory from the documents of one request and streams the finished index
 * back as the response. The analyzer is built from the request's field list. Documents come from a
 * DocumentIterator chosen by the request URI and are fed to an IndexWriter, each tagged with the
 * id from getSegmentId. The writer then merges down to one segment and commits, and the whole
 * InMemoryDirectory is serialized into the response body. Segment details and timings are logged
 * only at FINE level.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.CountingOutputStream;
import com.elnenia.jlucene.options.AnalyzerOptions;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.options.JLuceneOptions;
import com.elnenia.jlucene.SortContext;
import com.elnenia.jlucene.Util;
import com.elnenia.jlucene.options.ColumnInfoOptions;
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
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;

@Function(name = "jlucene_index")
public class Index extends ColumnInfoOptions implements HttpHandler {
    /**
     * handle obtains its writer only through this method, with the directory and config it has
     * just built.
     */
    public IndexWriter getIndexWriter(InMemoryDirectory dir, IndexWriterConfig conf) throws IOException {
        return new IndexWriter(dir, conf);
    }

    /**
     * Logs the segments of the written index: name, document count and size.
     */
    public void getSegmentInfo(InMemoryDirectory dir, Logger logger) throws IOException {
        // readLatestCommit reads the commit point back from the directory, so this only reports
        // anything after writer.commit(). The level check skips that read entirely when FINE is
        // off.
        if (logger.isLoggable(Level.FINE)) {
            for (SegmentCommitInfo info : SegmentInfos.readLatestCommit(dir)) {
                logger.fine("Segment " + info.info.name + ": " + info.info.maxDoc() + " docs, " + info.sizeInBytes() + " bytes");
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Logger logger = HttpExchangeImpl.getLogger(exchange);
        JLuceneOptions params = HttpExchangeImpl.getOptions(exchange);
        // The id comes from the inherited ColumnInfoOptions state and is added to every document
        // in the loop below.
        long segmentId = getSegmentId();
        List<ColumnInfo> columnInfoList = params.getFields();
        // The whole index lives only in this directory until dir.write sends it out at the end.
        InMemoryDirectory dir = new InMemoryDirectory();

        AnalyzerOptions analyzerOptions = params.getFtsIndexOptions().getAnalyzerOptions();
        Analyzer analyzer = analyzerOptions.build(columnInfoList);
        IndexWriterConfig conf = new IndexWriterConfig(analyzer);
        // The compound format packs each segment's files into one compound file, so the directory
        // holds fewer files when it is written out.
        conf = conf.setUseCompoundFile(true);
        // Keep the index sorted by segment id, then by the _id field.
        conf = conf.setIndexSort(SortContext.SORT_BY_ID);
        IndexWriter writer = getIndexWriter(dir, conf);

        long rowCount = 0;

        long start = System.currentTimeMillis();
        DocumentIterator di;
        // Any failure choosing the iterator from the URI is wrapped, so it surfaces as the
        // IOException that handle is allowed to throw.
        try {
            di = Util.getDocumentIterator(exchange.getRequestURI());
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        Iterator<Document> iter = di.create(exchange, columnInfoList);
        while (iter.hasNext()) {
            Document doc = iter.next();
            // Every document carries its segment, so jlucene_index_merge can drop segments.
            doc.add(new LongField("_s2_segment_id", segmentId, Field.Store.NO));
            writer.addDocument(doc);
            // The count is used only for the FINE log line below.
            rowCount++;
        }
        // One segment, merged before the commit, as jlucene_index_merge words its failures.
        try {
            // forceMerge(1, true) waits until the merge down to a single segment has finished. A
            // MergeException or IllegalStateException from the writer becomes an IOException whose
            // message starts with "Error merging indexes".
            writer.forceMerge(1, true);
        } catch (MergePolicy.MergeException | IllegalStateException e) {
            throw new IOException("Error merging indexes: " + e.getMessage(), e);
        }
        // The commit comes before close and getSegmentInfo because readLatestCommit only sees
        // committed segments.
        writer.commit();
        writer.close();
        getSegmentInfo(dir, logger);

        long elapsed = System.currentTimeMillis() - start;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Indexed " + rowCount + " rows in " + elapsed + "ms");
        }

        // The counter sits outside the buffer, so getCount reports the bytes handed to the buffer.
        // The flush below is what pushes the last of them to the response body.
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
