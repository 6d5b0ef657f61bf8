/*
 * Builds the Lucene Analyzer for a single column from its analyzer settings.
 */
package com.elnenia.jlucene.options;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.json.JSONException;

/**
 * Holds the analyzer settings for one column. MappingOptions.parseJson fills it through
 * JsonOption.handleJSON.
 */
public class ColumnAnalyzerOptions implements JsonOption {
    @Option
    public AnalyzerOptions analyzer;

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing FTS INDEX OPTIONS (mappings): %s".formatted(ex.getMessage());
    }

    @Override
    public JsonOption parseJson(String value) throws Exception {
        return null;
    }

    /**
     * There is no fallback here, unlike AnalyzeFulltextOptions.getAnalyzer. The analyzer field
     * must have been set before this call, or build is invoked on null.
     */
    public Analyzer buildAnalyzer() throws IOException {
        return analyzer.build(null);
    }
}
