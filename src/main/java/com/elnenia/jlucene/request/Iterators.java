/*
 * Picks a DocumentIterator implementation from the request URI's content-type parameter and
 * instantiates it by reflection. A missing parameter selects RowdatIterator, and the Arrow file
 * type selects ArrowIterator.
 */
package com.elnenia.jlucene.request;

import com.elnenia.jlucene.Util;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.URI;
import java.util.Map;

public class Iterators {
    static Map<String, Class<?>> documentIterators = Map.of(
        "",                                   RowdatIterator.class,
        "application/vnd.apache.arrow.file", ArrowIterator.class
    );

    public static DocumentIterator getDocumentIterator(URI uri) throws Exception {
        String contentType = Util.getParam(uri, "content-type", "");
        // Lookup is an exact string match, so any other value, including a differently cased type,
        // yields null and an IOException.
        Class<?> clz = documentIterators.get(contentType);
        if (clz == null) {
            throw new IOException("Unsupported content-type: "+contentType);
        }
        // Each listed class needs a no-argument constructor; a new instance is created per call.
        Object o = clz.getDeclaredConstructor().newInstance();
        if (o instanceof DocumentIterator) {
            return (DocumentIterator)o;
        }
        throw new InvalidClassException(clz.getName()+" does not implement "+DocumentIterator.class.getName());
    }
}
