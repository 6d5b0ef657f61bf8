/*
 * Holds per-field CollectionStatistics and moves them to and from a binary stream. The stream
 * holds a long entry count, then for each entry the field name, a marker byte and, when the marker
 * is 0, four longs. write emits entries in the layout the DataInput constructor reads, so the
 * output of one can be fed back into the other. A null statistics value stays in the map as an
 * entry and is written as marker 1 with no longs after it.
 */
package com.elnenia.jlucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.CollectionStatistics;

public class RowdatCollectionStats {
    private Map<String, CollectionStatistics> stats;

    public RowdatCollectionStats(Map<String, CollectionStatistics> stats) {
        this.stats = stats;
    }

    public RowdatCollectionStats(DataInput in) throws IOException {
        long count = in.readLong();
        // A negative count is rejected before the map is built; a count of zero gives an empty
        // map.
        if (count < 0) {
            throw new IOException("Invalid collection stats count: " + count);
        }

        stats = new HashMap<String, CollectionStatistics>();
        for (int i = 0; i < count; ++i) {
            String field = Util.readRowdatStringWithNullIndicator(in);

            // Any nonzero marker is read as a null value, not only 1.
            boolean hasValue = 0 == in.readByte();
            if (hasValue) {
                long maxDoc = in.readLong();
                long docCount = in.readLong();
                long sumDocFreq = in.readLong();
                long sumTotalTermFreq = in.readLong();

                // The longs arrive as maxDoc, docCount, sumDocFreq, sumTotalTermFreq, but the
                // Lucene constructor takes sumTotalTermFreq before sumDocFreq, hence the swapped
                // arguments.
                stats.put(field, new CollectionStatistics(field, maxDoc, docCount, sumTotalTermFreq, sumDocFreq));
            } else {
                stats.put(field, null);
            }
        }
    }

    public Map<String, CollectionStatistics> getStats() {
        return stats;
    }

    public void write(DataOutput out) throws IOException {
        // The count goes first so the reader knows how many records follow; entries come out in
        // the map's iteration order.
        out.writeLong(stats.size());
        for (Map.Entry<String, CollectionStatistics> e : stats.entrySet()) {
            String field = e.getKey();
            CollectionStatistics s = e.getValue();

            Util.writeRowdatStringWithNullIndicator(out, field);
            if (s == null) {
                out.writeByte(1);
            } else {
                out.writeByte(0);
                out.writeLong(s.maxDoc());
                out.writeLong(s.docCount());
                out.writeLong(s.sumDocFreq());
                out.writeLong(s.sumTotalTermFreq());
            }
        }
    }

    /**
     * Null values print as [null], and every entry, the last one included, is followed by a comma
     * and a space; an empty map gives an empty string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, CollectionStatistics> e : stats.entrySet()) {
            String field = e.getKey();
            CollectionStatistics s = e.getValue();

            sb.append("[");
            sb.append(field.toString());
            sb.append("] -> ");

            if (s == null) {
                sb.append("[null]");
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
