/*
 * Contract for objects that check their own state, failing by throwing.
 */
package com.elnenia.jlucene;

public interface Validator {
    void validate() throws Exception;
}
