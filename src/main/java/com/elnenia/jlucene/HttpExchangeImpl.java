/*
 * Lets ordinary HttpHandler code serve one framed request by presenting it through the
 * com.sun.net.httpserver HttpExchange API. The constructor wraps the request FileChannel in an
 * InputStream for getRequestBody, and it keeps the response stream the caller passes in. The
 * static accessors cast a plain HttpExchange back to this class to reach the logger, options, raw
 * channel, aux files and declared length, so they only work on exchanges built here.
 * sendResponseHeaders only records the status code; no header or length is written anywhere.
 * setStreams can replace either stream, and close closes whichever two streams are current at that
 * moment.
 */
package com.elnenia.jlucene;

import com.elnenia.jlucene.options.JLuceneOptions;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * One request as the handlers see it: the function string is the URI, the request file is the
 * body, and the response file takes the response. The header is the attribute "s2Request".
 */
public class HttpExchangeImpl extends HttpExchange {
    private final MessageHeader messageHeader;
    private final FileChannel requestChannel;
    private final AuxiliaryFileInfo[] auxiliaryFiles;
    private final Logger logger;
    private final JLuceneOptions options;
    private final Headers requestHeaders = new Headers();
    private final Headers responseHeaders = new Headers();
    private final Map<String, Object> attributes = new HashMap<>();
    private InputStream requestBody;
    private OutputStream responseBody;
    /**
     * Stays -1 until sendResponseHeaders runs, so getResponseCode reports -1 for a handler that
     * never set a status.
     */
    private int responseCode = -1;

    public HttpExchangeImpl(MessageHeader messageHeader, FileChannel requestChannel, AuxiliaryFileInfo[] auxiliaryFiles,
                            OutputStream responseBody, Logger logger, JLuceneOptions options) {
        this.messageHeader = messageHeader;
        this.requestChannel = requestChannel;
        this.auxiliaryFiles = auxiliaryFiles;
        // A channel stream reads from the channel's current position, and closing it also closes
        // the channel, so close() ends the request channel as well.
        this.requestBody = Channels.newInputStream(requestChannel);
        this.responseBody = responseBody;
        this.logger = logger;
        this.options = options;
        attributes.put("s2Request", messageHeader);
    }

    /**
     * Each static accessor casts its argument, so passing any other HttpExchange implementation
     * throws ClassCastException.
     */
    public static Logger getLogger(HttpExchange exchange) {
        return ((HttpExchangeImpl) exchange).logger;
    }

    public static JLuceneOptions getOptions(HttpExchange exchange) {
        return ((HttpExchangeImpl) exchange).options;
    }

    public static FileChannel getRequestChannel(HttpExchange exchange) {
        return ((HttpExchangeImpl) exchange).requestChannel;
    }

    public static AuxiliaryFileInfo[] getAuxiliaryFiles(HttpExchange exchange) {
        return ((HttpExchangeImpl) exchange).auxiliaryFiles;
    }

    /**
     * Comes from the message header, not from the channel's size, so it is the length the request
     * declared.
     */
    public static long getRequestLength(HttpExchange exchange) {
        return ((HttpExchangeImpl) exchange).messageHeader.getLength();
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        // The function name carries the whole target, so a name like "jlucene_search?q=body:fox"
        // parses into path jlucene_search with query q=body:fox; text that is not valid URI syntax
        // makes URI.create throw IllegalArgumentException.
        return URI.create(messageHeader.getFunctionName());
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public HttpContext getHttpContext() {
        // The context, both addresses, the protocol and the principal are all null here, so
        // handlers must not read them.
        return null;
    }

    @Override
    public void close() {
        // Closes the current streams, which may be ones installed by setStreams rather than the
        // originals.
        Util.closeAndIgnore(requestBody);
        Util.closeAndIgnore(responseBody);
    }

    @Override
    public InputStream getRequestBody() {
        return requestBody;
    }

    @Override
    public OutputStream getResponseBody() {
        return responseBody;
    }

    @Override
    public void sendResponseHeaders(int rCode, long responseLength) {
        // The length is ignored because the response stream is written directly, with no framing
        // of its own.
        responseCode = rCode;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return null;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return null;
    }

    @Override
    public String getProtocol() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void setStreams(InputStream i, OutputStream o) {
        // A null argument keeps the existing stream, so one side can be replaced on its own.
        if (i != null) {
            requestBody = i;
        }
        if (o != null) {
            responseBody = o;
        }
    }

    @Override
    public HttpPrincipal getPrincipal() {
        return null;
    }
}
