/*
 * A checked Exception that carries an int code beside its message; the code is fixed at
 * construction and is only read back afterwards.
 */
package com.garbelix.wrapper.sdk.error;

/**
 * An SDK error with a numeric code, which GlobalToast shows to the user.
 */
public class GPCException extends Exception {
    private final int code;

    public GPCException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
