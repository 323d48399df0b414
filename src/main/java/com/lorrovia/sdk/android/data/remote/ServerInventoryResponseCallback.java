/*
 * Parses the reply to the server inventory GET and reports the outcome on the parent's callback.
 * The response body is serialized to JSON and read as an Envelope, then its Header is checked,
 * then its body is read as an InventoryBody. Parse and header failures report error code 5056
 * through atomRepository.getAtomException. Unlike the parsing path, request and network errors are
 * not given that code here.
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

class ServerInventoryResponseCallback implements Callback<Response> {

    final ServerInventoryCallback parent;

    ServerInventoryResponseCallback(ServerInventoryCallback serverInventoryCallback) {
        this.parent = serverInventoryCallback;
    }

    @Override
    public void onSuccess(Response responseObject) {
        Envelope envelope;
        if ((envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(), LinkedTreeMap.class), Envelope.class)) != null) {
            Header header;
            if ((header = envelope.getHeader()) != null) {
                // Header code 1 is the only code taken as success.
                if (header.getCode() == 1) {
                    InventoryBody inventoryBody;
                    // Success needs a parsed body and a non-null, non-empty acknowledgement server
                    // list. An empty list is reported as 5056 instead of being passed on.
                    if ((inventoryBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class)) != null && inventoryBody.getAcknowledgementServer() != null && !inventoryBody.getAcknowledgementServer().isEmpty()) {
                        parent.callback.onSuccess(inventoryBody);
                    } else {
                        parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                    }
                } else {
                    // The server's header code and message travel as the cause of the 5056 error.
                    AtomAPIException atomApiException = new AtomAPIException(header.getCode(), header.getMessage());
                    parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), atomApiException)));
                }
            } else {
                // A missing header gives 5056 with no cause.
                parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
            }
        } else {
            parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
        }
    }

    @Override
    public void onError(AtomException exception) {
        // The request error is passed to getAtomException as received, without being wrapped in a
        // 5056 error first.
        parent.callback.onError(parent.atomRepository.getAtomException(exception));
    }

    @Override
    public void onNetworkError(AtomException atomNetworkException) {
        // Network errors go through atomRepository.getAtomThrowableException before reaching the
        // caller.
        parent.callback.onNetworkError(parent.atomRepository.getAtomThrowableException(atomNetworkException));
    }
}
