/*
 * Pairs a result limit with one of two fixed sort orders and reports where the _id value sits
 * among each sort's fields.
 */
package com.elnenia.jlucene;

import org.apache.lucene.document.LongField;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSelector;

public class SearchContext {
    /**
     * Sorts by ascending _id; when a document has several _id values, the smallest one is used.
     */
    private static Sort sortByDocId = new Sort(LongField.newSortField("_id", false, SortedNumericSelector.Type.MIN));
    /**
     * Sorts by descending score first and breaks ties by ascending _id, which makes _id the second
     * sort field.
     */
    private static Sort sortByScore = new Sort(SortField.FIELD_SCORE, LongField.newSortField("_id", false, SortedNumericSelector.Type.MIN));
    private int limit;
    private SortType sortType;

    /* getIdNameSortOrdinal is the position of the "_id" field within the sort returned by getSort */
    public enum SortType {
        DEFAULT {
            public Sort getSort() {
                return sortByDocId;
            }
            public int getIdNameSortOrdinal() {
                return 0;
            }
        },
        SCORE {
            public Sort getSort() {
                return sortByScore;
            }
            public int getIdNameSortOrdinal() {
                return 1;
            }
        };
        /**
         * Both constants override these two methods, so these throwing bodies only supply the
         * shared signatures.
         */
        public Sort getSort() {
            throw new UnsupportedOperationException();
        }
        public int getIdNameSortOrdinal() {
            throw new UnsupportedOperationException();
        }
    }

    public SearchContext(SortType sortType, int limit) {
        this.sortType = sortType;
        this.limit = limit;
    }

    public SortType getSortType() {
        return sortType;
    }

    public Sort getSort() {
        return sortType.getSort();
    }

    public int getLimit() {
        return limit;
    }

    /**
     * This is the index into FieldDoc.fields at which a hit's _id value is read.
     */
    public int getIdNameSortOrdinal() {
        return sortType.getIdNameSortOrdinal();
    }
}
