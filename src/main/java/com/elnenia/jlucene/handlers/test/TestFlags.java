/*
 * Test handler that checks request flags instead of searching. It reads the "s2Request" exchange
 * attribute, which must also be a JLuceneRequest or the cast fails, and asserts one S2Request flag
 * and two JLucene flags in turn. The first missing flag ends the call with an assertion error
 * naming it, and when all are set the last assertion still fails, so the error message always
 * tells which case occurred.
 */
package com.elnenia.jlucene.handlers.test;

import com.elnenia.jlucene.JLuceneRequest;
import com.elnenia.jlucene.handlers.Search;
import com.elnenia.jlucene.Function;
import com.elnenia.jlucene.S2Request;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.junit.Assert;

@Function(name = "test_only_jlucene_search_with_flags", test = true)
public class TestFlags extends Search {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // If the attribute is absent the casts pass with null and the first isFlagSet call throws
        // NullPointerException.
        S2Request s2req = (S2Request) exchange.getAttribute("s2Request");
        JLuceneRequest jLuceneRequest = (JLuceneRequest) s2req;

        Assert.assertTrue("MCS flag FILE_ID_INCLUDED is not set", s2req.isFlagSet(S2Request.Flags.FILE_ID_INCLUDED));

        Assert.assertTrue("JLucene flag CACHE_INDEX is not set", jLuceneRequest.isFlagSet(JLuceneRequest.JLuceneFlags.CACHE_INDEX));

        Assert.assertTrue("JLucene flag CACHE_STATS is not set", jLuceneRequest.isFlagSet(JLuceneRequest.JLuceneFlags.CACHE_STATS));

        // Reached only when every flag above is set; always fails
        Assert.assertTrue("All flags are set", false);
    }
}
