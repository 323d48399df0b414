package com.lorrovia.core.exceptions;

/**
 * An error reported by the backend: the code and message of the reply header, or the HTTP status.
 */
public class AtomAPIException extends AtomException {

    public AtomAPIException(int code, String errorMessage) {
        super(code, errorMessage);
    }

    public AtomAPIException(int code, String errorMessage, Exception exception) {
        super(code, errorMessage, exception);
    }
}
