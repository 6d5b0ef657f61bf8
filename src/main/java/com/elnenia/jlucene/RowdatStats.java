/*
 * Bundles collection and term statistics into one record, with the collection block first and the
 * term block second, both when writing and when reading. A record can be built from in-memory
 * maps, from a DataInput, or from a channel read as little-endian. getStatsForAggregate reads
 * several such records stored back to back in a file and folds them into one record. In that
 * record each field's and each term's counts are the sums over all the records read.
 */
package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.util.BytesRef;

public class RowdatStats {
    private RowdatCollectionStats collectionStats;
    private RowdatTermStats termStats;

    public RowdatStats(Map<String, CollectionStatistics> cStats, Map<Term, TermStatistics> tStats) {
        this.collectionStats = new RowdatCollectionStats(cStats);
        this.termStats = new RowdatTermStats(tStats);
    }

    public RowdatStats(ReadableByteChannel channel) throws IOException {
        // The little-endian wrapper fixes the byte order for every long and marker read from the
        // channel.
        this(new LittleEndianDataInputStream(Channels.newInputStream(channel)));
    }

    public RowdatStats(DataInput in) throws IOException {
        // The collection block must be read before the term block, matching the order used by
        // write.
        this.collectionStats = new RowdatCollectionStats(in);
        this.termStats = new RowdatTermStats(in);
    }

    /**
     * Reads the serialized stats of the request body, back to back to its end, and sums them the
     * way Stats sums over indexes: a field or term that no input has stays null.
     */
    public static RowdatStats getStatsForAggregate(FileChannel channel, Logger logger) throws IOException {
        DataInput in = new LittleEndianDataInputStream(Channels.newInputStream(channel));
        Map<String, CollectionStatistics> cStats = new HashMap<>();
        Map<Term, TermStatistics> tStats = new HashMap<>();
        int count = 0;
        // The loop stops only when the channel's position reaches its size, so each record must be
        // consumed whole; an empty file gives zero records and empty maps.
        while (channel.position() < channel.size()) {
            RowdatStats stats = new RowdatStats(in);
            for (Map.Entry<String, CollectionStatistics> e : stats.getCollectionStats().entrySet()) {
                CollectionStatistics a = cStats.get(e.getKey());
                CollectionStatistics b = e.getValue();
                // If only one side is non-null it is taken as is; otherwise each count is summed.
                // For example, maxDoc 10 and 5 with docCount 8 and 5 give maxDoc 15 and docCount
                // 13.
                cStats.put(e.getKey(), a == null ? b : b == null ? a : new CollectionStatistics(e.getKey(),
                        a.maxDoc() + b.maxDoc(), a.docCount() + b.docCount(),
                        a.sumTotalTermFreq() + b.sumTotalTermFreq(), a.sumDocFreq() + b.sumDocFreq()));
            }
            for (Map.Entry<Term, TermStatistics> e : stats.getTermStats().entrySet()) {
                TermStatistics a = tStats.get(e.getKey());
                TermStatistics b = e.getValue();
                // Terms merge on field and text together, and the summed statistic's term bytes
                // are rebuilt from the key's text.
                tStats.put(e.getKey(), a == null ? b : b == null ? a : new TermStatistics(new BytesRef(e.getKey().text()),
                        a.docFreq() + b.docFreq(), a.totalTermFreq() + b.totalTermFreq()));
            }
            count++;
        }
        // The level check skips building the message when FINE logging is off.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Aggregated " + count + " stats");
        }
        return new RowdatStats(cStats, tStats);
    }

    public Map<String, CollectionStatistics> getCollectionStats() {
        return collectionStats.getStats();
    }

    public Map<Term, TermStatistics> getTermStats() {
        return termStats.getStats();
    }

    public void write(DataOutput out) throws IOException {
        collectionStats.write(out);
        termStats.write(out);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Collection Stats:\n");
        sb.append(collectionStats.toString());
        sb.append("\n");
        sb.append("Term Stats:\n");
        sb.append(termStats.toString());
        return sb.toString();
    }
}
