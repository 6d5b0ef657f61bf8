/*
 * Maps a requested sort kind (by id or by score) and an index version to a Lucene Sort. It also
 * gives the positions of the row-id and segment-id keys within that Sort. getSortTypeInternal
 * picks one of four SortType constants. Each constant overrides only what applies to it, so
 * GENESIS constants, which have no segment-id key, keep the default getSegmentIdSortOrdinal that
 * throws UnsupportedOperationException. All four Sort objects are built once as static constants
 * and shared between instances.
 */
package com.elnenia.jlucene;

import org.apache.lucene.document.LongField;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSelector;

public class SortContext {
    /**
     * Ascending on _s2_segment_id, then on _id; MIN picks the smallest value when a document holds
     * several values for the field.
     */
    public static final Sort SORT_BY_ID = new Sort(
            LongField.newSortField("_s2_segment_id", false, SortedNumericSelector.Type.MIN),
            LongField.newSortField("_id", false, SortedNumericSelector.Type.MIN));

    /**
     * Score comes first, so _s2_segment_id and _id only break ties between documents with equal
     * scores.
     */
    private static final Sort SORT_BY_SCORE = new Sort(
            SortField.FIELD_SCORE,
            LongField.newSortField("_s2_segment_id", false, SortedNumericSelector.Type.MIN),
            LongField.newSortField("_id", false, SortedNumericSelector.Type.MIN));

    /**
     * GENESIS sorts use _id alone, which is why DEFAULT_GENESIS reports the row id at index 0.
     */
    public static final Sort SORT_BY_ID_GENESIS = new Sort(
            LongField.newSortField("_id", false, SortedNumericSelector.Type.MIN));

    private static final Sort SORT_BY_SCORE_GENESIS = new Sort(
            SortField.FIELD_SCORE,
            LongField.newSortField("_id", false, SortedNumericSelector.Type.MIN));

    private final int limit;
    private final SortTypes type;

    public enum SortTypes {
        BY_ID,
        BY_SCORE,
    }

    public enum SortType {
        DEFAULT_GENESIS {
            @Override
            public Sort getSort() {
                return SORT_BY_ID_GENESIS;
            }

            @Override
            public int getRowIdSortOrdinal() {
                return 0;
            }
        },
        SCORE_GENESIS {
            @Override
            public Sort getSort() {
                return SORT_BY_SCORE_GENESIS;
            }

            @Override
            public int getRowIdSortOrdinal() {
                // Score takes index 0 in SORT_BY_SCORE_GENESIS, so _id sits at index 1.
                return 1;
            }
        },
        DEFAULT {
            @Override
            public Sort getSort() {
                return SORT_BY_ID;
            }

            @Override
            public int getRowIdSortOrdinal() {
                // In SORT_BY_ID the keys are segment id then row id, giving row id index 1 and
                // segment id index 0.
                return 1;
            }

            @Override
            public int getSegmentIdSortOrdinal() {
                return 0;
            }
        },
        SCORE {
            @Override
            public Sort getSort() {
                return SORT_BY_SCORE;
            }

            @Override
            public int getRowIdSortOrdinal() {
                // In SORT_BY_SCORE the keys are score, segment id, row id, so row id is at index 2
                // and segment id at index 1.
                return 2;
            }

            @Override
            public int getSegmentIdSortOrdinal() {
                return 1;
            }
        };

        /**
         * The three defaults all throw; a constant supports only what it overrides, so asking a
         * GENESIS constant for its segment-id ordinal throws.
         */
        public Sort getSort() {
            throw new UnsupportedOperationException();
        }

        public int getRowIdSortOrdinal() {
            throw new UnsupportedOperationException();
        }

        public int getSegmentIdSortOrdinal() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * limit is stored unchecked and is only returned by getLimit.
     */
    public SortContext(SortTypes type, int limit) {
        this.type = type;
        this.limit = limit;
    }


    public SortTypes getSortType() {
        return type;
    }

    /**
     * With assertions disabled, an INVALID version leaves the inner switch through its break and
     * the method returns null, so the public getters then throw NullPointerException.
     */
    private SortType getSortTypeInternal(RandomAccessFileHeader.IndexVersion version) {
        switch (type) {
            case BY_ID:
                switch (version) {
                    case GENESIS:
                        return SortType.DEFAULT_GENESIS;
                    case PHOENIX:
                        return SortType.DEFAULT;
                    case INVALID:
                        // With assertions enabled this raises AssertionError; otherwise control
                        // falls out of the inner switch to the break below.
                        assert false;
                }
                break;
            case BY_SCORE:
                switch (version) {
                    case GENESIS:
                        return SortType.SCORE_GENESIS;
                    case PHOENIX:
                        return SortType.SCORE;
                    case INVALID:
                        assert false;
                }
                break;
            default:
                assert false;
        }
        assert false;
        return null;
    }

    public Sort getSort(RandomAccessFileHeader.IndexVersion version) {
        // Example: BY_SCORE with a PHOENIX version resolves to SCORE and returns SORT_BY_SCORE.
        return getSortTypeInternal(version).getSort();
    }

    public int getLimit() {
        return limit;
    }

    public int getRowIdSortOrdinal(RandomAccessFileHeader.IndexVersion version) {
        // The ordinal is an index into the sort fields of getSort(version) for the same version.
        return getSortTypeInternal(version).getRowIdSortOrdinal();
    }

    public int getSegmentIdSortOrdinal(RandomAccessFileHeader.IndexVersion version) {
        return getSortTypeInternal(version).getSegmentIdSortOrdinal();
    }
}
