package com.lorrovia.core.exceptions;

/**
 * The SDK's error: a numeric code, its message and an optional inner exception. Unchecked, since
 * the Kotlin code throws it from functions that declare nothing.
 */
public class AtomException extends RuntimeException {

    private final int code;
    private final String errorMessage;
    private final Exception exception;
    private boolean apiError;

    public AtomException(int code, String errorMessage) {
        this(code, errorMessage, null);
    }

    public AtomException(int code, String errorMessage, Exception exception) {
        super(errorMessage, exception);
        this.code = code;
        this.errorMessage = errorMessage;
        this.exception = exception;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The inner exception, or null.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * True when the error came from a backend call.
     */
    public boolean getApiError() {
        return apiError;
    }

    public void setApiError(boolean apiError) {
        this.apiError = apiError;
    }
}
