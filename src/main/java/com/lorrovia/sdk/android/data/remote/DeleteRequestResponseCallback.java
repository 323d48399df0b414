package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.data.callbacks.Callback;

import retrofit2.Response;

/**
 * Hands the reply of the DELETE request to the parent's callback as it is, marking errors as API
 * errors.
 */
class DeleteRequestResponseCallback implements Callback<Response> {

    final DeleteRequestCallback parent;

    DeleteRequestResponseCallback(DeleteRequestCallback deleteRequestCallback) {
        this.parent = deleteRequestCallback;
    }

    @Override
    public void onSuccess(Response responseObject) {
        parent.callback.onSuccess(responseObject);
    }

    @Override
    public void onError(AtomException exception) {
        parent.callback.onError(parent.atomRepository.getAtomException(exception));
    }

    @Override
    public void onNetworkError(AtomException atomException) {
        parent.callback.onNetworkError(parent.atomRepository.getAtomThrowableException(atomException));
    }
}
