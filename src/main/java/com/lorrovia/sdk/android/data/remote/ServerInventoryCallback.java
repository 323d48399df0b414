/*
 * Continues a server inventory fetch once an AccessToken is obtained. onSuccess sends a GET for
 * the stored url, with no added path segment, and passes the reply to
 * ServerInventoryResponseCallback, which reaches atomRepository and callback through this object.
 * Token failures are forwarded to the caller unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

class ServerInventoryCallback implements Callback<AccessToken> {

    final AtomRepository atomRepository;
    final String url;
    final Callback callback;

    ServerInventoryCallback(AtomRepository atomRepository, String url, Callback callback) {
        this.atomRepository = atomRepository;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The token value is passed through decAccessToken before use, and the domain is read from
        // the app instance each time.
        atomRepository.atomApiDataSource.getApiWebRequest(atomRepository.getDomainUrl(AtomManager.getAppInstance()), url, atomRepository.decAccessToken(responseObject.getAccessToken()), null, null, null, new ServerInventoryResponseCallback(this), true);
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
