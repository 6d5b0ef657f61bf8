/*
 * Starts one Service for the class and sends a fixed text through jlucene_analyze under different
 * analyzer JSON, checking token lists, token attributes and error texts. It also checks that
 * jlucene_analyzer_verify returns a single byte. Finally it indexes one row with an analyzer given
 * in fio and searches it with the same fio, to show that indexing and search apply the same
 * analyzer.
 */
package com.elnenia.jlucene;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.elnenia.jlucene.Service.COLUMNS;
import static com.elnenia.jlucene.Service.TOKEN;
import static com.elnenia.jlucene.Service.rowdat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * jlucene_analyze, jlucene_analyzer_verify, and the analyzer that fio gives jlucene_index and
 * jlucene_search.
 */
public class AnalyzerTest {
    static Service s;
    /**
     * The markup makes analyzers differ: standard splits "<b>" into a token b, whitespace keeps
     * "<b>Brown</b>" whole, and html_strip removes it.
     */
    static final byte[] TEXT = "The Quick <b>Brown</b> Foxes".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void start() throws Exception {
        s = Service.start();
    }

    @AfterClass
    public static void stop() {
        s.close();
    }

    static String encode(String json) {
        return URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    static Service.Result analyze(String analyzer) throws Exception {
        // A null analyzer sends no a parameter, so the request uses the service's default;
        // otherwise the JSON is URL-encoded into a.
        String options = analyzer == null ? "" : "&a=" + encode("{\"analyzer\": " + analyzer + "}");
        return s.call("jlucene_analyze?token=" + TOKEN + options, TEXT);
    }

    static List<String> tokens(String analyzer) throws Exception {
        Service.Result r = analyze(analyzer);
        assertEquals(r.text(), 200, r.status());
        List<String> tokens = new ArrayList<>();
        for (Object token : new JSONObject(r.text()).getJSONArray("tokens")) {
            tokens.add(((JSONObject) token).getString("token"));
        }
        return tokens;
    }

    @Test
    public void analyze() throws Exception {
        assertEquals(List.of("the", "quick", "b", "brown", "b", "foxes"), tokens(null));
        assertEquals(List.of("The", "Quick", "<b>Brown</b>", "Foxes"), tokens("\"whitespace\""));
        // French stemming trims the plural, so "foxes" becomes "foxe" while the other tokens match
        // the default list.
        assertEquals(List.of("the", "quick", "b", "brown", "b", "foxe"), tokens("\"french\""));
        // Only a non-empty token list is checked for these analyzers.
        for (String builtIn : List.of("cjk", "german", "spanish", "korean")) {
            assertFalse(builtIn, tokens("\"" + builtIn + "\"").isEmpty());
        }
        assertEquals(List.of("the", "quick", "brown", "foxes"), tokens(
                "{\"custom\": {\"tokenizer\": \"whitespace\", \"token_filters\": [\"lowercase\"], \"char_filters\": [\"html_strip\"]}}"));
        // The tokenizer produces 3-character grams over the raw text, so "The Quick" starts with
        // "The", "he ", "e Q" and " Qu".
        assertEquals(List.of("The", "he ", "e Q", " Qu"), tokens(
                "{\"custom\": {\"tokenizer\": {\"n_gram\": {\"minGramSize\": 3, \"maxGramSize\": 3}}}}").subList(0, 4));

        // Index 3 is the fourth default token: the, quick, b, brown.
        JSONObject first = new JSONObject(analyze(null).text()).getJSONArray("tokens").getJSONObject(3);
        assertEquals("brown", first.getString("token"));
        // In "The Quick <b>Brown", "Brown" starts at character 13 and ends before 18; position 3
        // is its zero-based token index.
        assertArrayEquals(new int[] {13, 18, 3, 1}, new int[] {first.getInt("start_offset"), first.getInt("end_offset"),
                first.getInt("position"), first.getInt("position_length")});
        assertEquals("<ALPHANUM>", first.getString("type"));
    }

    @Test
    public void analyzeErrors() throws Exception {
        assertEquals("Invalid 'nope' analyzer found", analyze("{\"nope\": {}}").text());
        assertEquals("Tokenizer is required for custom analyzer", analyze("{\"custom\": {}}").text());
        assertEquals("Invalid 'tokenizer' configuration: ['foo']", analyze("{\"custom\": {\"tokenizer\": \"foo\"}}").text());
        assertEquals("Invalid 'tokenizer' configuration: ['{\"standard\":{\"luceneMatchVersion\":\"8.0\"}}']",
                analyze("{\"custom\": {\"tokenizer\": {\"standard\": {\"luceneMatchVersion\": \"8.0\"}}}}").text());
        // This failure comes back as the exception's string form, with the class name in front of
        // the message.
        assertEquals("java.io.IOException: 'korean' analyzer does not support custom stop words",
                analyze("{\"korean\": {\"stopset\": [\"a\"]}}").text());
        // The analyzer JSON is cut off after "{\"analyzer\":", which is 12 characters long, so the
        // parser reports a missing value at index 12, character 13.
        Service.Result r = s.call("jlucene_analyze?token=" + TOKEN + "&a=" + encode("{\"analyzer\":"), TEXT);
        assertEquals(500, r.status());
        assertEquals("Error parsing analyzer from 'Missing value at 12 [character 13 line 1]'", r.text());
    }

    @Test
    public void analyzerVerify() throws Exception {
        // An empty body is enough; success is the single byte 1.
        Service.Result r = s.call("jlucene_analyzer_verify?token=" + TOKEN, new byte[0]);
        assertEquals(200, r.status());
        assertArrayEquals(new byte[] {1}, r.body());
    }

    static List<Long> indexAndSearch(String analyzer, String query) throws Exception {
        String fio = "fio=" + encode("{\"analyzer\": " + analyzer + "}");
        // si=1 gives the segment id that indexing requires; the row has id 1 and body "The Quick
        // Brown Fox".
        File index = s.index(COLUMNS + "&" + fio + "&si=1", rowdat(new Object[] {1L, "The Quick Brown Fox", null, null}));
        return s.hits(fio + "&q=" + encode(query), index);
    }

    @Test
    public void indexAndSearchWithAnalyzer() throws Exception {
        // With fox as a stop word the German analyzer drops it at index time, so body:fox finds
        // nothing while brown still matches.
        String german = "{\"german\": {\"stopset\": [\"fox\"]}}";
        assertEquals(List.of(1L), indexAndSearch(german, "body:brown"));
        assertEquals(List.of(), indexAndSearch(german, "body:fox"));
        // The whitespace tokenizer with no lowercase filter keeps case, so "Fox" matches and "fox"
        // does not.
        String custom = "{\"custom\": {\"tokenizer\": \"whitespace\"}}";
        assertEquals(List.of(1L), indexAndSearch(custom, "body:Fox"));
        assertEquals(List.of(), indexAndSearch(custom, "body:fox"));
    }
}
