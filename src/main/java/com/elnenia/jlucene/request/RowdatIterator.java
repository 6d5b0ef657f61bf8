/*
 * Reads a little-endian binary request body: a header of two ints (version, flags), then rows,
 * each a long _id followed by one value list per column in columnInfoList order, and turns each
 * row into a Lucene Document. String values go through addMultiValueField, which adds stored text
 * fields with optional position gaps between values and a packed double field for the first value.
 * BSON and JSON values are handed to their parsers. create must run before hasNext or next, and
 * hasNext compares the bytes consumed with the request length.
 */
package com.elnenia.jlucene.request;

import com.google.common.io.CountingInputStream;
import com.google.common.io.LittleEndianDataInputStream;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.elnenia.jlucene.options.JLuceneOptions;
import com.elnenia.jlucene.Util;
import com.elnenia.jlucene.parsers.BsonParser;
import com.elnenia.jlucene.parsers.CustomParamQueryParser;
import com.elnenia.jlucene.parsers.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;

public class RowdatIterator implements DocumentIterator {
    int version;
    int flags;
    List<ColumnInfo> columnInfoList;
    long requestLength;
    CountingInputStream counter;
    DataInput in;
    JLuceneOptions options;

    public static final String COLUMN_DELIMITER = "$";
    public static final String KEYPATH_DELIMITER = ".";

    @Override
    public Iterator<Document> create(HttpExchange exchange, List<ColumnInfo> columnInfoList) throws IOException {
        options = HttpExchangeImpl.getOptions(exchange);
        this.columnInfoList = columnInfoList;
        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        requestLength = HttpExchangeImpl.getRequestLength(exchange);
        // The counter sits above the buffer, so it counts bytes handed to the data reader rather
        // than bytes read ahead from the channel, which is what hasNext needs.
        counter = new CountingInputStream(new BufferedInputStream(Channels.newInputStream(requestChannel)));
        this.in = new LittleEndianDataInputStream(counter);
        // Read the header: version and flags
        this.version = this.in.readInt();
        // The 8 header bytes are counted too, so a body of only a header has a count equal to
        // requestLength and yields no rows.
        this.flags = this.in.readInt();
        return this;
    }

    @Override
    public boolean hasNext() {
        // Consumes nothing; calling next past the end hits end of stream, which surfaces as
        // NoSuchElementException.
        return counter.getCount() < requestLength;
    }

    @Override
    public Document next() {
        Document doc = new Document();
        try {
            long rowID = this.in.readLong();
            doc.add(new LongField("_id", rowID, Field.Store.YES));

            // Each read consumes bytes, so the body must hold the columns in exactly this order.
            for (int i = 0; i < columnInfoList.size(); i++) {
                String colName = this.columnInfoList.get(i).fieldName;
                switch (this.columnInfoList.get(i).type) {
                    case BSON:
                        List<ByteBuffer> bsonValues = Util.readRowdatByteBuffers(in);
                        // The IOException is caught below and rethrown as NoSuchElementException,
                        // dropping the partly built document.
                        if (bsonValues.size() > 1) {
                            throw new IOException("Multivalued BSON columns are not supported");
                        }
                        // An empty list, a null buffer or a buffer with at most one remaining byte
                        // adds nothing, but its bytes are already consumed, so the next column
                        // still reads from the right offset.
                        if (
                                bsonValues.size() == 1 &&
                                        bsonValues.get(0) != null &&
                                        bsonValues.get(0).remaining() > 1
                        ) {
                            BsonParser parser = new BsonParser(doc, colName, options);
                            parser.parse(bsonValues.get(0));
                        }
                        break;
                    case JSON:
                        List<String> jsonValues = Util.readRowdatStrings(in);
                        if (jsonValues.size() > 1) {
                            throw new IOException("Multivalued JSON columns are not supported");
                        }
                        // The same skip rule applies here: JSON text of length 0 or 1 adds no
                        // fields.
                        if (
                                jsonValues.size() == 1 &&
                                        jsonValues.get(0) != null &&
                                        jsonValues.get(0).length() > 1
                        ) {
                            JsonParser parser = new JsonParser(doc, colName, options);
                            parser.parse(jsonValues.get(0));
                        }
                        break;
                    case STRING:
                        List<String> stringValues = Util.readRowdatStrings(in);
                        // Number conversion is on, so the first string value also gets a packed
                        // double field.
                        addMultiValueField(doc, colName, stringValues, options, true);
                        break;
                    // Other column types read no bytes from the row.
                    default:
                        break;
                }
            }
        } catch (IOException ex) {
            // Iterator.next cannot throw checked exceptions, so read failures are wrapped as
            // unchecked.
            ex.printStackTrace();
            throw new NoSuchElementException(ex);
        }
        return doc;
    }

    /**
     * The added field is not stored; its single token carries only a position increment equal to
     * the configured gap, which spaces out the positions of the next value.
     */
    public static void addPositionIncrementGap(Document doc, String colName, JLuceneOptions options) {
        doc.add(new TextField(colName, new PositionIncrementTokenStream(options.getPositionIncrementGap())));
    }

    public static void addMultiValueField(
            Document doc,
            String fieldName,
            List<String> values,
            JLuceneOptions options,
            boolean enableNumConversion
    ) {
        // n counts only non-null values, so nulls add no gap. For example, with [null, "a", "b"],
        // "a" is treated as first (no gap, numeric field) and "b" gets a gap before it.
        int n = 0;
        for (String s : values) {
            if (s == null) {
                continue;
            }
            addObjectString(doc, fieldName, s, options, n == 0);
            if (n == 0 && enableNumConversion) {
                addObjectNumericIfPossible(doc, fieldName, s);
            }
            n++;
        }
    }

    public static void addObjectString(
            Document doc,
            String fieldName,
            Object object,
            JLuceneOptions options,
            boolean isFirstField
    ) {
        // Gaps go only between values, and only when the configured gap is positive.
        if (options.getPositionIncrementGap() > 0 && !isFirstField) {
            addPositionIncrementGap(doc, fieldName, options);
        }
        doc.add(new TextField(fieldName, object.toString(), Field.Store.YES));
    }

    public static void addObjectNumericIfPossible(
            Document doc,
            String fieldName,
            Object object
    ) {
        // NaN stays when the type is unhandled or the string fails to parse; the field is still
        // added, without the numeric attribute. For example, "12.5" gives 12.5 with the attribute,
        // while "abc" gives NaN without it.
        Double value = Double.NaN;
        if (object instanceof Long) {
            value = Double.valueOf((Long) object);
        } else if (object instanceof BigDecimal) {
            value = ((BigDecimal) object).doubleValue();
        } else if (object instanceof Double) {
            value = (Double) object;
        } else if (object instanceof Integer) {
            value = Double.valueOf((Integer) object);
        } else if (object instanceof Float) {
            value = Double.valueOf((Float) object);
        } else if (object instanceof String) {
            try {
                value = Double.parseDouble((String) object);
            } catch (NumberFormatException ex) {
                // We couldn't convert the String to a Double, so we'll ignore it.
            }
        }
        // The point field itself is never added to the document; it is used only to copy its field
        // type for the stored field.
        DoublePoint pointField = new DoublePoint(fieldName, value);
        FieldType storedType = new FieldType(pointField.fieldType());
        if (!value.isNaN()) {
            // The range-type attribute is set only when a real number was obtained.
            storedType.putAttribute(CustomParamQueryParser.RANGETYPE_ATTR_NAME, CustomParamQueryParser.RANGETYPE_VALUE_NUMERIC);
        }
        // The stored bytes are the point encoding of the double, and NaN is packed as well.
        doc.add(new StoredField(fieldName, DoublePoint.pack(value.doubleValue()), storedType));
    }

    /**
     * Emits exactly one token per reset, with no term text, only a position increment.
     */
    private final static class PositionIncrementTokenStream extends TokenStream {

        private final int positionIncrement;
        private final PositionIncrementAttribute attribute;
        private boolean first = true;

        public PositionIncrementTokenStream(final int positionIncrement) {
            this.positionIncrement = positionIncrement;
            attribute = addAttribute(PositionIncrementAttribute.class);
        }

        @Override
        public boolean incrementToken() throws IOException {
            if (first) {
                first = false;
                attribute.setPositionIncrement(positionIncrement);
                return true;
            }
            return false;
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            // Re-arms the single token so the stream can be consumed again after reset.
            first = true;
        }
    }
}
