/*
 * Holds the FTS index settings, namely the analyzer, bound from a JSON object by the generic
 * option binder because parseJson returns null.
 */
package com.elnenia.jlucene.options;

import org.json.JSONException;

public class FtsIndexOptions implements JsonOption {
    @Option(
        aliases = "analyzer"
    )
    protected AnalyzerOptions analyzerOptions;

    public AnalyzerOptions getAnalyzerOptions() {
        // Without an analyzer setting, a fresh base AnalyzerOptions is returned, and its build
        // gives the default S2Analyzer.
        if (analyzerOptions == null) {
            return new AnalyzerOptions();
        }
        return analyzerOptions;
    }

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing FTS INDEX OPTIONS: %s".formatted(ex.getMessage());
    }

    @Override
    public JsonOption parseJson(String value) {
        // normal options parser
        return null;
    }
}
