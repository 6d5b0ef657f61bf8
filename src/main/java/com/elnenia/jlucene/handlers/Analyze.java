/*
 * Tokenizes the request body with the analyzer from the options field and answers with the tokens
 * as a JSON object. The body is read as UTF-8, limited to the request length, and fed to a Lucene
 * token stream. For each token the handler records the term text, character offsets, absolute
 * position, position length and type, in stream order, under a "tokens" array. Positions are
 * summed from each token's position increment rather than counted, so gaps and stacked tokens come
 * through as the analyzer reports them.
 */
package com.elnenia.jlucene.handlers;

import com.elnenia.jlucene.options.AnalyzeFulltextOptions;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.HttpExchangeImpl;
import com.elnenia.jlucene.options.Option;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionLengthAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.json.JSONArray;
import org.json.JSONObject;

@Function(name = "jlucene_analyze")
public class Analyze implements HttpHandler {
    @Option(aliases = {"a"})
    public AnalyzeFulltextOptions analyzeFulltextOptions = new AnalyzeFulltextOptions();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Analyzer analyzer = this.analyzeFulltextOptions.getAnalyzer();
        // The bounded stream stops reading at the length HttpExchangeImpl reports for the request,
        // so the reader ends there even if more bytes could be read from the body.
        BoundedInputStream bis = new BoundedInputStream(exchange.getRequestBody(), HttpExchangeImpl.getRequestLength(exchange));
        BufferedReader reader = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
        TokenStream tokenStream = analyzer.tokenStream("$", reader);

        // Attributes are registered before reset so the stream writes each token's values into
        // these same objects on every incrementToken call; they are read inside the loop, not
        // stored.
        CharTermAttribute termAttr = tokenStream.addAttribute(CharTermAttribute.class);
        OffsetAttribute offsetAttr = tokenStream.addAttribute(OffsetAttribute.class);
        PositionIncrementAttribute posIncrAttr = tokenStream.addAttribute(PositionIncrementAttribute.class);
        PositionLengthAttribute posLenAttr = tokenStream.addAttribute(PositionLengthAttribute.class);
        TypeAttribute typeAttr = tokenStream.addAttribute(TypeAttribute.class);

        JSONArray tokensArray = new JSONArray();
        // Starting at -1 turns increments into zero-based positions: increments 1, 1, 0, 2 give
        // positions 0, 1, 1, 3, where the 0 stacks a token on the previous one.
        int lastPosition = -1;

        // TokenStream requires reset before the first incrementToken, and end then close after the
        // last; skipping reset makes the stream fail.
        tokenStream.reset();
        while (tokenStream.incrementToken()) {
            lastPosition += posIncrAttr.getPositionIncrement();

            JSONObject token = new JSONObject();
            token.put("token", termAttr.toString());
            token.put("start_offset", offsetAttr.startOffset());
            token.put("end_offset", offsetAttr.endOffset());
            token.put("position", lastPosition);
            token.put("position_length", posLenAttr.getPositionLength());
            token.put("type", typeAttr.type());

            tokensArray.put(token);
        }
        tokenStream.end();
        tokenStream.close();

        JSONObject response = new JSONObject();
        response.put("tokens", tokensArray);

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(exchange.getResponseBody(), StandardCharsets.UTF_8));
        // Written with an indent of 2 and a starting indent of 2, then flushed so the buffered
        // JSON reaches the response body.
        response.write(writer, 2, 2);
        writer.flush();
    }
}
