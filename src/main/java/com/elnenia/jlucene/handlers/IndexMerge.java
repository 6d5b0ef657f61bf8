/*
 * Merges the Lucene indexes attached to a request into one in-memory index and streams it back.
 * merge takes the auxiliary files from the exchange, opens each as a directory, rejects any whose
 * index version is not mergeable, adds them all to a new writer, deletes the documents matched by
 * the segments to delete, forces a single segment and commits. The response is one zero byte, the
 * document count as an eight-byte little-endian long, then the directory's contents.
 * getIndexWriter is the hook through which subclasses substitute the writer.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.CountingOutputStream;
import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.RandomAccessFileDirectory;
import com.elnenia.jlucene.SortContext;
import com.elnenia.jlucene.options.IndexMergeOptions;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.elnenia.jlucene.AuxiliaryFileInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;

@Function(name = "jlucene_index_merge")
public class IndexMerge extends IndexMergeOptions implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Merge failures and IllegalStateException are rethrown as IOException carrying the
        // cause's message, so callers of handle see a single checked failure type.
        try {
            merge(exchange);
        } catch (MergePolicy.MergeException | IllegalStateException e) {
            throw new IOException("Error merging indexes: " + e.getMessage(), e);
        }
    }

    /**
     * Overridable factory: merge obtains its writer only through this method.
     */
    public IndexWriter getIndexWriter(InMemoryDirectory dir, IndexWriterConfig conf) throws IOException {
        return new IndexWriter(dir, conf);
    }

    private void merge(HttpExchange exchange) throws IOException {
        Logger logger = HttpExchangeImpl.getLogger(exchange);

        AuxiliaryFileInfo[] auxFiles = HttpExchangeImpl.getAuxiliaryFiles(exchange);
        // A null or empty file list fails before any writer or directory is created.
        if (auxFiles == null || auxFiles.length == 0) {
            throw new IOException("Request must contain at least one index");
        }

        InMemoryDirectory dir = new InMemoryDirectory();
        IndexWriterConfig conf = new IndexWriterConfig();

        // Compound files, sorting by id, and a serial scheduler that runs merges on the calling
        // thread, so the forced merge is done before commit.
        conf = conf.setUseCompoundFile(true);
        conf = conf.setIndexSort(SortContext.SORT_BY_ID);
        conf = conf.setMergeScheduler(new SerialMergeScheduler());
        conf.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

        // Stays -1 only if the writer block throws, and in that case nothing is written to the
        // response.
        long numDocs = -1;
        try (IndexWriter writer = this.getIndexWriter(dir, conf)) {
            RandomAccessFileDirectory[] dirsToMerge = new RandomAccessFileDirectory[auxFiles.length];
            for (int i = 0; i < auxFiles.length; i++) {
                RandomAccessFileDirectory dirToMerge = new RandomAccessFileDirectory(auxFiles[i].getChannel());
                // Every file is checked before addIndexes, so one unmergeable index stops the
                // request before any index is added.
                if (!dirToMerge.getIndexVersion().isMergeable()) {
                    throw new IOException("Invalid version for FTS index merge");
                }
                dirsToMerge[i] = dirToMerge;
            }

            writer.addIndexes(dirsToMerge);

            logger.fine("Before Deletion: " + writer.getDocStats().numDocs);
            if (this.getSegmentsToDelete() != null) {
                logger.fine("Deleting Segments: " + this.getSegmentsToDelete().length);
                writer.deleteDocuments(ParserUtil.deleteSegmentsQuery(this.getSegmentsToDelete()));
            }

            writer.forceMerge(1, true);
            writer.commit();
            // Read after the forced merge and commit, so the count describes the final merged
            // index.
            numDocs = writer.getPendingNumDocs();
        }

        CountingOutputStream cos = new CountingOutputStream(new BufferedOutputStream(exchange.getResponseBody()));

        long start = System.currentTimeMillis();

        // For 5 documents the eight bytes are 05 00 00 00 00 00 00 00, least significant byte
        // first.
        ByteBuffer numDocsBuffer = ByteBuffer.allocate(Long.BYTES);
        numDocsBuffer.order(ByteOrder.LITTLE_ENDIAN);
        numDocsBuffer.putLong(numDocs);

        cos.write(0);
        cos.write(numDocsBuffer.array());

        dir.write(cos);

        cos.flush();
        cos.close();

        // The timing covers only writing the response, not the merge.
        long elapsed = System.currentTimeMillis() - start;
        if (logger.isLoggable(Level.FINE))
            logger.fine("Wrote " + cos.getCount() + " bytes in " + elapsed + "ms");
    }
}
