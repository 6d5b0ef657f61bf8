/*
 * Flattens one JSON column value into Lucene fields on a shared Document, using BsonParser's path
 * scheme: "$" after the column name, "." between deeper keys, and arrays keeping their enclosing
 * path. parse reads the first JSON value from the text and addJsonObject walks it. Each scalar
 * under a key path is added as a string field, and also as a numeric one where RowdatIterator can;
 * every scalar anywhere goes into one list added under the bare column name.
 */
package com.elnenia.jlucene.request;

import com.elnenia.jlucene.options.JLuceneOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {
  Document doc;
  String colName;
  JLuceneOptions options;

  public JsonParser(Document doc, String colName, JLuceneOptions options) {
    this.doc = doc;
    this.colName = colName;
    this.options = options;
  }

  private void addJsonObject(
      StringBuilder fieldName,
      Object object,
      String delimiter,
      List<String> flattenedStrings,
      HashSet<String> seenFields) {
    // JSON null is skipped entirely, so it is neither indexed nor flattened.
    if (object == JSONObject.NULL) {
      return;
    }
    if (object instanceof JSONObject json) {
      int initialLength = fieldName.length();
      for (String key : json.keySet()) {
        fieldName.append(delimiter);
        fieldName.append(key);
        addJsonObject(fieldName, json.get(key), ".", flattenedStrings, seenFields);
        fieldName.setLength(initialLength);
      }
    } else if (object instanceof JSONArray) {
      ((JSONArray) object).forEach(obj -> addJsonObject(fieldName, obj, delimiter, flattenedStrings, seenFields));
    } else {
      String fieldNameStr = fieldName.toString();
      if (!delimiter.equals("$")) {
        // The last argument is true only the first time this path is seen.
        RowdatIterator.addObjectString(doc, fieldNameStr, object, options, !seenFields.contains(fieldNameStr));
        RowdatIterator.addObjectNumericIfPossible(doc, fieldNameStr, object);
        seenFields.add(fieldNameStr);
      }
      flattenedStrings.add(object.toString());
    }
  }

  public void parse(String jsonString) {
    HashSet<String> seenFields = new HashSet<String>();
    JSONTokener jsonTokener = new JSONTokener(jsonString);
    Object json = jsonTokener.nextValue();
    List<String> flattenedStrings = new ArrayList<>();
    addJsonObject(new StringBuilder(colName), json, "$", flattenedStrings, seenFields);
    RowdatIterator.addMultiValueField(doc, colName, flattenedStrings, options, true);
  }
}
