/*
 * Starts an authenticated POST once an access token arrives. onSuccess sends the params map
 * through postApiWebRequest to url on the repository's domain and hands the reply to
 * PostWebRequestResponseCallback, which reads repository and callback from this object. Token
 * errors pass to the caller's callback unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

import java.util.HashMap;

class PostWebRequestTokenCallback implements Callback<AccessToken> {

    final AtomRepository repository;
    final String url;
    final HashMap params;
    final Callback callback;

    PostWebRequestTokenCallback(AtomRepository repository, String url, HashMap params, Callback callback) {
        this.repository = repository;
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The token goes through repository.decAccessToken before being sent, and the params map
        // is handed over exactly as the caller supplied it.
        repository.atomApiDataSource.postApiWebRequest(repository.getDomainUrl(AtomManager.getAppInstance()), url, repository.decAccessToken(responseObject.getAccessToken()), params, new PostWebRequestResponseCallback(this), true);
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
