/*
 * Reads the reply to the speed test POST, stores the raw JSON, and turns the reply into a
 * SpeedTestBody or an SDK error for the parent's callback. The body is serialized once, saved
 * under "key_speed_test_response", and then parsed as an Envelope. A missing envelope gives 5013,
 * and a missing header gives 5012. A header code of 1 with a missing or empty server queue gives
 * 5014. Other header codes are mapped to SDK codes, and Errors.getMappedError can override both
 * the code and the message.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.ErrorMask;
import com.lorrovia.sdk.android.data.model.Header;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

class SpeedTestResponseCallback implements Callback<Response> {

    final SpeedTestRequestCallback parent;

    SpeedTestResponseCallback(SpeedTestRequestCallback speedTestRequestCallback) {
        this.parent = speedTestRequestCallback;
    }

    @Override
    public void onSuccess(Response responseObject) {
        responseObject.toString();
        String response = Common.getJSON(responseObject.body(), LinkedTreeMap.class);
        // The reply is saved before any parsing, so even an unparseable or failed reply is stored.
        parent.atomRepository.saveSpeedTestRequestResponse("key_speed_test_response", response);
        Envelope envelope;
        if ((envelope = Common.getObjectFromGSON(response, Envelope.class)) != null) {
            Header header;
            if ((header = envelope.getHeader()) != null) {
                // Header code 1 is the only success code.
                if (header.getCode() == 1) {
                    SpeedTestBody speedTestBody;
                    if ((speedTestBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), SpeedTestBody.class)) != null && speedTestBody.getServerQueue() != null && !speedTestBody.getServerQueue().isEmpty()) {
                        // The header is copied onto the body so the caller receives it together
                        // with the server queue.
                        speedTestBody.setHeader(header);
                        parent.callback.onSuccess(speedTestBody);
                    } else {
                        parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5014, Errors.getErrorMessage(5014))));
                    }
                } else {
                    // The server's code and message travel as the cause of whichever SDK error is
                    // produced below.
                    AtomAPIException atomAPIException = new AtomAPIException(header.getCode(), header.getMessage());
                    // Map known API header codes to SDK error codes; anything else is a generic failure
                    int code = 5029;
                    // Of the listed header codes, 1008, 1009, 1030 and 40019 get their own SDK
                    // codes, and the rest become 5014. For example, header 1030 gives 5071 and
                    // header 1003 gives 5014, while an unlisted code such as 1001 keeps 5029.
                    if (header.getCode() == 1002 || header.getCode() == 11002 || header.getCode() == 40019 || header.getCode() == 1003 || header.getCode() == 1004 || header.getCode() == 1005 || header.getCode() == 1006 || header.getCode() == 1008 || header.getCode() == 1009 || header.getCode() == 1012 || header.getCode() == 1013 || header.getCode() == 1014 || header.getCode() == 1016 || header.getCode() == 1017 || header.getCode() == 1051 || header.getCode() == 1030 || header.getCode() == 1031) {
                        if (header.getCode() == 1008) {
                            code = 5077;
                        } else if (header.getCode() == 1009) {
                            code = 5078;
                        } else if (header.getCode() == 1030) {
                            code = 5071;
                        } else if (header.getCode() == 40019) {
                            code = 5172;
                        } else {
                            code = 5014;
                        }
                    }
                    String message = Errors.getErrorMessage(code);
                    ErrorMask mask;
                    // When Errors.getMappedError returns a mask for the header code, its code and
                    // message replace those chosen above. The if-chain therefore decides the
                    // result only when no mask exists.
                    if ((mask = Errors.getMappedError(header.getCode())) != null) {
                        code = mask.getCode();
                        message = mask.getMessage();
                    }
                    parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(code, message, atomAPIException)));
                }
            } else {
                // An envelope without a header is reported as 5012, which is distinct from the
                // 5013 used when the envelope itself cannot be parsed.
                parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5012, Errors.getErrorMessage(5012))));
            }
        } else {
            parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5013, Errors.getErrorMessage(5013))));
        }
    }

    @Override
    public void onError(AtomException exception) {
        exception.getMessage();
        // A failure of the request itself is wrapped as 5014, with the original exception as its
        // cause.
        parent.callback.onError(parent.atomRepository.getAtomException(new AtomException(5014, Errors.getErrorMessage(5014), exception)));
    }

    @Override
    public void onNetworkError(AtomException atomNetworkException) {
        // Network errors get no SDK code here; they pass through getAtomThrowableException before
        // reaching the caller.
        parent.callback.onNetworkError(parent.atomRepository.getAtomThrowableException(atomNetworkException));
    }
}
