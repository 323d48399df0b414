/*
 * Starts an authenticated JSON POST once an access token arrives. onSuccess sends params as the
 * JSON body through postApiWebRequestAsJson to url on the repository's domain.
 * PostJsonResponseCallback then reads repository and callback back from this object to deliver the
 * result. Token errors go to the callback unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

class PostJsonTokenCallback implements Callback<AccessToken> {

    final AtomRepository repository;
    final String url;
    final Object params;
    final Callback callback;

    PostJsonTokenCallback(AtomRepository repository, String url, Object params, Callback callback) {
        this.repository = repository;
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The token is passed through repository.decAccessToken before being used for the request.
        repository.atomApiDataSource.postApiWebRequestAsJson(repository.getDomainUrl(AtomManager.getAppInstance()), url, repository.decAccessToken(responseObject.getAccessToken()), params, new PostJsonResponseCallback(this), true);
    }

    @Override
    public void onError(AtomException exception) {
        callback.onError(exception);
    }

    @Override
    public void onNetworkError(AtomException exception) {
        callback.onNetworkError(exception);
    }
}
