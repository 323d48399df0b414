/*
 * Parses the reply to the OpenVPN inventory GET and reports the outcome on the parent's callback.
 * The response body is serialized to JSON and read as an Envelope, then its Header is checked,
 * then its body is read as an InventoryBody. Every failed stage reports error code 5080 through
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

class OvpnInventoryResponseCallback implements Callback<Response> {

    final OvpnInventoryCallback parent;

    OvpnInventoryResponseCallback(OvpnInventoryCallback ovpnInventoryCallback) {
        this.parent = ovpnInventoryCallback;
    }

    @Override
    public void onSuccess(Response responseObject) {
        Envelope envelope;
        if ((envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(), LinkedTreeMap.class), Envelope.class)) != null) {
            Header header;
            if ((header = envelope.getHeader()) != null) {
                // Header code 1 is the only code treated as success.
                if (header.getCode() == 1) {
                    InventoryBody inventoryBody;
                    // Success needs a parsed body and a non-null, non-empty OVPN configuration
                    // list. An empty list is reported as 5080 rather than passed on.
                    if ((inventoryBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), InventoryBody.class)) != null && inventoryBody.getOvpnConfiguration() != null && !inventoryBody.getOvpnConfiguration().isEmpty()) {
                        parent.callback.onSuccess(inventoryBody);
                    } else {
                        parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5080, Errors.getErrorMessage(5080))));
                    }
                } else {
                    // The server's header code and message are kept as the cause inside the 5080
                    // error.
                    AtomAPIException atomApiException = new AtomAPIException(header.getCode(), header.getMessage());
                    parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5080, Errors.getErrorMessage(5080), atomApiException)));
                }
            } else {
                // A missing header gives 5080 with no cause attached.
                parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5080, Errors.getErrorMessage(5080))));
            }
        } else {
            parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5080, Errors.getErrorMessage(5080))));
        }
    }

    @Override
    public void onError(AtomException exception) {
        // A failure of the request itself is reported as 5080, with the original exception as its
        // cause.
        parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5080, Errors.getErrorMessage(5080), exception)));
    }

    @Override
    public void onNetworkError(AtomException atomException) {
        // Network errors skip the 5080 mapping and reach the caller unchanged.
        parent.callback.onNetworkError(atomException);
    }
}
