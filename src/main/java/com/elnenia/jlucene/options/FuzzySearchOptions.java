/*
 * Holds the fuzzy-query settings for a search: maximum term expansions, prefix length and whether
 * transpositions count. When a setting is not supplied, the defaults are 50, 0 and true.
 */
package com.elnenia.jlucene.options;

import org.json.JSONException;

public class FuzzySearchOptions implements JsonOption {
    /**
     * The min and max bounds span the whole int range, so the bounds reject no int value,
     * negatives included.
     */
    @Option(aliases = {"fuzzy_max_expansions"}, min = Integer.MIN_VALUE, max = Integer.MAX_VALUE)
    public int fuzzyMaxExpansions = 50;

    @Option(aliases = {"fuzzy_prefix_length"}, min = Integer.MIN_VALUE, max = Integer.MAX_VALUE)
    public int fuzzyPrefixLength = 0;

    @Option(aliases = {"fuzzy_transpositions"})
    public boolean fuzzyTranspositions = true;

    public int getFuzzyMaxExpansions() {
        return fuzzyMaxExpansions;
    }

    public int getFuzzyPrefixLength() {
        return fuzzyPrefixLength;
    }

    public boolean isFuzzyTranspositions() {
        return fuzzyTranspositions;
    }

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing FTS Search OPTIONS: %s".formatted(ex.getMessage());
    }

    @Override
    public JsonOption parseJson(String value) {
        return null;
    }
}
