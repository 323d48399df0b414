/*
 * Handles the reply to PostUuidCallback's POST and yields a VpnUserModel that has both a VPN
 * username and a password. The body is parsed into an Envelope. With header code 1, the envelope
 * body becomes a VpnUserModel; with any other code, the server code is mapped to an error code and
 * message before reporting. Failures default to an AtomException with code 5034 through the
 * repository's getAtomException, while network errors go through getAtomThrowableException.
 */
package com.lorrovia.sdk.android.data.remote;

import android.text.TextUtils;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.ErrorMask;
import com.lorrovia.sdk.android.data.model.Header;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

/**
 * The type Vpn user response callback.
 */
class VpnUserResponseCallback implements Callback<Response> {

    private final PostUuidCallback outer;

    /**
     * Instantiates a new Vpn user response callback.
     *
     * @param outer the outer
     */
    VpnUserResponseCallback(PostUuidCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Response responseObject) {

        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(),
                LinkedTreeMap.class), Envelope.class);
        if (envelope != null) {
            Header header = envelope.getHeader();
            if (header != null) {
                if (header.getCode() == 1) {

                    VpnUserModel vpnUserModel = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(),
                            LinkedTreeMap.class), VpnUserModel.class);

                    // TextUtils.isEmpty treats null and "" alike, so a model missing either
                    // credential fails.
                    if (vpnUserModel != null && !TextUtils.isEmpty(vpnUserModel.getVpnUsername()) && !TextUtils.isEmpty(vpnUserModel.getVpnPassword())) {
                        outer.callback.onSuccess(vpnUserModel);
                    } else {
                        // On this path the header code is 1, so the cause records the success
                        // header and its message beneath the 5034 outer code.
                        AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5034, Errors.getErrorMessage(5034), exception)));
                    }
                } else {
                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                    // A server code in this list passes through as the outer code, and any other
                    // code becomes 5034. For example, 100019 stays 100019, while 100020 gives
                    // 5034.
                    int errorCode =
                            (header.getCode() == 100016 || header.getCode() == 100019
                                    || header.getCode() == 100023 || header.getCode() == 100027
                                    || header.getCode() == 100028 || header.getCode() == 100029
                                    || header.getCode() == 60001 || header.getCode() == 60002
                                    || header.getCode() == 60003) ? header.getCode() : 5034;
                    // The message is looked up for the chosen code, not for the server code.
                    String errorMessage = Errors.getErrorMessage(errorCode);
                    // If Errors has a mapping for the raw server code, it replaces both the code
                    // and the message chosen above. This applies even to the listed pass-through
                    // codes.
                    ErrorMask errorMask = Errors.getMappedError(header.getCode());
                    if (errorMask != null) {
                        errorCode = errorMask.getCode();
                        errorMessage = errorMask.getMessage();
                    }
                    // The server's own code and message stay available as the cause.
                    outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(errorCode, errorMessage, exception)));
                }
            } else {
                // A missing header or a missing envelope gives a plain 5034.
                outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5034, Errors.getErrorMessage(5034))));
            }
        } else {
            outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5034, Errors.getErrorMessage(5034))));
        }
    }

    @Override
    public void onError(AtomException throwable) {
        // Request errors are wrapped as the cause of a 5034 error.
        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5034, Errors.getErrorMessage(5034), throwable)));
    }

    @Override
    public void onNetworkError(AtomException throwable) {
        // Network errors skip the 5034 wrapper and go through getAtomThrowableException.
        outer.callback.onNetworkError(outer.atomRepository.getAtomThrowableException(throwable));
    }
}
