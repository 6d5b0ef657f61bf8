/*
 * Turns a little-endian request body into a Lucene index built in memory and writes that index to
 * the response body. The body holds a field-name count, the names, a row count, and then, for each
 * row, one string per field in the same order. Every value becomes an untokenized, stored
 * StringField, so a later regex search compares it as a single whole term.
 */
package com.elnenia.jlucene.handlers.test;

import com.google.common.io.LittleEndianDataInputStream;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.DataInput;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Objects;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;

@Function(name = "testCreateIndex", test = true)
public class TestCreateIndex implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        // LittleEndianDataInputStream reads ints and longs in little-endian byte order, so a
        // sender must write them that way too.
        DataInput in = new LittleEndianDataInputStream(Channels.newInputStream(requestChannel));
        final int numFields = in.readInt();
        String[] fields = new String[numFields];
        for (int i = 0; i < numFields; ++i) {
            fields[i] = Util.readRowdatStringWithNullIndicator(in);
        }
        // The row count is a long, which is why the row loop counter below is a long as well.
        final long rows = in.readLong();
        InMemoryDirectory dir = new InMemoryDirectory();
        IndexWriterConfig conf = new IndexWriterConfig();
        // Compound-file mode packs each segment's files into fewer files in the directory that is
        // written out.
        conf = conf.setUseCompoundFile(true);
        IndexWriter writer = new IndexWriter(dir, conf);
        for (long j = 0; j < rows; ++j) {
            Document doc = new Document();
            for (String field : fields) {
                // Values are read in field order, so the body must interleave them row by row; a
                // null value throws NullPointerException through requireNonNull.
                doc.add(new StringField(field, Objects.requireNonNull(Util.readRowdatStringWithNullIndicator(in)), Field.Store.YES));
            }
            writer.addDocument(doc);
        }
        // The commit must come before writing so that the committed segments are in the directory.
        writer.commit();
        writer.close();
        dir.write(exchange.getResponseBody());
    }
}
