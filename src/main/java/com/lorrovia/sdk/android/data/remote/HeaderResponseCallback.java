/*
 * Turns the reply to HeaderRequestCallback's GET into either the parsed Header or an error. The
 * body is parsed into an Envelope, and a header with code 1 is handed to the caller as the result
 * without parsing any body. Every failure on the success or request-error path goes out as an
 * AtomException with code 5029 through the repository's getAtomException, with a cause that
 * depends on what failed. Network errors go through getAtomThrowableException instead.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.Header;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

/**
 * The type Header response callback.
 */
class HeaderResponseCallback implements Callback<Response> {

    private final HeaderRequestCallback outer;

    /**
     * Instantiates a new Header response callback.
     *
     * @param outer the outer
     */
    HeaderResponseCallback(HeaderRequestCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Response responseObject) {

        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(),
                LinkedTreeMap.class), Envelope.class);
        if (envelope != null) {
            Header header = envelope.getHeader();
            if (header != null) {
                // Code 1 is the only success value, and the header object itself is the payload.
                if (header.getCode() == 1) {
                    outer.callback.onSuccess(header);
                } else {
                    // Any other code, such as 3, is kept together with the server message as the
                    // cause of a 5029 error.
                    AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                    outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5029, Errors.getErrorMessage(5029), exception)));
                }
            } else {
                // A missing header gets a 5081 cause. This sets it apart from the missing-envelope
                // case below, whose 5029 error has no cause.
                outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5029, Errors.getErrorMessage(5029), new AtomAPIException(5081, Errors.getErrorMessage(5081)))));
            }
        } else {
            outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5029, Errors.getErrorMessage(5029))));
        }
    }

    @Override
    public void onError(AtomException throwable) {
        // Request errors become the cause of a 5029 error.
        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5029, Errors.getErrorMessage(5029), throwable)));
    }

    @Override
    public void onNetworkError(AtomException throwable) {
        outer.callback.onNetworkError(outer.atomRepository.getAtomThrowableException(throwable));
    }
}
