/*
 * Handles the reply to DeviceProtocolsCallback's GET and delivers the protocol list, not the whole
 * body, to the caller's CollectionCallback. The reply is parsed into an Envelope, and a header
 * code of 1 leads to parsing a ProtocolBody. The list must be non-null and have at least one
 * entry. Failures in the response or the request are reported as an AtomException with code 5068
 * through the repository's getAtomException, while network errors are passed on unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.Header;
import com.lorrovia.sdk.android.data.model.protocol.ProtocolBody;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

/**
 * The second half of the protocols request. It reads the caller callback and the repository
 * through the DeviceProtocolsCallback it was built with.
 */
class ProtocolsResponseCallback implements Callback<Response> {

    private final DeviceProtocolsCallback outer;

    /**
     * Instantiates a new Protocols response callback.
     *
     * @param outer the outer
     */
    ProtocolsResponseCallback(DeviceProtocolsCallback outer) {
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

                    ProtocolBody protocolBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(),
                            LinkedTreeMap.class), ProtocolBody.class);

                    // An empty list, of size 0, is treated like a missing one and reported as 5068
                    // with no server cause.
                    if (protocolBody != null && protocolBody.getProtocols() != null &&
                            protocolBody.getProtocols().size() > 0) {
                        // Only getProtocols() is passed on, which fits the collection-typed
                        // callback.
                        outer.callback.onSuccess(protocolBody.getProtocols());
                    } else {
                        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5068, Errors.getErrorMessage(5068))));
                    }
                } else {
                    // Other header codes keep the server code and message as the cause.
                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                    outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5068, Errors.getErrorMessage(5068), exception)));
                }
            } else {
                // A missing header or an unparseable envelope gives 5068 without a cause.
                outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5068, Errors.getErrorMessage(5068))));
            }
        } else {
            outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5068, Errors.getErrorMessage(5068))));
        }
    }

    @Override
    public void onError(AtomException throwable) {
        // Request errors become the cause of a 5068 error.
        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5068, Errors.getErrorMessage(5068), throwable)));
    }

    @Override
    public void onNetworkError(AtomException throwable) {
        outer.callback.onNetworkError(throwable);
    }
}
