package com.elnenia.jlucene.handlers.test;

import com.elnenia.jlucene.handlers.Search;
import com.elnenia.jlucene.Function;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

// If assertions are enabled in Java, this will throw an AssertionError.
// If assertions are not enabled, this will be a no-op.
@Function(name = "test_only_jlucene_search_with_assert", test = true)
public class TestAssertions extends Search {
    /**
     * This overrides Search completely: no search runs and nothing is written to the response in
     * either case.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        assert false : "Assertions are enabled";
    }
}
