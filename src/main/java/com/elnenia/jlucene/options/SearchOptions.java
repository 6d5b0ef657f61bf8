package com.elnenia.jlucene.options;

import org.json.JSONException;

/**
 * Fuzzy search settings for FTS queries. The field initializers are the defaults, and the int
 * options declare the whole int range as their bounds.
 */
public class SearchOptions implements JsonOption {
  // FTS fuzzy search options
  // Corresponds to Lucene's maxExpansions parameter.
  // The maximum number of terms to visit in the fuzzy search before determining the top matches.
  @Option(aliases = "fuzzy_max_expansions", min = Integer.MIN_VALUE, max = Integer.MAX_VALUE)
  protected int fuzzyMaxExpansions = 50;

  // Corresponds to Lucene's prefixLength parameter.
  // Set the length of the prefix of terms to be considered exact matches.
  @Option(aliases = "fuzzy_prefix_length", min = Integer.MIN_VALUE, max = Integer.MAX_VALUE)
  protected int fuzzyPrefixLength = 0;

  // Corresponds to Lucene's transpositions parameter.
  // If true, transposition is counted as one edit during fuzzy search.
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

  @Override
  public String getParsingErrorMessage(JSONException ex) {
    // Wraps the JSON error text, e.g. "Error parsing FTS Search OPTIONS: <message>".
    return "Error parsing FTS Search OPTIONS: %s".formatted(ex.getMessage());
  }

  @Override
  public JsonOption parseJson(String value) {
    return null;
  }
}
