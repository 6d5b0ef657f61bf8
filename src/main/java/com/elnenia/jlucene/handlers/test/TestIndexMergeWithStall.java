/*
 * Test merge handler that sleeps for sleepMs before running the normal merge, to simulate a slow
 * response. An interrupt only ends the sleep early: the exception is swallowed and the merge still
 * runs.
 */
package com.elnenia.jlucene.handlers.test;

import com.elnenia.jlucene.handlers.IndexMerge;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.logging.Logger;

@Function(name = "test_only_jlucene_index_merge_with_stall", test = true)
public class TestIndexMergeWithStall extends IndexMerge {
    /**
     * 150000 ms is 150 seconds; protected so subclasses can shorten it.
     */
    protected int sleepMs = 150000;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Logger logger = HttpExchangeImpl.getLogger(exchange);
        logger.fine("Sleeping for %d ms to simulate slow response to index merge request".formatted(sleepMs));
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
        }
        super.handle(exchange);
    }

}
