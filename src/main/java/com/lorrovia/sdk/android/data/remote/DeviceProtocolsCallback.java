/*
 * Covers the token step of fetching a device type's protocols. When an access token arrives, it
 * sends a GET to url/deviceType on the app's domain with the decoded token and hands the reply to
 * ProtocolsResponseCallback. That handler reports to the CollectionCallback held here. Errors from
 * the token step pass to the CollectionCallback unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;

/**
 * The type Device protocols callback.
 */
class DeviceProtocolsCallback implements Callback<AccessToken> {
    /**
     * The fields are package-visible so ProtocolsResponseCallback can reach the caller callback
     * and the repository through its outer reference.
     */
    final CollectionCallback callback;
    final String deviceType;
    final String url;
    final AtomRepository atomRepository;

    /**
     * Instantiates a new Device protocols callback.
     *
     * @param atomRepository the atom repository
     * @param url            the url
     * @param deviceType     the device type
     * @param callback       the callback
     */
    DeviceProtocolsCallback(AtomRepository atomRepository, String url,
                            String deviceType, CollectionCallback callback) {
        this.atomRepository = atomRepository;
        this.url = url;
        this.deviceType = deviceType;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
         // The path is built as url + "/" + deviceType; for example, url "protocols" and
         // deviceType "android" give "protocols/android". Passing this object lets the response
         // step report to the same callback.
         atomRepository.atomApiDataSource.getApiWebRequest(atomRepository.getDomainUrl(AtomManager.getAppInstance()),
                url + "/" + deviceType, atomRepository.decAccessToken(responseObject.getAccessToken()),
                null, null, null,
                new ProtocolsResponseCallback(this), true);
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
