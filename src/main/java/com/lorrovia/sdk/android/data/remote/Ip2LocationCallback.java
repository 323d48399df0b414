/*
 * Continues an IP-to-location lookup once an AccessToken is obtained. onSuccess sends a GET for
 * the stored url, with nothing appended, and passes the reply to Ip2LocationResponseCallback,
 * which reaches atomRepository and callback through this object. Token errors are forwarded to the
 * caller's callback unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

class Ip2LocationCallback implements Callback<AccessToken> {

    final AtomRepository atomRepository;
    final String url;
    final Callback callback;

    Ip2LocationCallback(AtomRepository atomRepository, String url, Callback callback) {
        this.atomRepository = atomRepository;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The token value goes through decAccessToken before it is sent, and the domain comes from
        // the app instance on each call.
        atomRepository.atomApiDataSource.getApiWebRequest(atomRepository.getDomainUrl(AtomManager.getAppInstance()), url, atomRepository.decAccessToken(responseObject.getAccessToken()), null, null, null, new Ip2LocationResponseCallback(this), true);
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
