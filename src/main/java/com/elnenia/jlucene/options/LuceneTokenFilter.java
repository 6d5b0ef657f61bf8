/*
 * Maps the token filter names lowercase and cjk_width to their Lucene factory classes, for the
 * token_filters list of a custom analyzer.
 */
package com.elnenia.jlucene.options;

import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.cjk.CJKWidthFilterFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;

enum LuceneTokenFilter implements AnalysisComponentEnum {
    LowerCase("lowercase", LowerCaseFilterFactory.class),
    CJKWidth("cjk_width", CJKWidthFilterFactory.class);

    /**
     * The name a custom analyzer's token_filters array must use.
     */
    final String name;
    final Class<? extends TokenFilterFactory> tokenFilter;

    LuceneTokenFilter(String name, Class<? extends TokenFilterFactory> tokenFilter) {
        this.name = name;
        this.tokenFilter = tokenFilter;
    }

    @Override
    public String getName() {
        return name;
    }
}
