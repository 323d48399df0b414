/*
 * Interprets the reply to the JSON POST started by PostJsonTokenCallback, delivering a
 * MultipleDedicatedDNSBody or an AtomException to the caller's callback. The body is parsed into
 * an Envelope, and a header code of 1 with a non-null host list marks success. Failure codes
 * default to 5085, but API codes from 70301 through 70315 may be replaced by a mapped SDK error. A
 * missing envelope or header is reported through onNetworkError rather than onError.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.MultipleDedicatedDNSBody;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.ErrorMask;
import com.lorrovia.sdk.android.data.model.Header;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

class PostJsonResponseCallback implements Callback<Response> {

    final PostJsonTokenCallback tokenCallback;

    PostJsonResponseCallback(PostJsonTokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }


    @Override
    public void onSuccess(Response responseObject) {

        Envelope envelope = Common.getObjectFromGSON(Common.getJSON(responseObject.body(), LinkedTreeMap.class), Envelope.class);
        if(envelope != null){
            Header header = envelope.getHeader();
            if(header != null){
                if(header.getCode() == 1){
                    MultipleDedicatedDNSBody multipleDedicatedDNSBody = Common.getObjectFromGSON(Common.getJSON(envelope.getBody(), LinkedTreeMap.class), MultipleDedicatedDNSBody.class);
                    // Only a null host list fails here; an empty list is still passed to
                    // onSuccess.
                    if(multipleDedicatedDNSBody != null && multipleDedicatedDNSBody.getHosts() != null){
                        tokenCallback.callback.onSuccess(multipleDedicatedDNSBody);
                    }else{
                        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5085, Errors.getErrorMessage(5085))));
                    }
                }else {
                    AtomAPIException apiException = new AtomAPIException(header.getCode(), header.getMessage());
                    // API codes in this range may map to a specific SDK error
                    if(header.getCode() >= 70301 && header.getCode() <= 70315){
                        int errorcode = 5085;
                        String errorMessage = Errors.getErrorMessage(5085);
                        ErrorMask mappedError = Errors.getMappedError(header.getCode());
                        if (mappedError != null){
                            errorcode = mappedError.getCode();
                            errorMessage = mappedError.getMessage();
                        }
                        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(errorcode, errorMessage, apiException)));
                    }else {
                        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5085, Errors.getErrorMessage(5085), apiException)));
                    }
                }

            }else{
                // An envelope without a header goes to onNetworkError, not onError, so callers see
                // it on the network path, as they do when the envelope itself is null.
                tokenCallback.callback.onNetworkError(tokenCallback.repository.getAtomException(new AtomException(5085, Errors.getErrorMessage(5085))));
            }
        }else {
            tokenCallback.callback.onNetworkError(tokenCallback.repository.getAtomException(new AtomException(5085, Errors.getErrorMessage(5085))));
        }
    }

    @Override
    public void onError(AtomException exception) {
        // A request-level error is wrapped as the cause of a 5085 error. onNetworkError below does
        // no such wrapping and passes its exception through getAtomThrowableException.
        tokenCallback.callback.onError(tokenCallback.repository.getAtomException(new AtomException(5085, Errors.getErrorMessage(5085), exception)));
    }

    @Override
    public void onNetworkError(AtomException exception) {
        tokenCallback.callback.onNetworkError(tokenCallback.repository.getAtomThrowableException(exception));
    }
}
