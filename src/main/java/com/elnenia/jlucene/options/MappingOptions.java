/*
 * Parses a JSON object that maps column names to analyzer settings, then builds one Lucene
 * Analyzer per mapped column. parseJson must run first, because it fills the mappings map that
 * getAnalyzerMap reads. getAnalyzerMap checks each key against the table's columns before building
 * its analyzer.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.json.JSONException;
import org.json.JSONObject;

public class MappingOptions implements JsonOption {
    /**
     * Keyed by column name exactly as written in the JSON. A second parseJson call adds to the
     * same map, and a repeated key replaces the earlier entry.
     */
    Map<String, ColumnAnalyzerOptions> mappings = new HashMap<>();

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error in FTS index options (mappings): %s".formatted(ex.getMessage());
    }

    /**
     * Wraps JSON syntax errors in an IOException that carries the mappings error message, so
     * callers see a single exception type.
     */
    private JSONObject getJsonObject(String value) throws IOException {
        try {
            return new JSONObject(value);
        } catch (JSONException ex) {
            throw new IOException(getParsingErrorMessage(ex));
        }
    }

    @Override
    public JsonOption parseJson(String value) throws Exception {
        JSONObject jsonObject = getJsonObject(value);
        for (String column : jsonObject.keySet()) {
            ColumnAnalyzerOptions option = new ColumnAnalyzerOptions();
            // The option is stored before it is filled, so if handleJSON throws, the map keeps a
            // partly filled entry for that column.
            mappings.put(column, option);
            // Each value is turned back into text and reparsed, so a value that is not itself a
            // JSON object fails here with the mappings error message.
            JsonOption.handleJSON(option, getJsonObject(jsonObject.get(column).toString()));
        }
        return this;
    }

    public Map<String, Analyzer> getAnalyzerMap(List<ColumnInfo> colInfo) throws IOException {
        Map<String, Analyzer> map = new HashMap<>();
        // A key is valid if it equals a column name, or if it starts with a JSON or BSON column's
        // name plus '$'. For example, 'doc$title' matches a JSON column 'doc'.
        for (Map.Entry<String, ColumnAnalyzerOptions> column : mappings.entrySet()) {
            boolean found = false;
            String columnName = column.getKey();
            for (int i = 0; i < colInfo.size(); i++) {
                ColumnInfo ci = colInfo.get(i);
                if (columnName.equals(ci.fieldName)) {
                    found = true;
                    break;
                }
                if (ci.type == ColumnInfo.FieldType.JSON &&
                    columnName.startsWith(ci.fieldName + "$")) {
                    found = true;
                    break;
                }
                if (ci.type == ColumnInfo.FieldType.BSON &&
                    columnName.startsWith(ci.fieldName + "$")) {
                    found = true;
                    break;
                }
            }
            // The first unknown key aborts the whole call, and no partial map is returned.
            if (!found) {
                throw new IOException("Invalid column '%s' found in mappings".formatted(columnName));
            }
            // Only mapped columns get an entry, so columns without a mapping are absent from the
            // result.
            map.put(columnName, column.getValue().buildAnalyzer());
        }
        return map;
    }
}
