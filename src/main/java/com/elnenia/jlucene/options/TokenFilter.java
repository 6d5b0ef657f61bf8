/*
 * Builds a static map from each LuceneTokenFilter constant's name, once at class load, and
 * supplies it with the "token_filters" option name to AnalysisComponent; getTokenFilterFactory
 * casts the selected component to LuceneTokenFilter to read its factory class.
 */
package com.elnenia.jlucene.options;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.TokenFilterFactory;

class TokenFilter extends AnalysisComponent {
  static final String OPTION_NAME = "token_filters";

  public TokenFilter() {}

  static final HashMap<String, AnalysisComponentEnum> map = new HashMap<>();

  static {
    for (var e : LuceneTokenFilter.values()) {
      map.put(e.name, e);
    }
  }

  public Class<? extends TokenFilterFactory> getTokenFilterFactory() {
    return ((LuceneTokenFilter) component).tokenFilter;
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
