/*
 * Answers jlucene_ping, a control function, with the integer 1 written as four little-endian
 * bytes.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.Function;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

@Function(name = "jlucene_ping", control=true)
public class Ping implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        // The stream is neither flushed nor closed here.
        out.writeInt(1);
    }
}
