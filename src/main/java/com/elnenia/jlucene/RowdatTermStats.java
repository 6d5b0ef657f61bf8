/*
 * Holds per-term statistics keyed by field and text, and serializes them. The stream holds a long
 * entry count, then for each entry the field string, the text string, a marker byte and, when the
 * marker is 0, docFreq followed by totalTermFreq. The DataInput constructor consumes exactly what
 * write emits, so the two must change together. A null statistic stays in the map as an entry and
 * is written as marker 1 with no longs after it.
 */
package com.elnenia.jlucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.util.BytesRef;

public class RowdatTermStats {
    private Map<Term, TermStatistics> stats;

    public RowdatTermStats(Map<Term, TermStatistics> stats) {
        this.stats = stats;
    }

    public RowdatTermStats(DataInput in) throws IOException {
        long count = in.readLong();
        // A negative count is rejected before reading entries; a count of zero gives an empty map.
        if (count < 0) {
            throw new IOException("Invalid term stats count: " + count);
        }

        stats = new HashMap<Term, TermStatistics>();
        for (int i = 0; i < count; ++i) {
            String field = Util.readRowdatStringWithNullIndicator(in);
            String text = Util.readRowdatStringWithNullIndicator(in);
            // The key carries the field, while the statistic built below carries only the text
            // bytes.
            Term fieldAndText = new Term(field, text);

            // Any nonzero marker means the statistic is null.
            boolean hasValue = 0 == in.readByte();
            if (hasValue) {
                long docFreq = in.readLong();
                long totalTermFreq = in.readLong();

                stats.put(fieldAndText, new TermStatistics(new BytesRef(text), docFreq, totalTermFreq));
            } else {
                stats.put(fieldAndText, null);
            }
        }
    }

    public Map<Term, TermStatistics> getStats() {
        return stats;
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(stats.size());
        for (Map.Entry<Term, TermStatistics> e : stats.entrySet()) {
            Term fieldAndText = e.getKey();
            TermStatistics s = e.getValue();

            // Field and text are written separately so that the reader can rebuild the same Term
            // key.
            Util.writeRowdatStringWithNullIndicator(out, fieldAndText.field());
            Util.writeRowdatStringWithNullIndicator(out, fieldAndText.text());

            if (s == null) {
                out.writeByte(1);
            } else {
                out.writeByte(0);
                out.writeLong(s.docFreq());
                out.writeLong(s.totalTermFreq());
            }
        }
    }

    /**
     * Null values print as (null), and every entry, the last one included, ends with a comma and a
     * space.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<Term, TermStatistics> e : stats.entrySet()) {
            Term fieldAndText = e.getKey();
            TermStatistics s = e.getValue();

            sb.append("[");
            sb.append(fieldAndText.toString());
            sb.append("] -> ");

            if (s == null) {
                sb.append("(null)");
            } else {
                sb.append("{");
                sb.append(s.toString());
                sb.append("}");
            }

            sb.append(", ");
        }
        return sb.toString();
    }
}
