/*
 * Builds two indexes once for the class: the three ROWS rows as segment 1 (index1) and two more
 * rows as segment 2 (index2). Each test sends these index files as aux files to an endpoint and
 * checks the row ids, scores, summed statistics, merge replies or error texts it gets back. The
 * data path is rowdat bytes into jlucene_index, the returned index File into search, stats and
 * merge, and stats replies into jlucene_aggregate_stats or jlucene_search_with_stats.
 */
package com.elnenia.jlucene;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowFileWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;
import org.bson.RawBsonDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.elnenia.jlucene.Service.COLUMNS;
import static com.elnenia.jlucene.Service.TOKEN;
import static com.elnenia.jlucene.Service.rowdat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * jlucene_index, jlucene_search, jlucene_stats, jlucene_aggregate_stats,
 * jlucene_search_with_stats and jlucene_index_merge, through the engine stand-in.
 */
public class IndexSearchTest {
    static Service s;
    static File index1;
    static File index2;

    static byte[] bson(String json) {
        // The document's bytes are copied out of its buffer, from the current position up to the
        // limit.
        ByteBuffer b = RawBsonDocument.parse(json).getByteBuffer().asNIO();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    /**
     * A BSON string value as the engine sends it: int32 length, the bytes, a 0, the type code.
     */
    static byte[] bsonString(String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        // The size is the 4-byte length, the text, the 0 and the type byte; "a cat in a box" is 14
        // bytes, so the length field is 15 and the array is 20 bytes.
        return ByteBuffer.allocate(text.length + 6).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(text.length + 1).put(text).put((byte) 0).put((byte) 2).array();
    }

    /**
     * Each row gives a row id, then the values queried as body, doc and b; row 3 has a two-value
     * body and no b value.
     */
    static final Object[][] ROWS = {
        {1L, "the quick brown fox", "{\"title\": {\"text\": \"jumps high\"}, \"n\": 42}",
            bson("{\"tags\": [{\"t\": \"red fox\"}, {\"t\": \"blue whale\"}]}")},
        {2L, "lazy dog sleeps", "{\"title\": {\"text\": \"over the moon\"}, \"n\": 7}", bsonString("a cat in a box")},
        {3L, new String[] {"brown bear", "red fox"}, "{\"n\": 100}", null},
    };

    @BeforeClass
    public static void start() throws Exception {
        s = Service.start();
        index1 = s.index(COLUMNS + "&si=1", rowdat(ROWS));
        index2 = s.index(COLUMNS + "&si=2", rowdat(
                new Object[] {10L, "a fox in the snow", "{\"n\": 5}", null},
                new Object[] {11L, "cats and dogs", "{\"n\": 500}", null}));
    }

    @AfterClass
    public static void stop() {
        s.close();
    }

    static Service.Result search(String query, File... indexes) throws Exception {
        return s.call("jlucene_search?token=" + TOKEN + "&" + COLUMNS + "&" + query, new byte[0], indexes);
    }

    @Test
    public void indexRowsOfStringJsonAndBson() throws Exception {
        // Row 1 has fox in its body and row 3 has it in its second body value; row 2 has none.
        assertEquals(List.of(1L, 3L), s.hits("q=body:fox", index1));
        assertEquals(List.of(1L), s.hits("q=doc$title.text:jumps", index1));
        // The b$ path reaches into the BSON array, so the t value of any element can match.
        assertEquals(List.of(1L), s.hits("q=b$tags.t:whale", index1));
        // Row 2's b value is a bare string, so it is searched under b itself.
        assertEquals(List.of(2L), s.hits("q=b:box", index1));
        // the position increment gap keeps phrases inside one value of a multi-value column
        assertEquals(List.of(), s.hits("q=body:%22bear%20red%22", index1));
        File noGap = s.index(COLUMNS + "&si=1&pg=0", rowdat(ROWS));
        // With pg=0 there is no gap between "brown bear" and "red fox", so the phrase "bear red"
        // matches across the two values.
        assertEquals(List.of(3L), s.hits("q=body:%22bear%20red%22", noGap));
    }

    @Test
    public void bsonGapBelongsToTheValuesField() throws Exception {
        assertEquals(List.of(1L), s.hits("q=b$tags.t:%22blue%20whale%22", index1));
        // "blue whale" lies inside one element, but "fox blue" spans two elements and the gap
        // keeps them apart.
        assertEquals(List.of(), s.hits("q=b$tags.t:%22fox%20blue%22", index1));
    }

    @Test
    public void indexArrowFile() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (RootAllocator allocator = new RootAllocator();
             BigIntVector id = new BigIntVector("_id", allocator);
             VarCharVector body = new VarCharVector("body", allocator)) {
            id.allocateNew(2);
            body.allocateNew(2);
            id.set(0, 7);
            body.set(0, "an arrow fox".getBytes(StandardCharsets.UTF_8));
            id.set(1, 8);
            body.set(1, "an arrow dog".getBytes(StandardCharsets.UTF_8));
            id.setValueCount(2);
            body.setValueCount(2);
            try (VectorSchemaRoot root = VectorSchemaRoot.of(id, body);
                 ArrowFileWriter writer = new ArrowFileWriter(root, null, Channels.newChannel(bytes))) {
                writer.start();
                writer.writeBatch();
                writer.end();
            }
        }
        // The Arrow batch of two rows is indexed under segment 1, and its _id values become the
        // row ids the hits return.
        File index = s.index("content-type=application/vnd.apache.arrow.file&f=body&ty=s&c=en&si=1", bytes.toByteArray());
        assertEquals(List.of(7L), s.hits("q=body:fox", index));
        assertEquals(List.of(7L, 8L), s.hits("q=body:arrow", index));
    }

    @Test
    public void missingSegmentIdIsRefused() throws Exception {
        // Without si the index request is refused with status 500.
        Service.Result r = s.call("jlucene_index?token=" + TOKEN + "&" + COLUMNS, rowdat(ROWS));
        assertEquals(500, r.status());
        assertEquals("Invalid / Missing Segment ID", r.text());
    }

    @Test
    public void searchQueries() throws Exception {
        assertEquals(List.of(1L), s.hits("q=body:%22quick%20brown%22", index1));
        assertEquals(List.of(3L), s.hits("q=body:fox%20AND%20body:bear", index1));
        assertEquals(List.of(1L, 2L, 3L), s.hits("q=body:fox%20body:dog", index1));
        // doc$n holds 42, 7 and 100, so the range 10 to 200 matches rows 1 and 3.
        assertEquals(List.of(1L, 3L), s.hits("q=doc$n:%5B10%20TO%20200%5D", index1));
        // fix is one edit away from fox, so rows 1 and 3 match.
        assertEquals(List.of(1L, 3L), s.hits("q=body:fix~1", index1));
        // With a prefix length of 3, the whole term "fix" must match exactly, so fox is no longer
        // reached.
        assertEquals(List.of(), s.hits("q=body:fix~1&so=%7B%22fuzzy_prefix_length%22:3%7D", index1));
        // l=1 keeps only one hit.
        assertEquals(List.of(1L), s.hits("q=body:fox%20body:dog&l=1", index1));

        // pl: score order, so the boosted term comes first
        Service.Result r = search("q=body:fox%20body:dog%5E10&pl=2", index1);
        // Reads up to 10 hits of the first query's result list.
        List<SearchResponse.ScoredDoc> scored = SearchResponse.read(r.in(), 10).get(0);
        // Row 2 matches the boosted dog term, so it outscores the fox rows.
        assertEquals(2L, scored.get(0).rowId);
        assertTrue(scored.get(0).score > scored.get(1).score);
    }

    @Test
    public void searchErrors() throws Exception {
        assertEquals("Missing query parameter", search("", index1).text());
        // Both zero aux files and two aux files are refused with the same message.
        assertEquals("Search request must contain one auxiliary file.", search("q=body:fox").text());
        assertEquals("Search request must contain one auxiliary file.", search("q=body:fox", index1, index2).text());
        assertEquals("FTS Query without a field found", search("q=fox", index1).text());
        assertEquals("field 'title' is an invalid FTS field", search("q=title:fox", index1).text());
        // Refusals like these come back as status 500.
        assertEquals(500, search("q=fox", index1).status());
    }

    static RowdatStats stats(String queries) throws Exception {
        // Stats are computed over both indexes in one call.
        Service.Result r = s.call("jlucene_stats?token=" + TOKEN + "&" + COLUMNS + "&" + queries, new byte[0], index1, index2);
        assertEquals(r.text(), 200, r.status());
        return new RowdatStats(r.in());
    }

    @Test
    public void statsSumOverIndexes() throws Exception {
        RowdatStats stats = stats("bq=body:fox&bq=body:%22lazy%20dog%22%20body:nothing");
        CollectionStatistics body = stats.getCollectionStats().get("body");
        // 3 documents in index1 plus 2 in index2 gives 5.
        assertEquals(5, body.maxDoc());
        assertEquals(5, body.docCount());
        // fox occurs in rows 1 and 3 and in row 10, so its document frequency is 3.
        assertEquals(3, stats.getTermStats().get(new Term("body", "fox")).docFreq());
        assertEquals(1, stats.getTermStats().get(new Term("body", "lazy")).docFreq());
        assertTrue(stats.getTermStats().containsKey(new Term("body", "nothing")));
        // A term that appears nowhere is still listed, but with a null value.
        assertNull(stats.getTermStats().get(new Term("body", "nothing")));

        Service.Result r = s.call("jlucene_stats?token=" + TOKEN + "&" + COLUMNS + "&bq=body:fo*", new byte[0], index1);
        assertEquals(500, r.status());
        // A prefix query is not a term or phrase query, so stats refuse it.
        assertEquals("\"body:fo*\" is not a valid TermQuery or PhraseQuery", r.text());
    }

    @Test
    public void aggregateStatsSums() throws Exception {
        Service.Result one = s.call("jlucene_stats?token=" + TOKEN + "&" + COLUMNS + "&bq=body:fox%20body:nothing",
                new byte[0], index1, index2);
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        // The same stats reply is sent twice, so every sum doubles: maxDoc 5 becomes 10 and fox's
        // 3 becomes 6.
        two.write(one.body());
        two.write(one.body());
        Service.Result r = s.call("jlucene_aggregate_stats?token=" + TOKEN, two.toByteArray());
        assertEquals(200, r.status());
        RowdatStats sum = new RowdatStats(r.in());
        assertEquals(10, sum.getCollectionStats().get("body").maxDoc());
        TermStatistics fox = sum.getTermStats().get(new Term("body", "fox"));
        assertEquals(6, fox.docFreq());
        // A term that is null in every input stays null after summing.
        assertNull(sum.getTermStats().get(new Term("body", "nothing")));
    }

    @Test
    public void searchWithStats() throws Exception {
        Service.Result stats = s.call("jlucene_stats?token=" + TOKEN + "&" + COLUMNS + "&bq=body:fox&bq=body:dog",
                new byte[0], index1, index2);
        String query = "jlucene_search_with_stats?token=" + TOKEN + "&" + COLUMNS + "&bq=body:fox&bq=body:dog";
        // Stats gathered over both indexes are applied while searching only index1, with one
        // result list per bq.
        Service.Result r = s.call(query, stats.body(), index1);
        assertEquals(r.text(), 200, r.status());
        List<List<SearchResponse.ScoredDoc>> results = SearchResponse.read(r.in(), 10);
        assertEquals(2, results.size());
        assertEquals(List.of(1L, 3L), r.rowIds().get(0));
        // body:dog matches only row 2, because "dogs" in row 11 is a different term and row 11 is
        // in index2.
        assertEquals(List.of(2L), r.rowIds().get(1));
        // with fewer hits kept per query than the first has, the second is still read in place
        List<List<SearchResponse.ScoredDoc>> capped = SearchResponse.read(r.in(), 1);
        assertEquals(List.of(1L, 2L), List.of(capped.get(0).get(0).rowId, capped.get(1).get(0).rowId));
        assertEquals(1, capped.get(0).size());
        // The same fox search with no stats supplied, whose score differs because the supplied
        // stats also count index2's documents.
        double alone = SearchResponse.read(search("q=body:fox", index1).in(), 10).get(0).get(0).score;
        assertNotEquals(alone, results.get(0).get(0).score, 1e-6);

        // po picks the query that pl applies to
        r = s.call(query + "&pl=1&po=0", stats.body(), index1);
        // pl=1 on query 0 keeps one fox hit, and query 1 has only one hit anyway.
        assertEquals(List.of(List.of(1L), List.of(2L)), r.rowIds());
    }

    static ByteBuffer merge(String options, File... indexes) throws Exception {
        Service.Result r = s.call("jlucene_index_merge?token=" + TOKEN + options, new byte[0], indexes);
        assertEquals(r.text(), 200, r.status());
        // The merge reply's numbers are little-endian.
        return ByteBuffer.wrap(r.body()).order(ByteOrder.LITTLE_ENDIAN);
    }

    static File mergedIndex(ByteBuffer reply) throws Exception {
        // The first 9 bytes are the status byte and the 8-byte count, so the merged index file
        // starts at byte 9.
        return s.file(Arrays.copyOfRange(reply.array(), 9, reply.capacity()));
    }

    @Test
    public void mergeIndexes() throws Exception {
        ByteBuffer reply = merge("", index1, index2);
        assertEquals(0, reply.get(0));
        // 3 rows from index1 plus 2 from index2 gives 5 documents.
        assertEquals(5, reply.getLong(1));
        assertEquals(List.of(1L, 3L, 10L), s.hits("q=body:fox", mergedIndex(reply)));

        reply = merge("&std=1", index1, index2);
        // std=1 leaves only segment 2's two rows, so fox now matches only row 10.
        assertEquals(2, reply.getLong(1));
        assertEquals(List.of(10L), s.hits("q=body:fox", mergedIndex(reply)));
        // Listing both segment ids leaves no documents.
        assertEquals(0, merge("&std=1&std=2", index1, index2).getLong(1));
    }

    @Test
    public void mergeRefusals() throws Exception {
        String merge = "jlucene_index_merge?token=" + TOKEN;
        assertEquals("Request must contain at least one index", s.call(merge, new byte[0]).text());

        byte[] genesis = Files.readAllBytes(index1.toPath());
        // The long at offset 8 follows the 8-byte magic number; writing 1 there marks the copy as
        // a GENESIS index, which is not mergeable.
        ByteBuffer.wrap(genesis).order(ByteOrder.LITTLE_ENDIAN).putLong(8, 1);
        assertEquals("Invalid version for FTS index merge", s.call(merge, new byte[0], index2, s.file(genesis)).text());
        // A rowdat file does not start with the index magic number.
        assertEquals("Not an index file: invalid magic number", s.call(merge, new byte[0], s.file(rowdat(ROWS))).text());
        // std values below 1 are refused.
        assertEquals("Value 0 for parameter std is less than the minimum value of 1",
                s.call(merge + "&std=0", new byte[0], index1).text());
    }
}
