/*
 * Parses the analyzer setting and builds a Lucene Analyzer. A value is either a bare analyzer name
 * or a one-key JSON object mapping a name to nested settings. The name picks an AnalyzerType,
 * which decides the subclass created, and the nested object is bound onto that subclass by the
 * generic option binder. The base class itself builds the default S2Analyzer, and it is what
 * FtsIndexOptions hands out when no analyzer was given.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.S2Analyzer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzerOptions implements JsonOption {
    /**
     * Both tables are filled once from AnalyzerType when the class loads. Types backed by
     * CustomAnalyzerOptions stay out of the bare-name set, so a bare custom name falls through to
     * new JSONObject, fails there and ends as an IOException.
     */
    final static HashMap<String, AnalyzerType> analyzers = new HashMap<>();
    final static HashSet<String> validStringAnalyzers = new HashSet<>();
    static {
        for (var a: AnalyzerType.values()) {
            analyzers.put(a.name, a);
            if (a.analyzerOptions != CustomAnalyzerOptions.class) {
                validStringAnalyzers.add(a.name);
            }
        }
    }
    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing AnalyzerOptions: %s".formatted(ex.getMessage());
    }

    /**
     * Dispatches on the options class recorded on the type. The assert marks an unmatched class,
     * and the IOException covers runs with assertions disabled.
     */
    private static AnalyzerOptions createOptionsFromType(AnalyzerType type) throws IOException {
        if (type.analyzerOptions == S2AnalyzerOptions.class) {
            return new S2AnalyzerOptions(type);
        } else if (type.analyzerOptions == BuiltInAnalyzerOptions.class) {
            return new BuiltInAnalyzerOptions(type);
        } else if (type.analyzerOptions == CustomAnalyzerOptions.class) {
            return new CustomAnalyzerOptions();
        } else {
            assert false;
            throw new IOException("Invalid AnalyzerType");
        }
    }

    @Override
    public JsonOption parseJson(String value) throws Exception {
        if (validStringAnalyzers.contains(value)) {
            return createOptionsFromType(analyzers.get(value));
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(value);
        } catch(JSONException ex) {
            throw new IOException(getParsingErrorMessage(ex));
        }
        Set<String> keys = jsonObject.keySet();
        if (keys.size() != 1) {
            throw new IOException("Invalid number (%d) of analyzers found".formatted(keys.size()));
        }
        String analyzer = keys.iterator().next();
        if (analyzers.containsKey(analyzer)) {
            AnalyzerOptions option = createOptionsFromType(analyzers.get(analyzer));
            var nestedConfig = jsonObject.optJSONObject(analyzer);
            if (nestedConfig == null) {
                throw new IOException("Invalid analyzer configuration: '%s' for '%s'".formatted(jsonObject, analyzer));
            }
            // Unknown nested keys fail here, since handleJSON binds with unused-key checking
            // turned on.
            JsonOption.handleJSON(option, nestedConfig);
            return option;
        }
        throw new IOException("Invalid '%s' analyzer found".formatted(analyzer));
    }

    public Analyzer build(List<ColumnInfo> colInfo) throws IOException {
        // Without a column list every field gets the default lower-casing.
        return new S2Analyzer(colInfo == null ? List.of() : colInfo);
    }
}
