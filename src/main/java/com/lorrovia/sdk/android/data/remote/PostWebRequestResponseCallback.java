/*
 * Interprets the reply to the request sent by PostWebRequestTokenCallback through
 * postApiWebRequest, yielding a VerifyHost on success or an AtomException. The body is converted
 * and parsed as an Envelope, and a header code of 1 with a parsable VerifyHost body is success.
 * Other codes from 70301 through 70400 may map to a specific SDK error. Codes outside that range
 * keep the server's own code with the message for 5085. A missing envelope or header is reported
 * through onNetworkError.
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
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

class PostWebRequestResponseCallback implements Callback<Response> {

    final PostWebRequestTokenCallback tokenCallback;

    PostWebRequestResponseCallback(PostWebRequestTokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }


    @Override
    public void onSuccess(Response responseObject) {

        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(), LinkedTreeMap.class), Envelope.class);
        if(envelope != null){
            Header header = envelope.getHeader();
            if(header != null){
                if(header.getCode() == 1){
                    VerifyHost verifyHost = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), VerifyHost.class);
                    // No field of the VerifyHost is checked, so any non-null parse result counts
                    // as success, unlike the host and city list checks in the other response
                    // callbacks.
                    if(verifyHost != null){
                        tokenCallback.callback.onSuccess(verifyHost);
                    }else{
                        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5085, Errors.getErrorMessage(5085))));
                    }
                }else {
                    AtomAPIException apiException = new AtomAPIException(header.getCode(), header.getMessage());
                    // API codes in this range may map to a specific SDK error
                    if(header.getCode() >= 70301 && header.getCode() <= 70400){
                        int errorcode = 5085;
                        String errorMessage = Errors.getErrorMessage(5085);
                        ErrorMask mappedError = Errors.getMappedError(header.getCode());
                        if (mappedError != null){
                            errorcode = mappedError.getCode();
                            errorMessage = mappedError.getMessage();
                        }
                        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(errorcode, errorMessage, apiException)));
                    }else {
                        // Outside the range, for example with code 80000, the AtomException
                        // carries 80000 itself with the message for 5085, and the AtomAPIException
                        // keeps the server's message.
                        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(header.getCode(), Errors.getErrorMessage(5085), apiException)));
                    }
                }

            }else{
                tokenCallback.callback.onNetworkError(tokenCallback.repository.getAtomException(new AtomException(5085, Errors.getErrorMessage(5085))));
            }
        }else {
            tokenCallback.callback.onNetworkError(tokenCallback.repository.getAtomException(new AtomException(5085, Errors.getErrorMessage(5085))));
        }
    }

    @Override
    public void onError(AtomException exception) {
        // Request-level errors become the cause of a 5085 error. Network errors skip that wrapping
        // and go through getAtomThrowableException.
        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5085, Errors.getErrorMessage(5085), exception)));
    }

    @Override
    public void onNetworkError(AtomException exception) {
        tokenCallback.callback.onNetworkError(tokenCallback.repository.getAtomThrowableException(exception));
    }
}
