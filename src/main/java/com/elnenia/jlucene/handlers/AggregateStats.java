/*
 * Serves the jlucene_aggregate_stats function over HTTP. It takes the request's file channel and
 * logger from HttpExchangeImpl, has RowdatStats compute aggregate statistics from that channel,
 * and writes the result to the response body in little-endian byte order.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.elnenia.jlucene.RowdatStats;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

@Function(name = "jlucene_aggregate_stats")
public class AggregateStats implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Logger logger = HttpExchangeImpl.getLogger(exchange);
        FileChannel channel = HttpExchangeImpl.getRequestChannel(exchange);

        RowdatStats rowdatStats = RowdatStats.getStatsForAggregate(channel, logger);
        writeResponse(exchange, rowdatStats);
    }

    private static void writeResponse(HttpExchange exchange, RowdatStats rowdatStats) throws IOException {
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        rowdatStats.write(out);
        // Flushing pushes any bytes still held by the wrapping stream into the response body
        // before handle returns.
        out.flush();
    }
}
