package com.elnenia.jlucene;

import java.util.HashMap;
import java.util.List;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.el.GreekLowerCaseFilter;
import org.apache.lucene.analysis.ga.IrishLowerCaseFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tr.TurkishLowerCaseFilter;

public class S2Analyzer
        extends StopwordAnalyzerBase {
    /* This map is used to lookup field (column) languages. */
    /* If fieldLangs does not have the entry for the specific */
    /* field, default filter is used (then field's iso639 is "") */
    private final HashMap<String, String> fieldLangs;
    private int maxTokenLength = 255;

    /**
     * Builds an analyzer with no stop words.
     */
    public S2Analyzer(List<ColumnInfo> colInfo) {
        this(colInfo, CharArraySet.EMPTY_SET);
    }

    /**
     * Builds an analyzer with the stop words from the given set.
     */
    public S2Analyzer(List<ColumnInfo> colInfo, CharArraySet stopWords) {
        super(stopWords);
        fieldLangs = new HashMap<String, String>(colInfo.size());
        for (ColumnInfo ci : colInfo) {
            if (ci.iso639 != null && ci.iso639.length() > 0) {
                fieldLangs.put(ci.fieldName, ci.iso639.toLowerCase());
            }
        }
    }

    /**
     * Sets the allowed length of the token. Default is 255.
     */
    public void setMaxTokenLength(int length) {
        this.maxTokenLength = length;
    }

    /**
     * Returns current allowed length of the token
     */
    public int getMaxTokenLength() {
        return maxTokenLength;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        final StandardTokenizer src = new StandardTokenizer();
        src.setMaxTokenLength(getMaxTokenLength());
        TokenStream lowerCaseFilter = normalize(fieldName, src);
        TokenStream stopFilter = new StopFilter(lowerCaseFilter, stopwords);
        return new TokenStreamComponents(r -> {
            src.setMaxTokenLength(getMaxTokenLength());
            src.setReader(r);
        }, stopFilter);
    }

    @Override
    protected TokenStream normalize(String fieldName, TokenStream in) {
        String baseFieldName = getBaseFieldName(fieldName);
        String iso639 = fieldLangs.get(baseFieldName);
        if (iso639 == null) {
            iso639 = "";
        }
        switch (iso639.toLowerCase()) {
            case "el":
                return new GreekLowerCaseFilter(in);
            case "ga":
                return new IrishLowerCaseFilter(in);
            case "tr":
                return new TurkishLowerCaseFilter(in);
            default:
                return new LowerCaseFilter(in);
        }
    }

    private String getBaseFieldName(String fieldName) {
        /* if fieldName has the format column$fieldName - it returns column */
        int colDelimIdx = fieldName.indexOf("$");
        if (colDelimIdx != -1) {
            return fieldName.substring(0, colDelimIdx);
        }
        return fieldName;
    }
}
