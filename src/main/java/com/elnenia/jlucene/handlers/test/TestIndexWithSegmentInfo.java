/*
 * Test index handler whose getSegmentInfo only logs, at info level, when the in-memory directory
 * holds any file larger than 2GB.
 */
package com.elnenia.jlucene.handlers.test;

import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.handlers.Index;
import com.elnenia.jlucene.Function;

import java.util.logging.Logger;

@Function(name = "test_only_jlucene_index_with_segment_info", test = true)
public class TestIndexWithSegmentInfo extends Index {
    @Override
    public void getSegmentInfo(InMemoryDirectory dir, Logger logger) {
        if (dir.hasFilesExceeding2GB())
            logger.info("Files in index exceed 2GB.");
    }
}
