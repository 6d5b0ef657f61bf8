/*
 * Classic QueryParser whose default field is ParserUtil.DEFAULT_FIELD, with range and fuzzy
 * handling changed. A range becomes a DoublePoint range only when both bounds parse as doubles and
 * the field's merged FieldInfo carries the range-type attribute "n". Bounds wrapped in "$" force
 * the ordinary text range instead. Fuzzy queries take their prefix length, expansion limit and
 * transposition setting from the current SearchOptions.
 */
package com.elnenia.jlucene.parsers;

import com.elnenia.jlucene.options.SearchOptions;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

public class CustomParamQueryParser extends QueryParser {
    /**
     * This is the FieldInfo attribute key read in getRangeQuery to decide whether a field is
     * indexed as numeric points.
     */
    public static final String RANGETYPE_ATTR_NAME = "s2_rangetype";
    public static final String RANGETYPE_VALUE_NUMERIC = "n";
    public static final String RANGETYPE_VALUE_STRING = "s";

    /**
     * Default options apply until setSearchOptions replaces them, so it must be called before
     * parsing for custom fuzzy settings to take effect.
     */
    protected SearchOptions options = new SearchOptions();
    private IndexReader reader;

    public CustomParamQueryParser(Analyzer analyzer, IndexReader reader) {
        super(ParserUtil.DEFAULT_FIELD, analyzer);
        this.reader = reader;
    }

    private boolean boundsWrappedBy(String symbol, String lower, String upper) {
        return lower.startsWith(symbol)
                && lower.endsWith(symbol)
                && upper.startsWith(symbol)
                && upper.endsWith(symbol);
    }

    @Override
    protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive, boolean endInclusive) throws ParseException {
        String lowerBound = part1;
        String upperBound = part2;
        String lowerBoundUnwrapped = lowerBound;
        String upperBoundUnwrapped = upperBound;
        // For example, [$10$ TO $20$] sets forceLex, so 10 and 20 are compared as text rather than
        // as numbers.
        boolean forceLex = boundsWrappedBy("$", lowerBound, upperBound);

        if (forceLex) {
            lowerBoundUnwrapped = lowerBound.substring(1, lowerBound.length() - 1);
            upperBoundUnwrapped = upperBound.substring(1, upperBound.length() - 1);
        }

        Double lowerBoundNum = null;
        Double upperBoundNum = null;

        boolean isNumeric = false;

        // Both bounds must parse. If only the lower one does, isNumeric stays false and the text
        // range is used.
        try {
            lowerBoundNum = Double.parseDouble(lowerBoundUnwrapped);
            upperBoundNum = Double.parseDouble(upperBoundUnwrapped);
            isNumeric = true;
        } catch (NumberFormatException ignored) {
        }

        // A lexical range uses the bounds without their "$" wrappers, so "$10$" becomes the term
        // "10".
        if (forceLex) {
            // use the unwrapped versions
            upperBound = upperBoundUnwrapped;
            lowerBound = lowerBoundUnwrapped;
        }

        if (!forceLex && isNumeric) {
            assert lowerBoundNum != null;
            assert upperBoundNum != null;

            // Merged field infos span all segments of the reader. A field absent from the index
            // gives null and falls through to the text range.
            FieldInfo fi = FieldInfos.getMergedFieldInfos(reader).fieldInfo(field);
            if (fi != null) {
                String typeAttr = fi.getAttribute(CustomParamQueryParser.RANGETYPE_ATTR_NAME);
                if (typeAttr != null) {
                    if (typeAttr.equals(CustomParamQueryParser.RANGETYPE_VALUE_NUMERIC)) {
                        // DoublePoint ranges are inclusive, so exclusive ends are stepped by one
                        // ulp: {1 TO 5} becomes [nextUp(1.0), nextDown(5.0)].
                        return DoublePoint.newRangeQuery(
                                field,
                                startInclusive ? lowerBoundNum : Math.nextUp(lowerBoundNum),
                                endInclusive ? upperBoundNum : Math.nextDown(upperBoundNum));
                    } else {
                        // only numeric range types are expected here
                        assert (false);
                    }
                }
            }
        }

        // Reached for lexical, non-numeric or unattributed fields; the bounds here are already
        // unwrapped when forceLex is set.
        return super.getRangeQuery(field, lowerBound, upperBound, startInclusive, endInclusive);
    }

    @Override
    protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
        // normalize applies the analyzer's per-term normalization without tokenizing, so the fuzzy
        // term matches how indexed terms were normalized.
        BytesRef termBytes = getAnalyzer().normalize(field, termStr);
        Term term = new Term(field, termBytes);
        String text = term.text();
        // The length is counted in code points rather than UTF-16 units, because a fractional
        // similarity is converted to edits relative to term length.
        int numEdits = FuzzyQuery.floatToEdits(minSimilarity,
                text.codePointCount(0, text.length()));
        return new FuzzyQuery(term, numEdits, options.getFuzzyPrefixLength(),
                options.getFuzzyMaxExpansions(), options.isFuzzyTranspositions());
    }

    public void setSearchOptions(SearchOptions ftsOptions) {
        this.options = ftsOptions;
    }
}
