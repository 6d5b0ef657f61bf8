package com.elnenia.jlucene.parsers;

import com.elnenia.jlucene.options.JLuceneOptions;
import com.elnenia.jlucene.request.RowdatIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Flattens one JSON column value into per-path fields, plus a multi-value field of every scalar's
 * string form.
 */
public class JsonParser {
    Document doc;
    String colName;
    JLuceneOptions options;

    public JsonParser(Document doc, String colName, JLuceneOptions options) {
        this.doc = doc;
        this.colName = colName;
        this.options = options;
    }

    /**
     * Add Json Object into document
     * For each JSONObject, we parse values differently depending on if it is a nested field,
     * an array field or a scalar field
     * <p>
     * For example for the following Nested Field
     * {
     * "person": {
     * "name": "Sample Name",
     * "age": "20"
     * }
     * }
     * in this literal we have person field with sub-fields "name" and "age".
     * The sub-field names are appended to the prefixed name while recursing; the first level
     * is joined to the column name with "$", deeper levels with ".",
     * which gives field names like "col$person.name" and "col$person.age"
     * <p>
     * For the following Array Field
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
     * we handle array's differently as to not make a field name for each array index.
     * Array elements add nothing to the field name, so all of them share it,
     * i.e. "col$people.firstName" gets the values "Alpha" and "Beta"
     *
     * @param prefixedName  The prefixed name of the field
     * @param object        JSON Literal we are processing
     * @param delimiter     The delimiter between the both the prefixed field and sub field
     *                      either "$" at the root or "." for nested fields
     * @param parsedStrings Collects the string values for the multi-value field of the column
     * @param seenFields    Fields we have seen before read from the JSON. This is used
     *                      to determine if we insert the position gap
     *                      (i.e. a phrase query will not match a phrase covering multiple values)
     */
    private void addJsonObject(StringBuilder prefixedName, Object object, String delimiter,
                               List<String> parsedStrings, HashSet<String> seenFields) {
        // JSON null is skipped entirely: it adds no field and no string.
        if (object == JSONObject.NULL) {
            return;
        }
        if (object instanceof JSONObject json) {
            // The length is restored after each key, so sibling keys never inherit each other's
            // suffix.
            int initialLength = prefixedName.length();
            for (String key : json.keySet()) {
                // append the field to the prefixedName with either a "$" seperator at the root
                // or "." for nested fields
                prefixedName.append(delimiter);
                prefixedName.append(key);
                addJsonObject(prefixedName, json.get(key), ".", parsedStrings, seenFields);
                //Remove that appended field before parsing the next field
                prefixedName.setLength(initialLength);
            }
        } else if (object instanceof JSONArray) {
            ((JSONArray) object).forEach(obj -> addJsonObject(prefixedName, obj, delimiter, parsedStrings, seenFields));
        } else {
            String fieldName = prefixedName.toString();
            // A root scalar has no key appended, so it goes only into the multi-value field.
            // Unlike BSON, numbers and booleans count as scalars here, e.g. 20 becomes "20".
            if (!delimiter.equals("$")) {
                // The last argument is true only for the first occurrence of a name within this
                // value.
                RowdatIterator.addObjectString(doc, fieldName, object, options, !seenFields.contains(fieldName));
                RowdatIterator.addObjectNumericIfPossible(doc, fieldName, object);
                seenFields.add(fieldName);
            }
            parsedStrings.add(object.toString());
        }
    }

    public void parse(String jsonString) {
        HashSet<String> seenFields = new HashSet<>();
        JSONTokener jsonTokener = new JSONTokener(jsonString);
        // Only the first JSON value of the string is read. It may be an object, an array or a
        // scalar.
        Object json = jsonTokener.nextValue();
        List<String> parsedStrings = new ArrayList<>();
        addJsonObject(new StringBuilder(colName), json, "$", parsedStrings, seenFields);
        RowdatIterator.addMultiValueField(doc, colName, parsedStrings, options, true);
    }

}
