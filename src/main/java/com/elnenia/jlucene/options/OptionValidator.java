/*
 * Implemented by option values that setOptions checks right after binding them.
 */
package com.elnenia.jlucene.options;

interface OptionValidator {
    void validate() throws Exception;
}
