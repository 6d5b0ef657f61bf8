package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;

public class RowdatStats {
    private RowdatCollectionStats collectionStats;
    private RowdatTermStats termStats;

    public RowdatStats(Map<String, CollectionStatistics> cStats, Map<Term, TermStatistics> tStats) {
        this.collectionStats = new RowdatCollectionStats(cStats);
        this.termStats = new RowdatTermStats(tStats);
    }

    public RowdatStats(ReadableByteChannel channel) throws IOException {
        this(new LittleEndianDataInputStream(Channels.newInputStream(channel)));
    }

    public RowdatStats(DataInput in) throws IOException {
        this.collectionStats = new RowdatCollectionStats(in);
        this.termStats = new RowdatTermStats(in);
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
