/*
 * Parses the reply to the IP-to-location GET into an IP2LocationResponse and reports the result on
 * the parent's callback. The response body is serialized to JSON and read as an Envelope, then its
 * Header is checked, then its body is read as an IP2LocationResponse. A failure at any stage
 * reports error code 5114 through atomRepository.getAtomException. Network errors are the only
 * path not mapped to 5114.
 */
package com.lorrovia.sdk.android.data.remote;

import android.text.TextUtils;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.IP2LocationResponse;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.Header;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

class Ip2LocationResponseCallback implements Callback<Response> {

    final Ip2LocationCallback parent;

    Ip2LocationResponseCallback(Ip2LocationCallback ip2LocationCallback) {
        this.parent = ip2LocationCallback;
    }

    @Override
    public void onSuccess(Response responseObject) {
        Envelope envelope;
        if ((envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(), LinkedTreeMap.class), Envelope.class)) != null) {
            Header header;
            if ((header = envelope.getHeader()) != null) {
                // Header code 1 is the only code taken as success, and every other code goes to
                // the else branch.
                if (header.getCode() == 1) {
                    IP2LocationResponse ip2LocationResponse;
                    // Success requires a parsed result whose getIso2 is neither null nor empty,
                    // since TextUtils.isEmpty treats both the same way. A result that has other
                    // fields but no iso2 value is reported as 5114.
                    if ((ip2LocationResponse = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), IP2LocationResponse.class)) != null && !TextUtils.isEmpty(ip2LocationResponse.getIso2())) {
                        parent.callback.onSuccess(ip2LocationResponse);
                    } else {
                        parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5114, Errors.getErrorMessage(5114))));
                    }
                } else {
                    // The server's header code and message become the cause of the 5114 error.
                    AtomAPIException atomApiException = new AtomAPIException(header.getCode(), header.getMessage());
                    parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5114, Errors.getErrorMessage(5114), atomApiException)));
                }
            } else {
                // A missing header gives 5114 with no cause.
                parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5114, Errors.getErrorMessage(5114))));
            }
        } else {
            parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5114, Errors.getErrorMessage(5114))));
        }
    }

    @Override
    public void onError(AtomException exception) {
        // A failure of the request itself is wrapped as 5114, with the original exception kept as
        // its cause.
        parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5114, Errors.getErrorMessage(5114), exception)));
    }

    @Override
    public void onNetworkError(AtomException atomException) {
        // Network errors reach the caller as received, without the 5114 wrapping.
        parent.callback.onNetworkError(atomException);
    }
}
