/*
 * Handles the reply to the device request started by GetDeviceTokenCallback, turning the raw
 * Retrofit response into an InventoryBody or an error for the caller's callback held by that token
 * callback. The body is converted to JSON and parsed as an Envelope. Only a header code of 1 with
 * a non-empty city list counts as success. Every failure in onSuccess and onError reports error
 * 5055 through repository.getAtomException, while network errors pass through
 * getAtomThrowableException without that code.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.InventoryBody;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.Header;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

class GetDeviceResponseCallback implements Callback<Response> {

    final GetDeviceTokenCallback tokenCallback;

    GetDeviceResponseCallback(GetDeviceTokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }


    @Override
    public void onSuccess(Response responseObject) {

        // The LinkedTreeMap JSON round trip maps the loosely typed body onto the Envelope model,
        // and a null result falls to the final else.
        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(), LinkedTreeMap.class), Envelope.class);
        if (envelope != null) {
            Header header = envelope.getHeader();
            if (header != null) {
                if (header.getCode() == 1) {
                    InventoryBody inventoryBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class);
                    // A null or empty city list is treated as a failure, not as an empty success.
                    if ((inventoryBody != null) && (inventoryBody.getCities() != null) && !inventoryBody.getCities().isEmpty()) {
                        tokenCallback.callback.onSuccess(inventoryBody);
                    } else {
                        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5055, Errors.getErrorMessage(5055))));
                    }
                } else {
                    // Any header code other than 1 is kept with the server's message inside an
                    // AtomAPIException, so the caller can read it as the cause of the 5055 error.
                    AtomAPIException apiException = new AtomAPIException(header.getCode(), header.getMessage());
                    tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5055, Errors.getErrorMessage(5055), apiException)));


                }

            } else {
                tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5055, Errors.getErrorMessage(5055))));
            }
        } else {
            tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5055, Errors.getErrorMessage(5055))));
        }
    }

    @Override
    public void onError(AtomException exception) {
        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5055, Errors.getErrorMessage(5055), exception)));
    }

    @Override
    public void onNetworkError(AtomException exception) {
        tokenCallback.callback.onNetworkError(tokenCallback.repository.getAtomThrowableException(exception));
    }
}
