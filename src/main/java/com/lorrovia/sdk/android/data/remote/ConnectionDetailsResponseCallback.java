/*
 * Handles the response to the username POST started by PostUsernameCallback. It parses the
 * Retrofit body into an Envelope, checks its Header, and converts the envelope body into
 * ConnectionDetails for the caller's callback, which it reads through the outer object. Each
 * failure on the success path is reported as an AtomException with code 5044 passed through the
 * repository's getAtomException: a missing envelope, a missing header, a header code other than 1,
 * or a body that yields no details. Request errors are wrapped the same way, while network errors
 * go through getAtomThrowableException instead.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.Header;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

/**
 * The type connection details response callback.
 */
class ConnectionDetailsResponseCallback implements Callback<Response> {

    /**
     * Supplies both the final caller callback and the repository used to wrap errors, and is set
     * once per response.
     */
    private final PostUsernameCallback outer;

    /**
     * Instantiates a new connection details response callback.
     *
     * @param outer the outer
     */
    ConnectionDetailsResponseCallback(PostUsernameCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Response responseObject) {

        // The body is turned into JSON through a LinkedTreeMap and then parsed as an Envelope. The
        // result may be null, which the check below reports as 5044.
        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(),
                LinkedTreeMap.class), Envelope.class);
        if (envelope != null) {
            Header header = envelope.getHeader();
            if (header != null) {
                // Only header code 1 counts as success. Code 0 or 2, for example, goes to the else
                // branch, where the server's code and message are kept as the cause inside a 5044
                // error.
                if (header.getCode() == 1) {
                    ConnectionDetails connectionDetails =
                            Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                                    ConnectionDetails.class);
                    // A success header whose body yields no ConnectionDetails still fails with
                    // 5044, but without a server cause.
                    if (connectionDetails != null) {
                        outer.callback.onSuccess(connectionDetails);
                    } else {
                        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5044, Errors.getErrorMessage(5044))));
                    }
                } else {
                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                    outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5044, Errors.getErrorMessage(5044), exception)));
                }
            } else {
                outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5044, Errors.getErrorMessage(5044))));
            }
        } else {
            outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5044, Errors.getErrorMessage(5044))));
        }
    }

    @Override
    public void onError(AtomException throwable) {
        // Request-level errors become the cause of a 5044 error, so the caller sees the same outer
        // code as for a bad response.
        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5044, Errors.getErrorMessage(5044), throwable)));
    }

    @Override
    public void onNetworkError(AtomException throwable) {
        // Network failures keep their own route to onNetworkError rather than being folded into
        // 5044.
        outer.callback.onNetworkError(outer.atomRepository.getAtomThrowableException(throwable));
    }
}
