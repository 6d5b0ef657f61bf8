/*
 * Checks the functions that the service registers only with -t. A single in-JVM service is shared
 * by all tests, started once before the class and closed once after it, while separate processes
 * cover runs where the flag or the assertion setting must differ. The tests cover echo, building
 * and searching a small index, failures that must reach the caller without stopping the service,
 * indexes with segment info, and stalled calls that must not block other requests.
 */
package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.elnenia.jlucene.Service.COLUMNS;
import static com.elnenia.jlucene.Service.TOKEN;
import static com.elnenia.jlucene.Service.rowdat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The test-mode functions that -t registers, each answering as its class says.
 */
public class TestModeTest {
    /**
     * The service shared by every test of the class; no test may shut it down, since the others
     * still need it.
     */
    static Service s;

    @BeforeClass
    public static void start() throws Exception {
        s = Service.start();
    }

    @AfterClass
    public static void stop() {
        s.close();
    }

    /**
     * Adds the token with ? or & depending on whether the function already has a query, so
     * "testEcho?testParam=hello" becomes "testEcho?testParam=hello&token=T" and "testEcho" becomes
     * "testEcho?token=T".
     */
    static Service.Result call(String function, byte[] request, File... aux) throws Exception {
        return s.call(function + (function.contains("?") ? "&" : "?") + "token=" + TOKEN, request, aux);
    }

    /**
     * Two rows, ids 1 and 2, with text only in the first of the three columns that COLUMNS names,
     * so body:fox finds row 1 and body:dog finds row 2.
     */
    static byte[] rows() throws Exception {
        return rowdat(new Object[] {1L, "the quick brown fox", null, null}, new Object[] {2L, "lazy dog", null, null});
    }

    /**
     * Started without -t, so the test-only functions are unknown routes even with a valid token.
     */
    @Test
    public void onlyWithTestFlag() throws Exception {
        try (Service p = Service.startProcess(true)) {
            assertEquals("Invalid route testEcho", p.call("testEcho?token=" + TOKEN, new byte[8]).text());
            assertEquals("Invalid route test_only_jlucene_search_with_flags",
                    p.call("test_only_jlucene_search_with_flags?token=" + TOKEN, new byte[0]).text());
        }
    }

    @Test
    public void echo() throws Exception {
        byte[] request = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(42).array();
        // The echo answers testParam as a rowdat string with a null indicator, followed by the
        // long from the request; without testParam the string reads as null.
        DataInput in = call("testEcho?testParam=hello", request).in();
        assertEquals("hello", Util.readRowdatStringWithNullIndicator(in));
        assertEquals(42, in.readLong());
        in = call("testEcho", request).in();
        assertNull(Util.readRowdatStringWithNullIndicator(in));
        assertEquals(42, in.readLong());
    }

    @Test
    public void createIndexAndSearch() throws Exception {
        // The testCreateIndex input is an int column count, the column names, a long row count of
        // 3, then the values row by row, each name followed by its color.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(bytes);
        out.writeInt(2);
        Util.writeRowdatStringWithNullIndicator(out, "name");
        Util.writeRowdatStringWithNullIndicator(out, "color");
        out.writeLong(3);
        for (String value : List.of("apple", "red", "banana", "yellow", "avocado", "green")) {
            Util.writeRowdatStringWithNullIndicator(out, value);
        }
        Service.Result index = call("testCreateIndex", bytes.toByteArray());
        assertEquals(200, index.status());

        // q takes column=regex: name=a.* matches apple and avocado, and the answer is a long count
        // followed by the values. Only yellow matches y.*, so the count is 1.
        DataInput in = call("testSearch?q=name=a.*", index.body()).in();
        assertEquals(2, in.readLong());
        assertEquals("apple", Util.readRowdatStringWithNullIndicator(in));
        assertEquals("avocado", Util.readRowdatStringWithNullIndicator(in));
        assertEquals(1, call("testSearch?q=color=y.*&top=1", index.body()).in().readLong());
        // A missing q and a q without = each get their own message in the body.
        assertEquals("query parameter is required", call("testSearch", index.body()).text());
        assertEquals("query parameter is invalid", call("testSearch?q=name", index.body()).text());
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        // The assertion inside this function fires in the shared service, so the test JVM has to
        // run with assertions on; the process started with -da instead answers status -1 with an
        // empty body.
        Service.Result r = call("test_only_jlucene_search_with_assert", new byte[0]);
        assertEquals(500, r.status());
        assertEquals("Assertions are enabled", r.text());
        try (Service p = Service.startProcess(false, "-t")) {
            r = p.call("test_only_jlucene_search_with_assert?token=" + TOKEN, new byte[0]);
            assertEquals(-1, r.status());
            assertEquals(0, r.body().length);
        }

        // The flags function fails because the FILE_ID_INCLUDED flag is not set in its request.
        assertEquals("MCS flag FILE_ID_INCLUDED is not set", call("test_only_jlucene_search_with_flags", new byte[0]).text());
        // A NullPointerException in search and an exception in indexing each give 500 with an
        // empty body, and a ping afterwards shows the service still answers.
        for (String function : List.of("test_only_jlucene_search_with_nullpointer_exception",
                "test_only_jlucene_index_with_exceptional_exception")) {
            r = call(function, new byte[0]);
            assertEquals(function, 500, r.status());
            assertEquals(function, 0, r.body().length);
            assertEquals(200, call("jlucene_ping", new byte[0]).status());
        }

        // The build fault fails while merging; a correct index is then built so that the merge
        // fault has an index file to merge.
        assertEquals("Error merging indexes: Simulated merge failure",
                call("test_only_jlucene_index_build_with_fault?" + COLUMNS + "&si=1", rows()).text());
        File index = s.index(COLUMNS + "&si=1", rows());
        assertEquals("Error merging indexes: Simulated merge failure",
                call("test_only_jlucene_index_merge_with_fault", new byte[0], index).text());
    }

    @Test
    public void indexWithSegmentInfo() throws Exception {
        // An index built with segment info is still searchable: body:fox finds row 1.
        Service.Result r = call("test_only_jlucene_index_with_segment_info?" + COLUMNS + "&si=1", rows());
        assertEquals(200, r.status());
        assertEquals(List.of(1L), s.hits("q=body:fox", s.file(r.body())));
    }

    @Test
    public void stallsWhileOthersAreServed() throws Exception {
        // Three stalled calls run on the common pool while a ping must still be answered within
        // about 2 seconds. The search finishes only after at least 150 seconds, yet it still finds
        // row 1; the built index finds row 2, and the merge body holds 2 in the long read at byte
        // offset 1.
        File index = s.index(COLUMNS + "&si=1", rows());
        byte[] rows = rows();
        long start = System.currentTimeMillis();
        CompletableFuture<Service.Result> search = CompletableFuture.supplyAsync(() -> stalled(
                "test_only_jlucene_search_with_stall?" + COLUMNS + "&q=body:fox", new byte[0], index));
        CompletableFuture<Service.Result> build = CompletableFuture.supplyAsync(() -> stalled(
                "test_only_jlucene_index_with_stall?" + COLUMNS + "&si=2", rows));
        CompletableFuture<Service.Result> merge = CompletableFuture.supplyAsync(() -> stalled(
                "test_only_jlucene_index_merge_with_stall", new byte[0], index));
        Thread.sleep(2000);
        assertEquals(200, call("jlucene_ping", new byte[0]).status());
        assertTrue(System.currentTimeMillis() - start < 30000);

        Service.Result r = search.get();
        assertTrue(System.currentTimeMillis() - start >= 150000);
        assertEquals(List.of(List.of(1L)), r.rowIds());
        assertEquals(List.of(2L), s.hits("q=body:dog", s.file(build.get().body())));
        assertEquals(2, ByteBuffer.wrap(merge.get().body()).order(ByteOrder.LITTLE_ENDIAN).getLong(1));
    }

    /**
     * Wraps the checked exceptions of call so that it can serve as the Supplier passed to
     * supplyAsync.
     */
    static Service.Result stalled(String function, byte[] request, File... aux) {
        try {
            return call(function, request, aux);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
