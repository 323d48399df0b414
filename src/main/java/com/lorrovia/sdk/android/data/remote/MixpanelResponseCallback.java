/*
 * Parses the reply to GetUrlCallback's GET into an MPBody for the caller. The envelope and its
 * header are checked in turn, and a header code of 1 leads to parsing the body. The checks and
 * dispatch sit in a try block, so any exception thrown there is also reported as a 5029 error. A
 * missing header is the one response case reported with code 5081 instead of 5029. Request errors
 * pass through getAtomException without a new outer code, and network errors are forwarded
 * unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.Header;
import com.lorrovia.sdk.android.data.model.mixpanel.MPBody;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

/**
 * The Mixpanel response callback.
 */
class MixpanelResponseCallback implements Callback<Response> {

    private final GetUrlCallback outer;

    /**
     * Instantiates a new Mixpanel response callback.
     *
     * @param outer the outer
     */
    MixpanelResponseCallback(GetUrlCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Response responseObject) {

        // This first parse sits outside the try block, so an exception thrown here is not turned
        // into a 5029 error by the catch below.
        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(),
                LinkedTreeMap.class), Envelope.class);
        // The try also surrounds the calls into the caller's callback. An exception thrown by the
        // caller's onSuccess is therefore caught and reported to the same callback's onError as
        // 5029.
        try {
            if (envelope != null) {
                Header header = envelope.getHeader();

                if (header != null) {
                    if (header.getCode() == 1) {
                        MPBody body =
                                Common.getObjectFromGSON(Common.getJSON(envelope.getBody(),
                                        LinkedTreeMap.class), MPBody.class);
                        // A success body with no MP event is reported as 5029.
                        if (body != null && body.getMpEvent() != null) {
                            outer.callback.onSuccess(body);
                        } else {
                            outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5029, Errors.getErrorMessage(5029), null)));
                        }

                    } else {
                        // Codes other than 1 keep the server code and message as the cause.
                        AtomAPIException exception = new AtomAPIException(header.getCode(), header.getMessage());
                        outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5029, Errors.getErrorMessage(5029), exception)));
                    }
                } else {
                    // A missing header gives 5081 directly as the outer code. In
                    // HeaderResponseCallback, by contrast, 5081 is only the cause of a 5029 error.
                    outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5081, Errors.getErrorMessage(5081), null)));
                }
            } else {
                outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5029, Errors.getErrorMessage(5029), null)));
            }
        } catch (Exception ex) {
            outer.callback.onError(outer.atomRepository.getAtomException(new AtomException(5029, Errors.getErrorMessage(5029), ex)));
        }
    }

    @Override
    public void onError(AtomException throwable) {
        // The request error goes to getAtomException as it is, keeping its own code rather than
        // being wrapped in 5029.
        outer.callback.onError(outer.atomRepository.getAtomException(throwable));
    }

    @Override
    public void onNetworkError(AtomException throwable) {
        outer.callback.onNetworkError(throwable);
    }
}
