/*
 * Test search handler that sleeps for sleepMs before running the normal search, simulating a slow
 * response. An interrupt only cuts the sleep short: the exception is swallowed and the search
 * still runs.
 */
package com.elnenia.jlucene.handlers.test;

import com.elnenia.jlucene.handlers.Search;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.logging.Logger;

@Function(name = "test_only_jlucene_search_with_stall", test = true)
public class TestSearchWithStall extends Search {
    /**
     * 150000 ms is 150 seconds; protected so subclasses can shorten it.
     */
    protected int sleepMs = 150000;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Logger logger = HttpExchangeImpl.getLogger(exchange);
        logger.fine("Sleeping for %d ms to simulate slow response to search request".formatted(sleepMs));
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
        }
        super.handle(exchange);
    }

}
