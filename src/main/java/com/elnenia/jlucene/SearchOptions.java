/*
 * Holds fuzzy-matching settings. Each field has a default and an @Option alias, and the two int
 * fields take the full int range as their bounds.
 */
package com.elnenia.jlucene;

public class SearchOptions {
    @Option(aliases = "fuzzy_max_expansions", min = Integer.MIN_VALUE, max = Integer.MAX_VALUE)
    protected int fuzzyMaxExpansions = 50;

    @Option(aliases = "fuzzy_prefix_length", min = Integer.MIN_VALUE, max = Integer.MAX_VALUE)
    protected int fuzzyPrefixLength = 0;

    @Option(aliases = "fuzzy_transpositions")
    protected boolean fuzzyTranspositions = true;

    public int getFuzzyMaxExpansions() {
        return fuzzyMaxExpansions;
    }

    public int getFuzzyPrefixLength() {
        return fuzzyPrefixLength;
    }

    public boolean isFuzzyTranspositions() {
        return fuzzyTranspositions;
    }
}
