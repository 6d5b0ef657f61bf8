/*
 * Describes one indexed column by value kind, field name and language code. getFields builds the
 * columns from three parallel string lists, which must all be present and of equal length.
 */
package com.elnenia.jlucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ColumnInfo {
    public FieldType type;
    public String fieldName;
    public String iso639;

    public enum FieldType {
        BSON,
        JSON,
        STRING,
    }

    public ColumnInfo(FieldType type, String fieldName, String iso639) {
        this.type = type;
        this.fieldName = fieldName;
        this.iso639 = iso639;
    }

    public static List<ColumnInfo> getFields(List<String> fieldNames, List<String> fieldTypes, List<String> fieldCollations) throws IOException {
        if (fieldNames == null || fieldTypes == null || fieldCollations == null)
            throw new IOException("Missing field name, type, or collation parameters");

        if (fieldNames.size() != fieldTypes.size())
            throw new IOException("Field count does not match type count");

        if (fieldNames.size() != fieldCollations.size())
            throw new IOException("Field count does not match collation count");

        List<ColumnInfo> result = new ArrayList<>();

        for (int i = 0; i < fieldNames.size(); i++) {
            var fieldTypeCode = fieldTypes.get(i);

            // Type codes are single letters: b, j and s. Any other code stops the whole build. For
            // example, names [title, body], types [s, j] and collations [en, fr] give a STRING
            // column title/en and a JSON column body/fr.
            FieldType fieldType = switch (fieldTypeCode) {
                case "b" -> FieldType.BSON;
                case "j" -> FieldType.JSON;
                case "s" -> FieldType.STRING;
                default -> throw new IOException("Invalid field type: '" + fieldTypeCode + "'");
            };

            result.add(new ColumnInfo(fieldType, fieldNames.get(i), fieldCollations.get(i)));
        }

        return result;
    }
}
