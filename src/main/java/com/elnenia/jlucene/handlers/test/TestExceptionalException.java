/*
 * Test handler for the index function that, instead of indexing, logs and throws an IOException
 * whose getMessage itself throws an Error. Any caller that logs or formats the exception's message
 * therefore fails with an Error instead of reporting the IOException.
 */
package com.elnenia.jlucene.handlers.test;

import com.elnenia.jlucene.handlers.Index;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.logging.Logger;

@Function(name = "test_only_jlucene_index_with_exceptional_exception", test = true)
public class TestExceptionalException extends Index {
    private static class ExceptionalException extends IOException {
        @Override
        public String getMessage() {
            // Any attempt to read the message, including through toString, escapes as an Error.
            throw new java.lang.Error();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Logger logger = HttpExchangeImpl.getLogger(exchange);
        logger.fine("Throwing an exceptional exception");
        throw new ExceptionalException();
    }

}
