/*
 * Parses raw BM25 query strings with the classic QueryParser, then checks each result in two
 * steps. QueryFieldValidator requires every field to belong to a known column, and collectBM25Info
 * allows only term, phrase, boolean and boost queries, gathering their fields and terms into the
 * optional sets. Any failure becomes an IOException that ends the whole batch. A query for
 * deleting documents by segment id is built here as well.
 */
package com.elnenia.jlucene.parsers;

import com.elnenia.jlucene.ColumnInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ParserUtil {
    /**
     * Terms written without a field get this name, and QueryFieldValidator rejects it, so every
     * BM25 term must name its field.
     */
    public static final String DEFAULT_FIELD = "$";

    private static final String INVALID_BM25_QUERY = "\"%s\" is not a valid TermQuery or PhraseQuery";

    public static List<Query> parseBM25Queries(Analyzer analyzer, List<ColumnInfo> columnInfoList, List<String> rawQueries) throws IOException {
        // Passing null sets makes collectBM25Info skip recording, leaving only parsing and
        // validation.
        return parseBM25Queries(analyzer, columnInfoList, rawQueries, null, null);
    }

    public static List<Query> parseBM25Queries(Analyzer analyzer, List<ColumnInfo> columnInfoList,
                                               List<String> rawQueries, Set<String> parsedFields, Set<Term> parsedTerms) throws IOException {
        List<Query> queries = new ArrayList<>(rawQueries.size());
        QueryParser queryParser = new QueryParser(DEFAULT_FIELD, analyzer);
        for (String rawQuery : rawQueries) {
            try {
                // Output queries keep input order. A failure on any query throws, and earlier
                // queries may already have added entries to the sets.
                Query query = queryParser.parse(rawQuery);
                // Validation runs before collection, so a query with an unknown field adds nothing
                // to the sets.
                validateFields(query, columnInfoList);
                collectBM25Info(query, columnInfoList, parsedFields, parsedTerms);
                queries.add(query);
            } catch (ParseException e) {
                throw new IOException(e);
            }
        }
        assert queries.size() == rawQueries.size();
        return queries;
    }

    /**
     * Any query type other than these four, such as wildcard, fuzzy or range, throws IOException.
     */
    public static void collectBM25Info(Query query, List<ColumnInfo> columnInfoList, Set<String> parsedFields, Set<Term> parsedTerms) throws IOException {
        if (query instanceof TermQuery) {
            TermQuery termQuery = (TermQuery) query;
            Term parsedTerm = termQuery.getTerm();
            if (parsedFields != null) {
                parsedFields.add(parsedTerm.field());
            }
            if (parsedTerms != null) {
                parsedTerms.add(parsedTerm);
            }
        } else if (query instanceof PhraseQuery) {
            PhraseQuery phraseQuery = (PhraseQuery) query;
            Term[] phraseTerms = phraseQuery.getTerms();
            // A phrase with no terms has no field to record and is rejected.
            if (phraseTerms.length == 0) {
                throw new IOException(INVALID_BM25_QUERY.formatted(query.toString()));
            }
            if (parsedFields != null) {
                // All terms in a PhraseQuery share one field, so the first term's field stands for
                // the whole phrase.
                parsedFields.add(phraseTerms[0].field());
            }
            if (parsedTerms != null) {
                parsedTerms.addAll(Arrays.asList(phraseTerms));
            }
        } else if (query instanceof BooleanQuery) {
            BooleanQuery booleanQuery = (BooleanQuery) query;
            // Clauses are recursed regardless of their occur type, so MUST_NOT terms are collected
            // too.
            for (BooleanClause clause : booleanQuery.clauses()) {
                collectBM25Info(clause.getQuery(), columnInfoList, parsedFields, parsedTerms);
            }
        } else if (query instanceof BoostQuery) {
            BoostQuery boostQuery = (BoostQuery) query;
            collectBM25Info(boostQuery.getQuery(), columnInfoList, parsedFields, parsedTerms);
        } else {
            throw new IOException(INVALID_BM25_QUERY.formatted(query.toString()));
        }
    }

    /**
     * The documents of the given segments, as Index tags them with _s2_segment_id.
     */
    public static Query deleteSegmentsQuery(long[] segmentIds) {
        // The query matches documents whose long field equals any of the given ids; an empty array
        // matches nothing.
        return LongField.newSetQuery("_s2_segment_id", segmentIds);
    }

    public static void validateFields(Query query, List<ColumnInfo> columnInfoList) throws IOException {
        // A fresh validator is needed for each query because it keeps its failure state.
        QueryFieldValidator validator = new QueryFieldValidator(columnInfoList);
        query.visit(validator);
        if (!validator.isValid()) {
            throw new IOException(validator.getErrorReason());
        }
    }
}
