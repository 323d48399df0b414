/*
 * Builds and sends a speed test request once an AccessToken is obtained. onSuccess fills the
 * caller's params map with the device type, username and reseller id, and under one condition adds
 * sPassword. It saves the params as JSON under "key_speed_test_request", then POSTs them and hands
 * the reply to SpeedTestResponseCallback, which reaches this object's fields. Token failures go to
 * the caller unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.VPNCredentials;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;

import java.util.HashMap;

class SpeedTestRequestCallback implements Callback<AccessToken> {

    final AtomRepository atomRepository;
    final HashMap params;
    final VPNCredentials vpnCredentials;
    final VPNProperties vpnProperties;
    final String url;
    final Callback callback;

    SpeedTestRequestCallback(AtomRepository atomRepository, HashMap params, VPNCredentials vpnCredentials, VPNProperties vpnProperties, String url, Callback callback) {
        this.atomRepository = atomRepository;
        this.params = params;
        this.vpnCredentials = vpnCredentials;
        this.vpnProperties = vpnProperties;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The caller's params map is changed in place, so any entries it already held under these
        // keys are overwritten.
        params.put("sDeviceType", "android");
        params.put("sUsername", vpnCredentials.getUsername());
        params.put("iResellerId", responseObject.getResellerId());
        // sPassword is added only when Common.isWireGuardSelectedInAnyProtocol is true and an
        // AtomManager instance exists. Otherwise the request is sent without it. The SDK user type
        // from the configuration is the argument passed to getENCP.
        if (Common.isWireGuardSelectedInAnyProtocol(vpnProperties) && AtomManager.getInstance() != null) {
            params.put("sPassword", vpnCredentials.getENCP(AtomManager.getInstance().getAtomConfiguration().getSDKUserType()));
        }
        // The request is saved before the POST is sent, so it is stored even if the POST later
        // fails.
        atomRepository.saveSpeedTestRequestResponse("key_speed_test_request", Common.getJSON(params));
        atomRepository.atomApiDataSource.postApiWebRequestAsJson(atomRepository.getDomainUrl(AtomManager.getAppInstance()), url, atomRepository.decAccessToken(responseObject.getAccessToken()), params, new SpeedTestResponseCallback(this), true);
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
