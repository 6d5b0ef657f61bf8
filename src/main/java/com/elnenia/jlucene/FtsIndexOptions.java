/*
 * Index options that hold only the analyzer settings, read under the alias analyzer and defaulting
 * to a new AnalyzerOptions.
 */
package com.elnenia.jlucene;

public class FtsIndexOptions {
    @Option(requireValueValidation = true, aliases = "analyzer")
    protected AnalyzerOptions analyzerOptions;

    public FtsIndexOptions() {
        this.analyzerOptions = new AnalyzerOptions();
    }

    public AnalyzerOptions getAnalyzerOptions() {
        return analyzerOptions;
    }
}
