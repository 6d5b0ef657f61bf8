/*
 * Declares the contract for request-body readers: create binds a reader to an exchange and its
 * column list and returns an iterator over Lucene documents.
 */
package com.elnenia.jlucene.request;

import com.elnenia.jlucene.ColumnInfo;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;

public interface DocumentIterator extends Iterator<Document> {
    Iterator<Document> create(HttpExchange exchange, List<ColumnInfo> columnInfoList) throws IOException;
}
