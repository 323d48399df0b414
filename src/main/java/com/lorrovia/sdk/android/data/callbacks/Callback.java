package com.lorrovia.sdk.android.data.callbacks;

import com.lorrovia.core.exceptions.AtomException;

/**
 * Receives the outcome of an asynchronous call: one result, or one error.
 */
public interface Callback<T> {

    void onSuccess(T response);

    /**
     * The call failed: the backend refused it or its reply could not be used.
     */
    void onError(AtomException exception);

    /**
     * The call could not reach the backend.
     */
    void onNetworkError(AtomException exception);
}
