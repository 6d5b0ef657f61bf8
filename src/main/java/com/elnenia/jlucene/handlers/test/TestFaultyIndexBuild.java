/*
 * Test variant of the index handler whose writer throws IllegalStateException from every
 * forceMerge call. It works by overriding the getIndexWriter hook, so the rest of the inherited
 * index handling runs unchanged up to the point where a forced merge is requested.
 */
package com.elnenia.jlucene.handlers.test;

import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.handlers.Index;
import com.elnenia.jlucene.Function;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;

@Function(name = "test_only_jlucene_index_build_with_fault", test = true)
public class TestFaultyIndexBuild extends Index {

    /**
     * Inner class because it is constructed only from getIndexWriter; everything except forceMerge
     * behaves as a normal IndexWriter.
     */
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
