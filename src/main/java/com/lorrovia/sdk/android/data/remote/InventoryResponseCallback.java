/*
 * Handles the reply to GetParamsCallback's GET and turns it into an InventoryBody for the caller.
 * The reply body is parsed into an Envelope, and only a header code of 1 leads to parsing the
 * envelope body. The result is accepted only if its smart-connect collection is present and
 * non-empty. Every failure in the response or the request is reported as an AtomException with
 * code 5056 through the repository's getAtomException, while network errors are forwarded as
 * received.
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

/**
 * The type Inventory response callback.
 */
class InventoryResponseCallback implements Callback<Response> {

    private final GetParamsCallback outer;

    /**
     * Instantiates a new Inventory response callback.
     *
     * @param outer the outer
     */
    InventoryResponseCallback(GetParamsCallback outer) {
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
                    InventoryBody inventoryBody =
                            Common.getObjectFromGSON(Common.getJSON(envelope.getBody(),
                                    LinkedTreeMap.class), InventoryBody.class);
                    // An inventory whose getSmartConnect() is null or empty, for example with zero
                    // entries, counts as a failure even though the header reported success. It
                    // yields 5056 without a server cause.
                    if (inventoryBody != null && inventoryBody.getSmartConnect() != null &&
                            !inventoryBody.getSmartConnect().isEmpty()) {
                        outer.callback.onSuccess(inventoryBody);
                    } else {
                        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                    }
                } else {
                    // A non-success header keeps the server code and message as the cause.
                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                    outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), exception)));
                }
            } else {
                // A missing header and a missing envelope both give a plain 5056 with no cause.
                outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
            }
        } else {
            outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
        }
    }

    @Override
    public void onError(AtomException throwable) {
        // Request errors are wrapped as the cause of a 5056 error.
        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), throwable)));
    }

    @Override
    public void onNetworkError(AtomException throwable) {
        // Network errors skip the repository wrapping and reach the caller as they were received.
        outer.callback.onNetworkError(throwable);
    }
}
