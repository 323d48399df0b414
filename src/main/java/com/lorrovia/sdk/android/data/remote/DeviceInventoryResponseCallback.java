/*
 * Parses the reply to the device inventory GET and reports the outcome on the parent's callback.
 * The response body is serialized to JSON and read as an Envelope, then its Header is checked,
 * then its body is read as an InventoryBody. Every failed stage reports error code 5056 through
 * atomRepository.getAtomException, so the caller sees one code for all failures except network
 * ones.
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

class DeviceInventoryResponseCallback implements Callback<Response> {

    final DeviceInventoryCallback parent;

    DeviceInventoryResponseCallback(DeviceInventoryCallback deviceInventoryCallback) {
        this.parent = deviceInventoryCallback;
    }

    @Override
    public void onSuccess(Response responseObject) {
        Envelope envelope;
        if ((envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(), LinkedTreeMap.class), Envelope.class)) != null) {
            Header header;
            // A missing header gives the same 5056 error, with no cause attached.
            if ((header = envelope.getHeader()) != null) {
                // Header code 1 is the only code treated as success, and every other code goes to
                // the else branch.
                if (header.getCode() == 1) {
                    InventoryBody inventoryBody;
                    // Success needs all three of these: a parsed body, a non-null countries list,
                    // and at least one entry in it. An empty list is reported as an error rather
                    // than passed on as an empty inventory.
                    if ((inventoryBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class)) != null && inventoryBody.getCountries() != null && !inventoryBody.getCountries().isEmpty()) {
                        parent.callback.onSuccess(inventoryBody);
                    } else {
                        parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
                    }
                } else {
                    // The server's header code and message are kept as the cause inside the 5056
                    // error, so the caller can still inspect them.
                    AtomAPIException atomApiException = new AtomAPIException(header.getCode(), header.getMessage());
                    parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), atomApiException)));
                }
            } else {
                parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
            }
        } else {
            parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056))));
        }
    }

    @Override
    public void onError(AtomException exception) {
        // A failure of the request itself is also reported as 5056, with the original exception as
        // its cause.
        parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5056, Errors.getErrorMessage(5056), exception)));
    }

    @Override
    public void onNetworkError(AtomException atomException) {
        // Network errors skip the 5056 mapping and reach the caller unchanged.
        parent.callback.onNetworkError(atomException);
    }
}
