/*
 * Checked exception with no message or cause, which callers must declare or catch.
 */
package com.belralix.jellydroid.exception;

public class NoConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoConnectionException() {
        super();
    }
}
