/*
 * After an access token arrives, it sends a plain GET to url with the decoded token and no params.
 * It routes the reply to MixpanelResponseCallback, which parses it and reports to the stored
 * callback. Token errors pass to the callback as they came.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

/**
 * The type Get url callback.
 */
class GetUrlCallback implements Callback<AccessToken> {

    /**
     * Receives the parsed body on success, or an error. MixpanelResponseCallback reaches it
     * through its outer reference.
     */
    final Callback callback;
    final String url;
    final AtomRepository atomRepository;

    /**
     * Instantiates a new Get Url callback.
     *
     * @param atomRepository the atom repository
     * @param url            the url
     * @param callback       the callback
     */
    GetUrlCallback(AtomRepository atomRepository, String url, Callback callback) {
        this.atomRepository = atomRepository;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // Passing this instance lets the response handler reach both callback and atomRepository.
        atomRepository.atomApiDataSource.getApiWebRequest(atomRepository.getDomainUrl(AtomManager.getAppInstance()),
                url, atomRepository.decAccessToken(responseObject.getAccessToken()),
                null, null, null,
                new MixpanelResponseCallback(this), true);
    }

    @Override
    public void onError(AtomException throwable) {
        callback.onError(throwable);
    }

    @Override
    public void onNetworkError(AtomException throwable) {
        callback.onNetworkError(throwable);
    }
}
