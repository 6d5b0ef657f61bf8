/*
 * Assembles a Lucene CustomAnalyzer from a required tokenizer plus optional token filters and char
 * filters, each parsed as an AnalysisComponent from the JSON under its alias. build adds them to
 * the builder in array order, which follows the JSON array order. It turns any failure into an
 * IOException naming the option, the component and the cause's message.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.custom.CustomAnalyzer;

public class CustomAnalyzerOptions extends AnalyzerOptions implements OptionValidator {
    @Option(
            aliases = "tokenizer"
    )
    protected Tokenizer tokenizer = null;

    @Option(
            aliases = "token_filters"
    )
    protected TokenFilter[] tokenFilters = null;

    @Option(
            aliases = "char_filters"
    )
    protected CharFilter[] charFilters = null;

    @Override
    public Analyzer build(List<ColumnInfo> colInfo) throws IOException {
        var builder = CustomAnalyzer.builder();
        // validate, run by setOptions after binding, has already rejected a missing tokenizer, so
        // the assert states that precondition.
        assert tokenizer != null;
        try {
            builder.withTokenizer(tokenizer.getTokenizerFactory(), tokenizer.getParams());
        } catch (Throwable e) {
            throw new IOException("Invalid '%s' (%s) configuration: [%s]".formatted("tokenizer", tokenizer.component.getName(), e.getMessage()));
        }

        if (tokenFilters != null) {
            for (TokenFilter tf: tokenFilters) {
                try {
                    builder.addTokenFilter(tf.getTokenFilterFactory(), tf.getParams());
                } catch (Throwable e) {
                    throw new IOException("Invalid '%s' (%s) configuration: [%s]".formatted("token_filters", tf.component.getName(), e.getMessage()));
                }
            }
        }
        if (charFilters != null) {
            for (CharFilter cf: charFilters) {
                try {
                    builder.addCharFilter(cf.getCharFilterFactory(), cf.getParams());
                } catch (Throwable e) {
                    throw new IOException("Invalid '%s' (%s) configuration: [%s]".formatted(CharFilter.OPTION_NAME, cf.component.getName(), e.getMessage()));
                }
            }
        }
        return builder.build();
    }

    /**
     * Returning null lets the generic binder fill the three fields from a JSON object.
     */
    @Override
    public JsonOption parseJson(String value) {
        // normal options parser
        return null;
    }

    @Override
    public void validate() throws Exception {
        if (tokenizer == null) {
            throw new IOException("Tokenizer is required for custom analyzer");
        }
    }
}
