/*
 * QueryVisitor that checks each field a query visits against the known columns. A field passes if
 * it equals a column name or, for JSON and BSON columns, if it starts with that name plus "$". The
 * first failure records its reason, and every later field is refused.
 */
package com.elnenia.jlucene.parsers;

import com.elnenia.jlucene.ColumnInfo;

import java.util.List;

import org.apache.lucene.search.QueryVisitor;

class QueryFieldValidator extends QueryVisitor {
    private boolean valid = true;
    private String invalidReason = "";
    List<ColumnInfo> columnInfoList;

    public QueryFieldValidator(List<ColumnInfo> columnInfoList) {
        this.columnInfoList = columnInfoList;
    }

    @Override
    public boolean acceptField(String field) {
        // Returning false skips the remaining fields and keeps the first error reason.
        if (!valid) {
            // Stop visiting once field is invalid.
            return false;
        }
        // A term written without a field carries the parser's default field, so this catches
        // queries that name no field.
        if (field.equals(ParserUtil.DEFAULT_FIELD)) {
            invalidReason = "FTS Query without a field found";
            valid = false;
            return false;
        }
        boolean found = false;
        for (int i = 0; i < columnInfoList.size(); i++) {
            ColumnInfo ci = columnInfoList.get(i);
            if (field.equals(ci.fieldName)) {
                found = true;
                break;
            }
            // For example, a JSON column "doc" accepts "doc$person.name" but not "docx", because
            // the "$" must follow the name directly.
            if (ci.type == ColumnInfo.FieldType.JSON && field.startsWith(ci.fieldName + "$")) {
                // JSON Nested fields will have a $ delimiter
                found = true;
                break;
            } else if (ci.type == ColumnInfo.FieldType.BSON && field.startsWith(ci.fieldName + "$")) {
                // BSON Nested fields will have a $ delimiter
                found = true;
                break;
            }
        }
        if (!found) {
            invalidReason = "field '" + field + "' is an invalid FTS field";
            valid = false;
            return false;
        }
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorReason() {
        return invalidReason;
    }
}
