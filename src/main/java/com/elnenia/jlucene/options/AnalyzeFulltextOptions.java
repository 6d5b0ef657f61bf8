/*
 * Wraps one optional analyzer setting and builds a Lucene Analyzer from it. When no analyzer was
 * given, it builds from a freshly constructed AnalyzerOptions instead.
 */
package com.elnenia.jlucene.options;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.json.JSONException;

public class AnalyzeFulltextOptions implements JsonOption {
    @Option
    public AnalyzerOptions analyzer;

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing analyzer from '%s'".formatted(ex.getMessage());
    }

    @Override
    public JsonOption parseJson(String value) {
        return null;
    }

    public Analyzer getAnalyzer() throws IOException {
        if (analyzer == null) {
            // Give support to the no-analyzers case, which will use default
            return new AnalyzerOptions().build(null);
        }
        // Both paths pass null to build, so the result depends only on the AnalyzerOptions
        // contents.
        return analyzer.build(null);
    }
}
