/*
 * Char-filter variant of AnalysisComponent. Its lookup table holds every LuceneCharFilter by name,
 * and the chosen entry supplies the CharFilterFactory class that CustomAnalyzerOptions adds.
 */
package com.elnenia.jlucene.options;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.CharFilterFactory;

class CharFilter extends AnalysisComponent {
    final static String OPTION_NAME = "char_filters";

    public CharFilter() {
    }
    static final HashMap<String, AnalysisComponentEnum> map = new HashMap<>();
    static {
        for (LuceneCharFilter e: LuceneCharFilter.values()) {
            map.put(e.name, e);
        }
    }

    /**
     * The cast holds because the map contains only LuceneCharFilter values; component must already
     * be parsed.
     */
    public Class<? extends CharFilterFactory> getCharFilterFactory() {
        return ((LuceneCharFilter) component).charFilter;
    }

    @Override
    Map<String, AnalysisComponentEnum> getComponentMap() {
        return map;
    }

    @Override
    String getComponentName() {
        return OPTION_NAME;
    }
}
