/*
 * Maps the tokenizer names a custom analyzer may choose (standard, whitespace and n_gram) to the
 * Lucene factory classes that build them.
 */
package com.elnenia.jlucene.options;

import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.analysis.core.WhitespaceTokenizerFactory;
import org.apache.lucene.analysis.ngram.NGramTokenizerFactory;
import org.apache.lucene.analysis.standard.StandardTokenizerFactory;

enum LuceneTokenizer implements AnalysisComponentEnum {
    Standard("standard", StandardTokenizerFactory.class),
    Whitespace("whitespace", WhitespaceTokenizerFactory.class),
    /**
     * Factory parameters such as minGramSize and maxGramSize come from the JSON object given under
     * "n_gram".
     */
    NGram("n_gram", NGramTokenizerFactory.class);

    final String name;
    final Class<? extends TokenizerFactory> tokenizer;

    LuceneTokenizer(String name, Class<? extends TokenizerFactory> tokenizer) {
        this.name = name;
        this.tokenizer = tokenizer;
    }

    @Override
    public String getName() {
        return name;
    }
}
