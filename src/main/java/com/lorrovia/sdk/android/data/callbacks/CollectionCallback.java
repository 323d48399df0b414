package com.lorrovia.sdk.android.data.callbacks;

import com.lorrovia.core.exceptions.AtomException;

import java.util.List;

/**
 * Same as {@link Callback}, for a call whose result is a list.
 */
public interface CollectionCallback<T> {

    void onSuccess(List<T> response);

    void onError(AtomException exception);

    void onNetworkError(AtomException exception);
}
