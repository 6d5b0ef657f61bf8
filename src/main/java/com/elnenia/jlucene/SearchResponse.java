/*
 * Writes search hits as a binary result set, and reads such a set back as lists of row id and
 * score pairs. The layout is a marker byte and a list count, then for each list a marker and a hit
 * count. Each hit is a marker and a long row id, followed by a marker and a double score. A marker
 * of 1 means null and 0 means present. write emits only 0 markers, while read accepts nulls at
 * each level and caps how many hits per list it keeps.
 */
package com.elnenia.jlucene;

import com.elnenia.jlucene.options.JLuceneOptions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopFieldDocs;

public class SearchResponse {
    private TopFieldDocs[] results;
    private boolean initializedAsArrayOfResults;

    static class ScoredDoc {
        long rowId;
        double score;

        public ScoredDoc(long rowId, double score) {
            this.rowId = rowId;
            this.score = score;
        }

        public String toString() {
            return rowId + " -> " + score;
        }
    }

    static class Scores extends ArrayList<List<ScoredDoc>> {
        public Scores(long size) {
            super((int)size);
        }
    }

    public SearchResponse(TopFieldDocs result) {
        this(new TopFieldDocs[] {result});
        // This is set after the delegating call, which sets it to true, so a single result uses
        // the context looked up without an ordinal.
        initializedAsArrayOfResults = false;
    }

    public SearchResponse(TopFieldDocs[] results) {
        this.results = results;
        initializedAsArrayOfResults = true;
    }

    public static Scores read(DataInput in, long maxResultsPerTerm) throws IOException {
        boolean isNull = in.readByte() == 1;

        if (isNull) {
            // A null set gives null rather than an empty list.
            return null;
        }

        long numResults = in.readLong();
        if (numResults < 0) {
            throw new IOException("Invalid number of results: " + numResults);
        }

        Scores res = new Scores(0);
        for (long i = 0; i < numResults; ++i) {
            List<ScoredDoc> cur = null;
            isNull = in.readByte() == 1;

            if (!isNull) {
                long n = in.readLong();
                // Every entry is read, so the next term starts in place; only the first are kept.
                long kept = Math.min(n, maxResultsPerTerm);
                if (n < 0) {
                    throw new IOException("Invalid number of scored docs: " + n);
                }
                cur = new ArrayList<ScoredDoc>();

                for (long j = 0; j < n; ++j) {
                    Long fieldOrd = null;
                    Double score = null;

                    isNull = in.readByte() == 1;
                    if (!isNull) {
                        fieldOrd = in.readLong();
                    }

                    isNull = in.readByte() == 1;
                    if (!isNull) {
                        score = in.readDouble();
                    }

                    if (j < kept) {
                        cur.add(new ScoredDoc(fieldOrd, score));
                    }
                }
            }

            // A null list is added as a null entry, so position i in the result still matches the
            // i-th list in the stream.
            res.add(cur);
        }

        return res;
    }

    public void write(DataOutput out, JLuceneOptions params) throws IOException {
        out.writeByte(0);
        out.writeLong(results.length);

        int queryOrdinal = 0;
        for (TopFieldDocs docs : results) {
            out.writeByte(0);
            out.writeLong(docs.scoreDocs.length);
            // The array form looks up each context by position; for example, the third result set
            // uses getSearchContext(2).
            SearchContext context = initializedAsArrayOfResults ? params.getSearchContext(queryOrdinal) : params.getSearchContext();

            for (ScoreDoc hit : docs.scoreDocs) {
                // Hits from a field-sorted search are FieldDocs, which carry the sort values in
                // fields.
                FieldDoc fd = (FieldDoc) hit;
                // The _id position depends on the sort: it is 0 under docid order and 1 under
                // score order, where field 0 holds the score.
                Long rowId = (Long) fd.fields[context.getIdNameSortOrdinal()];
                out.writeByte(0);
                out.writeLong(rowId);
                out.writeByte(0);
                out.writeDouble(fd.score);
            }
            queryOrdinal += 1;
        }
    }
}
