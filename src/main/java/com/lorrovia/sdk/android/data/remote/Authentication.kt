/*
 * Gets an access token from AtomManager, encrypts its string fields in place, and reports the
 * outcome either through a Callback from a new IO coroutine or as an AtomNetworkResult from a
 * suspend call. A null token becomes AtomException 5005 flagged as an API error. A thrown
 * AtomException keeps its code but gets the same flag. Any other exception is replaced by an
 * unflagged 5005.
 */
package com.lorrovia.sdk.android.data.remote

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.models.AccessToken
import com.lorrovia.sdk.android.AtomManager
import com.lorrovia.sdk.android.Errors
import com.lorrovia.sdk.android.data.AtomNetworkResult
import com.lorrovia.sdk.android.data.callbacks.Callback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The private constructor blocks direct creation, so this is reached only through getInstance().
 */
class Authentication private constructor() {
    companion object {
        /**
         * Created on the first getInstance() call and reused after that.
         */
        private var authentication: Authentication? = null

        fun getInstance(): Authentication {
            if (authentication == null) {
                authentication = Authentication()
            }
            return authentication!!
        }

    }

    /**
     * Changes the given token object itself, so the caller's reference sees ciphertext. It does
     * nothing if the token is null or AtomManager has no instance, and null fields stay null.
     */
    internal fun encAccessToken(accessToken: AccessToken?){
       val instance =  AtomManager.getInstance() ?: return
       if (null != accessToken){
          accessToken.accessToken?.let { accessToken.accessToken =  instance.encrypt(it) }
          accessToken.refreshToken?.let { accessToken.refreshToken = instance.encrypt(it) }
          accessToken.resellerUid?.let { accessToken.resellerUid = instance.encrypt(it) }
       }
    }

    /**
     * Mutates and returns the same exception object rather than a copy.
     */
    internal fun getAtomException(exception: AtomException): AtomException {
        exception.setApiError(true)
        return  exception
    }

    fun authenticate(callback: Callback<AccessToken>) {
        // A new scope is made for each call and is not kept, so the caller cannot cancel the work,
        // and the callback runs on an IO thread.
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            try {
                // Null here means either AtomManager has no instance or no token came back; both
                // cases end in 5005.
                val token = AtomManager.getInstance()?.getAccessToken()
                // Runs before the null check; encAccessToken itself ignores null.
                encAccessToken(token)
                if (token != null) {
                    callback.onSuccess(token)
                } else {
                    callback.onError(
                        getAtomException(
                            AtomException(
                                5005,
                                Errors.getErrorMessage(5005)
                            )
                        )
                    )
                }
            } catch (e: Exception) {
                // An exception thrown by getAccessToken or encrypt keeps its own code.
                if (e is AtomException) {
                    callback.onError(getAtomException(e))
                } else {
                    callback.onError(AtomException(5005, Errors.getErrorMessage(5005)))
                }
            }
        }
    }

    /**
     * Has the same outcomes as authenticate, but returns them; withContext lets callers suspend
     * from any dispatcher.
     */
    suspend fun getToken(): AtomNetworkResult<AccessToken> = withContext(Dispatchers.IO) {
        try {
            val token = AtomManager.getInstance()?.getAccessToken()
            encAccessToken(token)
            if (token != null) {
                AtomNetworkResult.Success(token)
            } else {
                AtomNetworkResult.Error(
                    getAtomException(
                        AtomException(
                            5005,
                            Errors.getErrorMessage(5005)
                        )
                    )
                )
            }
        } catch (e: Exception) {
            val exception = if (e is AtomException) getAtomException(e) else AtomException(
                5005,
                Errors.getErrorMessage(5005)
            )
            AtomNetworkResult.Error(exception)
        }
    }

}
