/*
 * Fetches only an envelope header. Once the access token is available, it sends a GET to url with
 * the decoded token and passes the reply to HeaderResponseCallback, which delivers the Header
 * itself as the result. Token errors reach the callback unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

/**
 * The type Header request callback.
 */
class HeaderRequestCallback implements Callback<AccessToken> {

    /**
     * The final receiver of the Header or of an error. HeaderResponseCallback reaches it through
     * its outer field.
     */
    final Callback callback;
    final AtomRepository atomRepository;
    final String url;

    /**
     * Instantiates a new Header request callback.
     *
     * @param atomRepository the atom repository
     * @param url            the url
     * @param callback       the callback
     */
    HeaderRequestCallback(AtomRepository atomRepository, String url, Callback callback) {
        this.atomRepository = atomRepository;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The decoded token authorises the GET. The response step reports through this object's
        // callback and repository.
        atomRepository.atomApiDataSource.getApiWebRequest(atomRepository.getDomainUrl(AtomManager.getAppInstance()),
                url, atomRepository.decAccessToken(responseObject.getAccessToken()),
                null, null, null,
                null, new HeaderResponseCallback(this), true);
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
