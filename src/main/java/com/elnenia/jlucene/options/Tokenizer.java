/*
 * Builds a static map from each LuceneTokenizer constant's name, once at class load, and supplies
 * it with the "tokenizer" option name to AnalysisComponent; getTokenizerFactory casts the selected
 * component to LuceneTokenizer to read its factory class.
 */
package com.elnenia.jlucene.options;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.TokenizerFactory;

class Tokenizer extends AnalysisComponent {
  static final String OPTION_NAME = "tokenizer";

  public Tokenizer() {}

  static final HashMap<String, AnalysisComponentEnum> map = new HashMap<>();

  static {
    for (var e : LuceneTokenizer.values()) {
      map.put(e.name, e);
    }
  }

  public Class<? extends TokenizerFactory> getTokenizerFactory() {
    return ((LuceneTokenizer) component).tokenizer;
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
