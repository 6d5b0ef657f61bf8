/*
 * Maps each analyzer name a request may use to the options class that parses its settings and the
 * Lucene analyzer class that is built. "standard" pairs S2AnalyzerOptions with S2Analyzer. The
 * whitespace and language analyzers share BuiltInAnalyzerOptions. "custom" pairs
 * CustomAnalyzerOptions with Lucene's CustomAnalyzer.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.S2Analyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.ko.KoreanAnalyzer;

/**
 * The analyzers a request may name: the name as the JSON gives it, the options class that parses
 * its settings, and the analyzer class that BuiltInAnalyzerOptions instantiates.
 */
enum AnalyzerType {
    /**
     * "standard" is the one name whose analyzer class is this service's own S2Analyzer rather than
     * a Lucene analyzer.
     */
    Standard("standard", S2AnalyzerOptions.class, S2Analyzer.class),
    Whitespace("whitespace", BuiltInAnalyzerOptions.class, WhitespaceAnalyzer.class),
    CJK("cjk", BuiltInAnalyzerOptions.class, CJKAnalyzer.class),
    French("french", BuiltInAnalyzerOptions.class, FrenchAnalyzer.class),
    German("german", BuiltInAnalyzerOptions.class, GermanAnalyzer.class),
    Spanish("spanish", BuiltInAnalyzerOptions.class, SpanishAnalyzer.class),
    Korean("korean", BuiltInAnalyzerOptions.class, KoreanAnalyzer.class),
    Custom("custom", CustomAnalyzerOptions.class, CustomAnalyzer.class);

    /**
     * The exact spelling the request JSON uses, such as "french" or "custom".
     */
    final String name;
    final Class<? extends AnalyzerOptions> analyzerOptions;
    final Class<? extends Analyzer> analyzer;

    AnalyzerType(String name, Class<? extends AnalyzerOptions> analyzerOptions, Class<? extends Analyzer> analyzer) {
        this.name = name;
        this.analyzerOptions = analyzerOptions;
        this.analyzer = analyzer;
    }
}
