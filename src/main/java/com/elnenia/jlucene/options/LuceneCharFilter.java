/*
 * Maps html_strip, the char filter a custom analyzer may list, to the Lucene factory class that
 * builds it; AnalysisComponentEnum supplies the parameter blocking.
 */
package com.elnenia.jlucene.options;

import org.apache.lucene.analysis.CharFilterFactory;
import org.apache.lucene.analysis.charfilter.HTMLStripCharFilterFactory;

enum LuceneCharFilter implements AnalysisComponentEnum {
    HTMLStrip("html_strip", HTMLStripCharFilterFactory.class);

    final String name;
    final Class<? extends CharFilterFactory> charFilter;

    LuceneCharFilter(String name, Class<? extends CharFilterFactory> charFilter) {
        this.name = name;
        this.charFilter = charFilter;
    }

    @Override
    public String getName() {
        return name;
    }
}
