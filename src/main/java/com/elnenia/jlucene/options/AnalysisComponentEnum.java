package com.elnenia.jlucene.options;

/**
 * A tokenizer, token filter or char filter that a custom analyzer may name.
 */
interface AnalysisComponentEnum {
    String getName();

    /**
     * The service fixes the Lucene version, so no component takes luceneMatchVersion.
     */
    default boolean isBlockedParam(String param) {
        return "luceneMatchVersion".equals(param);
    }
}
