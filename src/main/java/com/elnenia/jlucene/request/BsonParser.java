/*
 * Turns one BSON column value into Lucene fields on a shared Document. parse reads the buffer's
 * final byte as a type code, builds a document, array or string from it, and hands that to
 * addParsedValue, which walks it recursively. Each string leaf under a key path becomes a stored
 * TextField named from the column and the path. Every string found at any depth is also gathered
 * into one list, which parse passes to RowdatIterator.addMultiValueField under the bare column
 * name. Non-string leaves are ignored.
 */
package com.elnenia.jlucene.request;

import com.elnenia.jlucene.options.JLuceneOptions;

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

public class BsonParser {
  Document doc;
  String colName;
  JLuceneOptions options;

  // BSON object type encodings
  public static final byte BSON_TYPE_EOD = 0;
  public static final byte BSON_TYPE_ARRAY = 4;
  public static final byte BSON_TYPE_UTF8 = 2;
  /**
   * Four length-prefix bytes, the string's null terminator and the trailing type byte; subtracting
   * this from the buffer length leaves only the character bytes.
   */
  public static final int MIN_BSON_STRING_LENGTH = 6;
  public static final int BSON_STRING_OFFSET = 4;

  public BsonParser(Document doc, String colName, JLuceneOptions options) {
    this.doc = doc;
    this.colName = colName;
    this.options = options;
  }

  /**
   * The delimiter is "$" only at the column's top level, where it joins the column name to a
   * first-level key; deeper keys are joined with ".", so {"a":{"b":"x"}} in column c yields field
   * c$a.b. Arrays pass the delimiter through, so their elements share the enclosing path.
   */
  private void addParsedValue(
      StringBuilder fieldName,
      BsonValue value,
      String delimiter,
      List<String> flattenedStrings,
      HashSet<String> seenFields) {
    if (value.isDocument()) {
      BsonDocument object = value.asDocument();
      // Truncating back to this length after each key lets sibling keys reuse one builder without
      // carrying the previous key along.
      int initialLength = fieldName.length();
      for (String key : object.keySet()) {
        fieldName.append(delimiter);
        fieldName.append(key);
        addParsedValue(fieldName, object.get(key), ".", flattenedStrings, seenFields);
        fieldName.setLength(initialLength);
      }
    } else if (value.isArray()) {
      BsonArray array = value.asArray();
      array.forEach(elem -> addParsedValue(fieldName, elem, delimiter, flattenedStrings, seenFields));
    } else if (value.isString()) {
      String valueStr = value.asString().getValue();
      // A string reached with delimiter "$" (a bare string value or an element of a top-level
      // array) has no key path, so it goes only into the flattened list.
      if (!delimiter.equals("$")) {
        String fieldNameStr = fieldName.toString();
        // A repeated path, such as c$tags for ["x","y"], gets a position increment gap before its
        // second value when the configured gap is positive.
        if (options.getPositionIncrementGap() > 0 && seenFields.contains(fieldNameStr)) {
          RowdatIterator.addPositionIncrementGap(doc, fieldNameStr, options);
        }
        doc.add(new TextField(fieldNameStr, valueStr, Field.Store.YES));
        seenFields.add(fieldNameStr);
      }
      flattenedStrings.add(valueStr);
    }
  }

  public void parse(ByteBuffer bsonBuffer) {
    HashSet<String> seenFields = new HashSet<>();
    List<String> flattenedStrings = new ArrayList<>();
    StringBuilder colNameBuilder = new StringBuilder(colName);
    assert bsonBuffer.capacity() > 0;
    // The type code is taken at capacity()-1 and the bytes come from array(), so the buffer needs
    // a backing array that holds exactly the encoded value.
    byte typeCode = bsonBuffer.get(bsonBuffer.capacity() - 1);
    byte[] buffer = bsonBuffer.array();
    if (typeCode == BSON_TYPE_EOD) {
      // typeCode is EOD, thus buffer is an object
      BsonDocument object = new RawBsonDocument(buffer);
      addParsedValue(colNameBuilder, object, "$", flattenedStrings, seenFields);
    } else if (typeCode == BSON_TYPE_ARRAY) {
      // typeCode is an array; drop the trailing type byte and read it as a document
      byte[] arrayBuffer = Arrays.copyOf(buffer, buffer.length - 1);
      BsonDocument object = new RawBsonDocument(arrayBuffer);
      // BSON stores an array as a document keyed "0", "1" and so on, so each entry's value is one
      // element, parsed under the bare column name.
      object
          .entrySet()
          .forEach(pair -> addParsedValue(colNameBuilder, pair.getValue(), "$", flattenedStrings, seenFields));
    } else if (typeCode == BSON_TYPE_UTF8) {
      // BSON strings start with a 32-bit length prefix and end with a null character;
      // the last byte of the buffer is the type code, which must be truncated as well
      String valueStr =
          new String(buffer, BSON_STRING_OFFSET, buffer.length - MIN_BSON_STRING_LENGTH, StandardCharsets.UTF_8);
      // Example: "hi" arrives as 8 bytes (4 length, 2 text, null, type), so 8 - 6 = 2 bytes are
      // decoded from offset 4.
      BsonString bsonStr = new BsonString(valueStr);
      addParsedValue(colNameBuilder, bsonStr, "$", flattenedStrings, seenFields);
    }
    // Runs for every type code; an unmatched code leaves the flattened list empty.
    RowdatIterator.addMultiValueField(doc, colName, flattenedStrings, options, false);
  }
}
