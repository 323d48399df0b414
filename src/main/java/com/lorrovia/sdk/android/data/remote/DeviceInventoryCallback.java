/*
 * Continues a device inventory fetch once an AccessToken is obtained. onSuccess issues a GET
 * through the repository's data source and hands the reply to DeviceInventoryResponseCallback,
 * which reaches atomRepository and callback through this object. Token failures from onError and
 * onNetworkError go straight to the caller's callback without wrapping.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

class DeviceInventoryCallback implements Callback<AccessToken> {

    final AtomRepository atomRepository;
    final String url;
    final String deviceType;
    final Callback callback;

    DeviceInventoryCallback(AtomRepository atomRepository, String url, String deviceType, Callback callback) {
        this.atomRepository = atomRepository;
        this.url = url;
        this.deviceType = deviceType;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The path is url plus "/" plus deviceType. For example, "inventory" and "phone" give
        // "inventory/phone", and a null deviceType would give "inventory/null".
        atomRepository.atomApiDataSource.getApiWebRequest(atomRepository.getDomainUrl(AtomManager.getAppInstance()), (url + "/" + deviceType), atomRepository.decAccessToken(responseObject.getAccessToken()), null, null, null, new DeviceInventoryResponseCallback(this), true);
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
