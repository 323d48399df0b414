/*
 * Runs once an access token is obtained. It sends a GET to url on the app's domain with the
 * decoded token and the given params, and hands the reply to InventoryResponseCallback. That
 * handler reports back through this object's callback and repository. Errors from getting the
 * token are forwarded to the callback untouched.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

import java.util.Map;

/**
 * The type Get Params callback.
 */
class GetParamsCallback implements Callback<AccessToken> {
    final Callback callback;
    /**
     * The caller's map is stored by reference, so changes the caller makes to it before the token
     * arrives appear in the request.
     */
    final Map<String, String> params;
    final String url;
    final AtomRepository atomRepository;

    /**
     * Instantiates a new Get Params callback.
     *
     * @param atomRepository the atom repository
     * @param url            the url
     * @param params         the params
     * @param callback       the callback
     */
    GetParamsCallback(AtomRepository atomRepository, String url, Map<String, String> params, Callback callback) {
        this.atomRepository = atomRepository;
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // The repository decodes the token before it is used to authorise the GET.
        atomRepository.atomApiDataSource.getApiWebRequest(atomRepository.getDomainUrl(AtomManager.getAppInstance()),
                url, atomRepository.decAccessToken(responseObject.getAccessToken()),
                params, null, null, null,
                new InventoryResponseCallback(this), true);
    }

    @Override
    public void onError(AtomException throwable) {
        callback.onError(throwable);
    }

    @Override
    public void onNetworkError(AtomException throwable) {
        callback.onNetworkError(throwable);
    }
}
