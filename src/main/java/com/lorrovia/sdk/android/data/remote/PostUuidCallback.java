/*
 * Once an access token arrives, it POSTs the stored uuid to url as the uuid parameter with the
 * decoded token. The reply goes to VpnUserResponseCallback, which reports a VpnUserModel or an
 * error through this object's callback. Unlike the other token-step callbacks here, a failure to
 * get the token is not passed on as received. It is wrapped as the cause of an AtomAPIException
 * with code 5034, for both errors and network errors.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.data.callbacks.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * The type Post uuid callback.
 */
class PostUuidCallback implements Callback<AccessToken> {


    /**
     * The final receiver, which VpnUserResponseCallback reaches through its outer field.
     */
    final Callback callback;
    final String uuid;
    final String url;
    final AtomRepository atomRepository;

    /**
     * Instantiates a new Post uuid callback.
     *
     * @param atomRepository the atom repository
     * @param uuid           the uuid
     * @param url            the url
     * @param callback       the callback
     */
    PostUuidCallback(AtomRepository atomRepository,
                     String uuid,
                     String url,
                     Callback callback) {
        this.atomRepository = atomRepository;
        this.uuid = uuid;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // A new map holds only the uuid entry for this request.
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        atomRepository.atomApiDataSource.postApiWebRequest(atomRepository.getDomainUrl(AtomManager.getAppInstance()),
                url, atomRepository.decAccessToken(responseObject.getAccessToken()),
                params, new VpnUserResponseCallback(this), true);
    }

    @Override
    public void onError(AtomException throwable) {
        // Token errors are wrapped in 5034, so they carry the same outer code as failures of the
        // user request itself.
        callback.onError(new AtomAPIException(5034, Errors.getErrorMessage(5034), throwable));
    }

    @Override
    public void onNetworkError(AtomException throwable) {
        // Network errors also get the 5034 wrapper, but they still go to onNetworkError.
        callback.onNetworkError(new AtomAPIException(5034, Errors.getErrorMessage(5034), throwable));
    }
}
