/*
 * Answers every jlucene_analyzer_verify request with a single boolean true in the response body,
 * without reading anything from the request.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.Function;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

@Function(name = "jlucene_analyzer_verify")
public class AnalyzerVerify implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        writeResponse(exchange);
    }

    private static void writeResponse(HttpExchange exchange) throws IOException {
        LittleEndianDataOutputStream out =
            new LittleEndianDataOutputStream(exchange.getResponseBody());
        // writeBoolean emits one byte, so the whole reply is that byte and byte order plays no
        // part.
        out.writeBoolean(true);
        out.flush();
        // Closing the wrapper also closes the exchange's response body, which ends the reply.
        out.close();
    }
}
