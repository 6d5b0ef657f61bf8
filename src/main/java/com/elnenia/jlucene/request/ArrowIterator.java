package com.elnenia.jlucene.request;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowFileReader;
import org.apache.arrow.vector.ipc.message.ArrowBlock;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.TextField;

/**
 * Reads an Arrow file from the request body. Vector 0 holds the row id and vector i+1 holds the
 * column named colNames[i].
 */
public class ArrowIterator implements DocumentIterator {
    String[] colNames;
    private BufferAllocator rootAllocator;
    private ArrowFileReader reader;
    private Iterator<ArrowBlock> blockIterator;
    private ArrowBlock currentBlock;
    private VectorSchemaRoot currentRoot;
    private int currentBlockRow = -1;
    /**
     * True while the row that hasNext moved to has not been returned by next.
     */
    private boolean rowPending = false;

    @Override
    public Iterator<Document> create(HttpExchange exchange, List<ColumnInfo> columnInfoList) throws IOException {
        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        this.rootAllocator = new RootAllocator();
        this.reader = new ArrowFileReader(requestChannel, rootAllocator);

        this.blockIterator = reader.getRecordBlocks().iterator();

        this.colNames = new String[columnInfoList.size()];
        for (int i = 0; i < columnInfoList.size(); i++) {
            colNames[i] = columnInfoList.get(i).fieldName;
        }

        // Only STRING columns are accepted. Any other type fails here, and the reader opened
        // above is closed.
        boolean hasBSON = columnInfoList
                .stream()
                .anyMatch(x -> x.type != ColumnInfo.FieldType.STRING);

        if (hasBSON) {
            closeReader();
            throw new IOException("ArrowIterator does not support BSON/JSON columns");
        }
        return this;
    }

    @Override
    public boolean hasNext() {
        if (this.reader == null) {
            return false;
        }
        if (rowPending) {
            return true;
        }

        boolean rc;
        try {
            rc = checkNextBlock();
            if (rc) {
                rc = checkNextRow();
            }
        } catch (IOException ex) {
            // Iterator.hasNext cannot throw checked exceptions, so read failures surface as
            // RuntimeException, once the reader is closed.
            closeReader();
            throw new RuntimeException(ex);
        }

        // When the data runs out, the reader is closed and nulled, so every later hasNext returns
        // false.
        if (!rc) {
            closeReader();
        }

        rowPending = rc;
        return rc;
    }

    /**
     * Closes the reader, and with it the request channel and the loaded batch, then its allocator.
     * Close errors are ignored.
     */
    private void closeReader() {
        try {
            this.reader.close();
            this.rootAllocator.close();
        } catch (Exception ex) {
        }
        this.reader = null;
    }

    private boolean checkNextBlock() throws IOException {
        // no more row groups
        if (this.currentBlock == null) {
            if (!this.blockIterator.hasNext()) {
                return false;
            }

            this.currentBlock = this.blockIterator.next();

            reader.loadRecordBatch(this.currentBlock);

            this.currentRoot = reader.getVectorSchemaRoot();
            this.currentBlockRow = -1;
        }

        return true;
    }

    private boolean checkNextRow() throws IOException {
        // there are no more rows in this row group
        if (this.currentBlockRow + 1 == this.currentRoot.getRowCount()) {
            this.currentBlock = null;
            this.currentBlockRow = -1;

            if (!checkNextBlock()) {
                return false;
            }

            return checkNextRow();
        } else {
            this.currentBlockRow += 1;
            return true;
        }
    }

    @Override
    public Document next() {
        // Calling next before a successful hasNext throws here.
        if (this.reader == null || this.currentBlock == null || this.currentBlockRow < 0) {
            throw new NoSuchElementException();
        }
        rowPending = false;

        // first field is _id, the rest are remaining columns
        Document doc = new Document();

        // The cast requires vector 0 to yield a Long; a null id fails here.
        long rowID = (long)this.currentRoot.getVector(0).getObject(this.currentBlockRow);
        doc.add(new LongField("_id", rowID, Field.Store.YES));

        for (int i = 0; i < this.colNames.length; i++) {
            // Null cells add no field at all for that column.
            if (!this.currentRoot.getVector(i+1).isNull(this.currentBlockRow)) {
                Object o = this.currentRoot.getVector(i+1).getObject(this.currentBlockRow);

                String data;
                // Binary cells are decoded as UTF-8 text.
                if (o instanceof byte[]) {
                    data = new String((byte[])o, StandardCharsets.UTF_8);
                } else {
                    data = o.toString();
                }

                doc.add(new TextField(this.colNames[i], Objects.requireNonNull(data), Field.Store.YES));
            }
        }

        return doc;
    }
}
