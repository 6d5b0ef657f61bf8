package com.elnenia.jlucene.parsers;

import com.elnenia.jlucene.options.JLuceneOptions;
import com.elnenia.jlucene.request.RowdatIterator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;

/**
 * Flattens one BSON column value into per-path text fields on the document, plus a multi-value
 * field of every string found.
 */
public class BsonParser {
    Document doc;
    String colName;
    JLuceneOptions options;

    /**
     * A document's encoding ends with its 0x00 terminator, so a trailing 0x00 byte marks a whole
     * document.
     */
    public static final byte BSON_TYPE_EOD = 0x00;

    /**
     * Array and string values carry their BSON element type code as an extra final byte.
     */
    public static final byte BSON_TYPE_ARRAY = 0x04;
    public static final byte BSON_TYPE_UTF8 = 0x02;

    // Empty Bson String has 4 bytes for int32 length, 1 for null terminator and the trailing type byte
    public static final int MIN_BSON_STRING_LENGTH = 6;
    // BSON Str -> int32(length of str + null term) str bytes \x00
    public static final int BSON_STRING_OFFSET = 4;

    public BsonParser(Document doc, String colName, JLuceneOptions options) {
        this.doc = doc;
        this.colName = colName;
        this.options = options;
    }

    /**
     * Add Parsed Bson value into document
     * For each BSON, we parse values differently depending on if it is a nested Field,
     * an Array Field, or a String Field
     * <p>
     * Nested Fields:
     * {
     * "person": {
     * "name": "Sample Name",
     * "age": "20"
     * }
     * }
     * <p>
     * in this literal we have person field with sub-fields name and age
     * The prefixed field name gets passed on while recursing through BSON sub fields.
     * The first level is joined to the column name with "$", deeper levels with ".",
     * which gives field names like "col$person.name" and "col$person.age"
     * <p>
     * Array Fields:
     * {
     * "people": [
     * {
     * "firstName": "Alpha",
     * "lastName": "One"
     * },
     * {
     * "firstName": "Beta",
     * "lastName": "Two"
     * }
     * ]
     * }
     * <p>
     * in this Array, there are objects inside of it which are fields
     * We handle array's differently as to not explode the index with new fields
     * Array elements add nothing to the field name, so all of them share it,
     * i.e. "col$people.firstName" gets the values "Alpha" and "Beta"
     *
     * @param fieldName     The prefixed name of the field
     * @param parsedValue   The Value we are processing
     * @param delimiter     The delimiter we are adding between the both the prefixed and sub field
     *                      either "$" at the root or "." for nested fields
     * @param parsedStrings Collects the string values for the multi-value field of the column
     * @param seenFields    Fields we have seen before read from the Bson this is used
     *                      to determine if we insert the position gap
     *                      (i.e. a phrase query will not match a phrase covering multiple values)
     */
    private void addParsedValue(StringBuilder fieldName, BsonValue parsedValue, String delimiter,
                                List<String> parsedStrings, HashSet<String> seenFields) {
        if (parsedValue.isDocument()) {
            BsonDocument object = parsedValue.asDocument();
            // The length is restored after each key, so sibling keys never inherit each other's
            // suffix.
            int initialLength = fieldName.length();
            for (String key : object.keySet()) {
                // append the field to the name with either a "$" seperator at the root
                // or "." for nested fields
                fieldName.append(delimiter);
                fieldName.append(key);
                addParsedValue(fieldName, object.get(key), ".", parsedStrings, seenFields);
                //Remove that appended field before parsing the next field
                fieldName.setLength(initialLength);
            }
        } else if (parsedValue.isArray()) {
            BsonArray array = parsedValue.asArray();
            // Elements keep the caller's delimiter and add no index, so every element of "people"
            // feeds "col$people.firstName".
            array.forEach(elem -> addParsedValue(fieldName, elem, delimiter,
                    parsedStrings, seenFields));
        } else if (parsedValue.isString()) {
            String valueStr = parsedValue.asString().getValue();
            // add a field only when we are not at the root of the document;
            // root values only go into the parsed strings
            if (!delimiter.equals("$")) {
                String fieldNameStr = fieldName.toString();
                // The gap goes before the second and later values of the same name, e.g. between
                // "Alpha" and "Beta", so phrases cannot span two values.
                if (options.getPositionIncrementGap() > 0 && seenFields.contains(fieldNameStr)) {
                    RowdatIterator.addPositionIncrementGap(doc, fieldNameStr, options);
                }
                doc.add(new TextField(fieldNameStr, valueStr, Field.Store.YES));
                seenFields.add(fieldNameStr);
            }
            // Every string, root or nested, is collected in document order.
            parsedStrings.add(valueStr);
        }
    }

    public void parse(ByteBuffer bsonBuffer) {
        HashSet<String> seenFields = new HashSet<>();
        List<String> flattenedStrings = new ArrayList<>();
        StringBuilder colNameBuilder = new StringBuilder(colName);
        // With assertions off, an empty buffer makes get(-1) throw IndexOutOfBoundsException.
        assert (bsonBuffer.capacity() > 0);
        // The last byte of the buffer holds the type code of the value
        byte typeCode = bsonBuffer.get(bsonBuffer.capacity() - 1);
        // The buffer must be heap-backed, and its whole backing array must hold exactly this
        // value, because capacity() and array() are used rather than position and limit.
        byte[] buffer = bsonBuffer.array();
        if (typeCode == BSON_TYPE_EOD) {
            // For a document, the whole buffer including its terminator is parsed as is.
            BsonDocument object = new RawBsonDocument(buffer);
            addParsedValue(colNameBuilder, object, "$", flattenedStrings, seenFields);
        } else if (typeCode == BSON_TYPE_ARRAY) {
            // skip the trailing type code byte to parse BSON String Array
            byte[] arrayBuffer = Arrays.copyOf(buffer, buffer.length - 1);
            // String Array is parsed like regular object with field 0,1,2,... being value of array indexes
            BsonDocument object = new RawBsonDocument(arrayBuffer);
            // Array entries are keyed "0", "1", and so on. Those keys are never appended, so
            // ["a","b"] adds only to the multi-value field, and an element {"x":"y"} gives
            // "col$x".
            object.entrySet().forEach(pair -> addParsedValue(colNameBuilder, pair.getValue(),
                    "$", flattenedStrings, seenFields));
        } else if (typeCode == BSON_TYPE_UTF8) {
            // if reached here, must be a regular String Value
            // skip the int32 string length, the null terminator and the trailing type byte
            String valueStr = new String(buffer, BSON_STRING_OFFSET, buffer.length - MIN_BSON_STRING_LENGTH,
                    StandardCharsets.UTF_8);
            BsonString bsonStr = new BsonString(valueStr);
            addParsedValue(colNameBuilder, bsonStr, "$", flattenedStrings, seenFields);
        }
        // Runs for every type code, including unrecognised ones that collected nothing.
        RowdatIterator.addMultiValueField(doc, colName, flattenedStrings, options, false);
    }
}
