/*
 * Holds the analyzer settings of a full-text index, checks them, and builds the Lucene Analyzer
 * they describe. The four option fields carry @Option annotations that list their allowed names.
 * validate() reads those lists by reflection, then checks that a tokenizer and filters are set
 * only for the custom type. constructAnalyzer() returns S2Analyzer for standard, a shared prebuilt
 * analyzer for the other built-ins, or a CustomAnalyzer assembled from the factory maps. The
 * allowed names in the annotations are the keys of those maps, so validate() should run before
 * constructAnalyzer().
 */
package com.elnenia.jlucene;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharFilterFactory;
import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.analysis.charfilter.HTMLStripCharFilterFactory;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.cjk.CJKWidthFilterFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceTokenizerFactory;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.ngram.NGramTokenizerFactory;
import org.apache.lucene.analysis.standard.StandardTokenizerFactory;

public class AnalyzerOptions implements Validator {
    static class Tokenizer {
        final static String Standard =  "standard";
        final static String WhiteSpace =  "whitespace";
        final static String NGram =  "n_gram";

        /**
         * Maps each accepted tokenizer name to the Lucene factory class that
         * CustomAnalyzer.Builder instantiates; the keys are the same constants allowed on the
         * tokenizer option.
         */
        static Map<String, Class <? extends TokenizerFactory>> tokenizerFactoryMap = Map.of(
                WhiteSpace, WhitespaceTokenizerFactory.class,
                Standard, StandardTokenizerFactory.class,
                NGram, NGramTokenizerFactory.class
        );
    }

    static class TokenFilter {
        final static String LowerCase =  "lowercase";
        final static String CJKWidth = "cjk_width";

        static Map<String, Class <? extends TokenFilterFactory>> tokenFilterFactoryMap = Map.of(
                LowerCase, LowerCaseFilterFactory.class,
                CJKWidth, CJKWidthFilterFactory.class
        );
    }

    static class CharFilter {
        final static String HTMLStrip =  "html_strip";

        static Map<String, Class <? extends CharFilterFactory>> charFilterFactoryMap = Map.of(
                HTMLStrip, HTMLStripCharFilterFactory.class
        );
    }

    static class AnalyzerName {
        final static String Standard = "standard";
        final static String WhiteSpace = "whitespace";
        final static String CJK = "cjk";
        final static String French = "french";
        final static String German = "german";
        final static String Spanish = "spanish";
        final static String Custom = "custom";

        /**
         * Holds one analyzer instance per name, created once and returned by every
         * constructAnalyzer call for that type. Standard and custom have no entry because
         * constructAnalyzer handles them separately.
         */
        static Map<String, Analyzer> analyzerMap = Map.of(
                WhiteSpace, new WhitespaceAnalyzer(),
                CJK, new CJKAnalyzer(),
                French, new FrenchAnalyzer(),
                German, new GermanAnalyzer(),
                Spanish, new SpanishAnalyzer()
        );
    }

    /**
     * Defaults to standard, so an options object that is never filled in still validates and
     * builds an S2Analyzer.
     */
    @Option(aliases = "analyzer_type", validValuesEnum = {AnalyzerName.Standard, AnalyzerName.WhiteSpace, AnalyzerName.CJK, AnalyzerName.French, AnalyzerName.German, AnalyzerName.Spanish, AnalyzerName.Custom})
    protected String analyzerType = AnalyzerName.Standard;

    /**
     * Null unless set; only the custom type accepts a value, and it requires one.
     */
    @Option(aliases = "tokenizer", validValuesEnum = {Tokenizer.Standard, Tokenizer.WhiteSpace, Tokenizer.NGram})
    protected String tokenizer;

    @Option(aliases = "token_filters", validValuesEnum = {TokenFilter.LowerCase, TokenFilter.CJKWidth})
    protected ArrayList<String> tokenFilters = new ArrayList<String>();

    @Option(aliases = "char_filters", validValuesEnum = {CharFilter.HTMLStrip})
    protected ArrayList<String> charFilters = new ArrayList<String>();

    @Override
    public void validate() throws Exception {
        validateFields();
        validateAnalyzerConfigs();
    }

    public String getAnalyzerType() { return this.analyzerType; }

    public String getTokenizer() { return this.tokenizer; }

    public List<String> getTokenFilters() { return this.tokenFilters; }

    public List<String> getCharFilters() { return this.charFilters; }

    private void validateFields() throws IllegalAccessException, IOException {
        // Use field annotations to validate the analyzer options
        for (Field field : this.getClass().getDeclaredFields()) {
            // String fields are checked once and list fields element by element against the
            // annotation's names. For example, token_filters [lowercase, stem] fails on stem with
            // "Invalid value for field tokenFilters".
            Option option = field.getAnnotation(Option.class);
            HashSet<String> validValues = new HashSet<>(Arrays.asList(option.validValuesEnum()));
            if (!validValues.isEmpty()) {
                if (field.getType().isAssignableFrom(String.class)) {
                    String value = (String) field.get(this);
                    // A null value passes here; whether it is allowed is decided in
                    // validateAnalyzerConfigs.
                    if (value != null && !validValues.contains(value))
                        throw new IOException("Invalid value for field " + field.getName());
                }
                else if (field.getType().isAssignableFrom(new ArrayList<String>().getClass())) {
                    ArrayList<String> values = (ArrayList<String>) field.get(this);
                    for (String value: values)
                        if (!validValues.contains(value))
                            throw new IOException("Invalid value for field " + field.getName());
                }
            }
        }
    }

    /**
     * Built-in analyzers carry their own pipeline, so any tokenizer or filter is rejected for
     * them. Custom has no default tokenizer, so one must be named, while its filters stay
     * optional.
     */
    private void validateAnalyzerConfigs() throws IOException {
        String analyzerType = this.getAnalyzerType();
        if (analyzerType == null)
            throw new IOException("analyzerType is required");

        if (!analyzerType.equals(AnalyzerName.Custom)) {
            if (this.getTokenizer() != null || !this.getTokenFilters().isEmpty() ||
                    !this.getCharFilters().isEmpty())
                throw new IOException("Tokenizer, tokenFilters and charFilters are not allowed for " +
                        "built-in analyzers");
        } else {
            if (this.getTokenizer() == null)
                throw new IOException("Tokenizer is required for custom analyzer");
        }
    }

    /**
     * The lookups rely on names already checked by validate(). For example, tokenizer n_gram with
     * token_filters [lowercase] yields an NGramTokenizerFactory followed by a
     * LowerCaseFilterFactory.
     */
    public Analyzer constructAnalyzer(List<ColumnInfo> columnInfoList) {
        String analyzerType = this.getAnalyzerType();
        if (analyzerType.equals(AnalyzerName.Standard))
            return new S2Analyzer(columnInfoList);
        else if (!analyzerType.equals(AnalyzerName.Custom))
            return AnalyzerName.analyzerMap.get(analyzerType);
        else {
            CustomAnalyzer.Builder builder = CustomAnalyzer.builder();
            try {
                builder.withTokenizer(Tokenizer.tokenizerFactoryMap.get(this.getTokenizer()));
                for (String tokenFilter : this.getTokenFilters())
                    builder.addTokenFilter(TokenFilter.tokenFilterFactoryMap.get(tokenFilter));
                for (String charFilter : this.getCharFilters())
                    builder.addCharFilter(CharFilter.charFilterFactoryMap.get(charFilter));

                return builder.build();
            } catch (IOException e) {
                // Builder steps that load a factory can throw IOException; it is turned into an
                // unchecked exception so the method needs no throws clause.
                throw new RuntimeException("Error constructing custom analyzer");
            }
        }
    }
}
