package com.elnenia.jlucene.options;

/**
 * The options of the "standard" analyzer, which builds what AnalyzerOptions.build builds: an
 * S2Analyzer over the columns.
 */
public class S2AnalyzerOptions extends AnalyzerOptions {
    protected final AnalyzerType type;

    S2AnalyzerOptions(AnalyzerType type) {
        this.type = type;
    }
}
