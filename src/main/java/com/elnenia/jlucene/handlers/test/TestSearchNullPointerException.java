/*
 * Test search handler that logs and then throws NullPointerException without searching, giving an
 * unchecked failure that escapes handle, unlike the IOException it declares.
 */
package com.elnenia.jlucene.handlers.test;

import com.elnenia.jlucene.handlers.Search;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.logging.Logger;

@Function(name = "test_only_jlucene_search_with_nullpointer_exception", test = true)
public class TestSearchNullPointerException extends Search {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Logger logger = HttpExchangeImpl.getLogger(exchange);
        logger.fine("Throwing a null pointer exception");
        throw new NullPointerException();
    }
}
