/*
 * Builds one of the stock Lucene analyzers named by an AnalyzerType, optionally with a custom
 * stop-word list given under stopset.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;

public class BuiltInAnalyzerOptions extends AnalyzerOptions implements OptionValidator {
    protected final AnalyzerType type;

    BuiltInAnalyzerOptions(AnalyzerType type) {
        this.type = type;
    }

    @Option(
        aliases = "stopset"
    )
    List<String> stopSet = null;

    @Override
    public Analyzer build(List<ColumnInfo> colInfo) throws IOException {
        // The analyzer class is created by reflection. With stop words it needs a public
        // constructor taking CharArraySet, otherwise a public no-arg one. Any failure, including
        // the Korean rejection thrown inside the try, reaches the caller wrapped in an
        // IOException.
        assert type != null;
        Analyzer result = null;
        try {
            if (stopSet != null) {
                if (type == AnalyzerType.Korean) {
                    throw new IOException("'korean' analyzer does not support custom stop words");
                }
                // Passing true makes stop-word matching ignore case.
                CharArraySet stopWords = new CharArraySet(stopSet, true);
                result = type.analyzer.getConstructor(CharArraySet.class).newInstance(stopWords);
            } else {
                result = type.analyzer.getConstructor().newInstance();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return result;
    }

    /**
     * Returning null tells JsonOption.createJsonOption to bind the JSON fields itself.
     */
    @Override
    public JsonOption parseJson(String value) {
        // normal options parser
        return null;
    }

    @Override
    public void validate() throws Exception {
        if (type == null) {
            throw new IOException("Invalid analyzer configuration");
        }
    }
}
