/*
 * Reads the testParam query parameter and a little-endian long from the body, then writes the
 * parameter back, followed by the same long.
 */
package com.elnenia.jlucene.handlers.test;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

@Function(name = "testEcho", test = true)
public class TestEcho implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String param = Util.getParam(exchange.getRequestURI(), "testParam");
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(exchange.getRequestBody());
        long longValue = in.readLong();
        // A response length of 0 tells HttpExchange that the body has no fixed length and will be
        // sent chunked.
        exchange.sendResponseHeaders(200, 0);
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        Util.writeRowdatStringWithNullIndicator(out, param);
        out.writeLong(longValue);
    }
}
