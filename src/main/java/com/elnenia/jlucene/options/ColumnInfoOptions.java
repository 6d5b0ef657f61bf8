/*
 * Adds column descriptions to the index options as three lists of names, types and collations,
 * which are turned into ColumnInfo objects.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;

import java.io.IOException;
import java.util.List;

public class ColumnInfoOptions extends IndexOptions {
    @Option(aliases = {"f"})
    public List<String> fieldNameList = null;

    @Option(aliases = {"ty"})
    public List<String> fieldTypeList = null;

    @Option(aliases = {"c"})
    public List<String> fieldCollationList = null;

    /**
     * Passes the lists as stored, including null for any list that was never set, and
     * ColumnInfo.getFields combines them.
     */
    public List<ColumnInfo> getFields() throws IOException {
        return ColumnInfo.getFields(this.fieldNameList, this.fieldTypeList, this.fieldCollationList);
    }
}
