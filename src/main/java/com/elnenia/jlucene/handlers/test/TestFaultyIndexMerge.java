/*
 * Test variant of the merge handler whose writer throws IllegalStateException at forceMerge, which
 * merge calls after adding the indexes and applying deletions. handle turns it into an IOException
 * reading "Error merging indexes: Simulated merge failure", and no response bytes are written
 * because the failure comes before any output.
 */
package com.elnenia.jlucene.handlers.test;

import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.handlers.IndexMerge;
import com.elnenia.jlucene.Function;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;

@Function(name = "test_only_jlucene_index_merge_with_fault", test = true)
public class TestFaultyIndexMerge extends IndexMerge {

    class FaultyIndexWriter extends IndexWriter {
        public FaultyIndexWriter(InMemoryDirectory dir, IndexWriterConfig conf) throws IOException {
            super(dir, conf);
        }

        @Override
        public void forceMerge(int maxNumSegments, boolean doWait) throws IOException {
            throw new IllegalStateException("Simulated merge failure");
        }
    }

    @Override
    public IndexWriter getIndexWriter(InMemoryDirectory dir, IndexWriterConfig conf) throws IOException {
        return new FaultyIndexWriter(dir, conf);
    }
}
