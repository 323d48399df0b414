/*
 * Continues a delete request once an AccessToken has arrived. onSuccess sends the stored url and
 * requestData through atomRepository.atomApiDataSource.deleteApiWebRequestAsJson and passes the
 * reply to a DeleteRequestResponseCallback built around this object, so that callback can read the
 * fields kept here. Token failures from onError and onNetworkError go to the caller's callback
 * unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

import org.json.JSONObject;

class DeleteRequestCallback implements Callback<AccessToken> {

    final String url;
    final JSONObject requestData;
    final Callback callback;
    final AtomRepository atomRepository;

    DeleteRequestCallback(AtomRepository atomRepository, String url, JSONObject requestData, Callback callback) {
        this.atomRepository = atomRepository;
        this.url = url;
        this.requestData = requestData;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The domain is looked up from the app instance on every call, and the token value is
        // passed through decAccessToken before it is sent.
        atomRepository.atomApiDataSource.deleteApiWebRequestAsJson(atomRepository.getDomainUrl(AtomManager.getAppInstance()), url, atomRepository.decAccessToken(responseObject.getAccessToken()), requestData, new DeleteRequestResponseCallback(this), true);
    }

    @Override
    public void onError(AtomException exception) {
        callback.onError(exception);
    }

    @Override
    public void onNetworkError(AtomException atomException) {
        callback.onNetworkError(atomException);
    }
}
