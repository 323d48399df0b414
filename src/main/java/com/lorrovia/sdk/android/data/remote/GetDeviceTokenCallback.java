/*
 * Runs the first step of a device lookup. Once an access token arrives, onSuccess sends a request
 * through getApiWebRequest to the repository's domain at the path url + "/" + deviceType, and
 * GetDeviceResponseCallback handles the reply by reading repository and callback from this object.
 * Token failures go straight to the stored callback unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

class GetDeviceTokenCallback implements Callback<AccessToken> {
    final AtomRepository repository;
    final String url;
    final String deviceType;
    final Callback callback;

    GetDeviceTokenCallback(AtomRepository repository, String url, String deviceType, Callback callback) {
        this.repository = repository;
        this.url = url;
        this.deviceType = deviceType;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The token goes through repository.decAccessToken before use. For example, url "devices"
        // and deviceType "tv" give the path "devices/tv".
        repository.atomApiDataSource.getApiWebRequest(repository.getDomainUrl(AtomManager.getAppInstance()), url + "/" + deviceType, repository.decAccessToken(responseObject.getAccessToken()), null, null, null, new GetDeviceResponseCallback(this), true);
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
