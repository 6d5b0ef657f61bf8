package com.elnenia.jlucene;

import java.io.IOException;

/**
 * An error answered with its own status code instead of 500.
 */
public class StatusCodeException extends IOException {
    private final int code;

    public StatusCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
