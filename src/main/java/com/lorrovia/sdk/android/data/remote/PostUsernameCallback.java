/*
 * Once an access token is obtained, it POSTs the stored username to url on the app's domain as the
 * sUsername parameter, authorised with the decoded token. The reply goes to
 * ConnectionDetailsResponseCallback, which reads this object's callback and repository to report a
 * ConnectionDetails result or a 5044 error. Errors from the token step are forwarded unchanged.
 */
package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.data.callbacks.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * The type Post Username callback.
 */
class PostUsernameCallback implements Callback<AccessToken> {


    /**
     * Receives ConnectionDetails on success. ConnectionDetailsResponseCallback reaches it through
     * its outer reference.
     */
    final Callback callback;
    final String username;
    final String url;
    final AtomRepository atomRepository;

    /**
     * Instantiates a new Post Username callback.
     *
     * @param atomRepository the atom repository
     * @param username        the username
     * @param url            the url
     * @param callback       the callback
     */
    PostUsernameCallback(AtomRepository atomRepository,
                     String username,
                     String url,
                     Callback callback) {
        this.atomRepository = atomRepository;
        this.username = username;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccessToken responseObject) {
        // A fresh map is built for each call and holds the single key sUsername. A null username
        // is still put, since HashMap accepts null values.
        Map<String, String> params = new HashMap<>();
        params.put("sUsername", username);
        atomRepository.atomApiDataSource.postApiWebRequest(atomRepository.getDomainUrl(AtomManager.getAppInstance()),
                url, atomRepository.decAccessToken(responseObject.getAccessToken()),
                params, new ConnectionDetailsResponseCallback(this), true);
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
