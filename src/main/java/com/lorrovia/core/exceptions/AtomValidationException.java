package com.lorrovia.core.exceptions;

/**
 * An argument or a state that the SDK refuses before doing any work.
 */
public class AtomValidationException extends AtomException {

    public AtomValidationException(int code, String errorMessage, Exception exception) {
        super(code, errorMessage, exception);
    }
}
