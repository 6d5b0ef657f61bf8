/*
 * Answers with the JSON from JLucene.getMetrics, encoded as UTF-8, under status 200.
 */
package com.elnenia.jlucene;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers jlucene_metrics with the metrics JSON.
 */
public class MetricsHandler implements HttpHandler {
    JLucene jLucene;

    protected MetricsHandler(JLucene jLucene) {
        this.jLucene = jLucene;
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] json;
        try {
            json = jLucene.getMetrics().getBytes(UTF_8);
        } catch (Exception ex) {
            // Wraps any failure so that it fits handle's IOException signature.
            throw new IOException(ex);
        }
        // The length is the UTF-8 byte count, which is larger than the character count when the
        // text has multibyte characters.
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
    }
}
