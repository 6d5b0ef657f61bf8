/*
 * Handles a shutdown request over HTTP: it stops JLucene first, then replies 200 with the
 * little-endian int 1 as the body.
 */
package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class ShutdownHandler implements HttpHandler {
    JLucene jLucene;

    protected ShutdownHandler(JLucene jLucene) {
        this.jLucene = jLucene;
    }

    public void handle(HttpExchange exchange) throws IOException {
        jLucene.shutdown();
        // A length of 0 means the body length is not declared up front, so the body is sent
        // chunked.
        exchange.sendResponseHeaders(200, 0);
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        out.writeInt(1);
        out.flush();
    }
}
