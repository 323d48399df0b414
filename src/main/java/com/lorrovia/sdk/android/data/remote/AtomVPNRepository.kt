/*
 * Runs SDK network requests on a shared IO coroutine scope and hands each result to a Callback
 * supplied by the caller. The location lookup gets a token from Authentication and checks that the
 * VPN reports CONNECTED. It then decrypts the token through AtomManager, calls the datasource, and
 * checks the status again before it unwraps the response envelope. The reseller config and URL
 * lookups call the datasource directly and switch to the main dispatcher before invoking the
 * callback. Only the location request keeps its Job, so only it can be cancelled.
 */
package com.lorrovia.sdk.android.data.remote

import android.content.Context
import com.lorrovia.core.exceptions.AtomAPIException
import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.sdk.android.AtomManager
import com.lorrovia.sdk.android.Errors
import com.lorrovia.sdk.android.LocationResponse
import com.lorrovia.sdk.android.PolicyJsonResponse
import com.lorrovia.sdk.android.common.AtomNetworkConfig
import com.lorrovia.sdk.android.common.AutomationLogs
import com.lorrovia.sdk.android.data.AtomNetworkResult
import com.lorrovia.sdk.android.data.callbacks.Callback
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines-based repository wrapping [AtomVPNApiDatasource].
 */
internal class AtomVPNRepository @Inject constructor(
    private val context: Context,
    private val atomVPNApiDatasource: AtomVPNApiDatasource
) {

    /**
     * Every request shares this scope, and each public method launches its own coroutine on it, so
     * calls return at once and results arrive only through the callback.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Holds the most recent location request only, so a second call to getConnectedLocationInfo
     * overwrites it and the earlier job can no longer be cancelled through this class.
     */
    private var connectedLocationApiJob: Job? = null

    companion object {
        /**
         * Error code reported when the location response has no body or no header.
         */
        private const val ATOM_GEOLOCATION_ERROR = 5110
    }

    /**
     * Unlike the other requests, this one invokes its callback on the IO dispatcher, not the main
     * thread. Some paths invoke no callback at all: when there is no AtomManager instance, when
     * the status before the call is not CONNECTED, or when the status changes before the response
     * is handled.
     */
    fun getConnectedLocationInfo(callback: Callback<LocationResponse>) {
        connectedLocationApiJob = scope.launch {
            // A token failure goes straight to the callback, and the location API is not called.
            val accessTokenResponse = Authentication.getInstance()
                .getToken()

            when (accessTokenResponse) {
                is AtomNetworkResult.Error -> {
                    callback.onError(accessTokenResponse.exception)
                    return@launch
                }
                is AtomNetworkResult.Success -> {
                    val atomManager = AtomManager.getInstance() ?: return@launch
                    val currentStatus = atomManager.getCurrentVpnStatus(atomManager.mContext)
                    // The status string is compared case-insensitively, so "connected" also
                    // passes.
                    if ("CONNECTED".equals(currentStatus, ignoreCase = true)) {
                        when (val locationResponse =
                            atomVPNApiDatasource.getConnectedLocationInfo(decAccessToken(accessTokenResponse.data.accessToken))) {
                            is AtomNetworkResult.Error -> {
                                // Network and HTTP failures go through the shared failure handler,
                                // which receives the callback, and are then logged for automation.
                                AtomNetworkConfig.handlerFailureResponse(
                                    context,
                                    locationResponse.exception,
                                    callback
                                )
                                AutomationLogs.printAPIResponseGetLocation(locationResponse.exception.errorMessage)
                            }
                            is AtomNetworkResult.Success -> {
                                // The status is read again because the VPN may have dropped while
                                // the request was in flight, and a result that arrives after that
                                // is discarded without a callback.
                                val currentVpnStatus =
                                    atomManager.getCurrentVpnStatus(atomManager.mContext)
                                if ("CONNECTED".equals(
                                        currentVpnStatus,
                                        ignoreCase = true
                                    )
                                ) {
                                    val envelope = locationResponse.data ?: run {
                                        callback.onError(
                                            AtomException(
                                                ATOM_GEOLOCATION_ERROR,
                                                Errors.getErrorMessage(ATOM_GEOLOCATION_ERROR)
                                            )
                                        )
                                        return@launch
                                    }

                                    // A positive header code means success. Code 1 delivers the
                                    // body, while code 0 or -2 becomes an AtomAPIException that
                                    // carries that code and message and is marked as an API error.
                                    if (envelope.header == null) {
                                        callback.onError(
                                            AtomException(
                                                ATOM_GEOLOCATION_ERROR,
                                                Errors.getErrorMessage(ATOM_GEOLOCATION_ERROR)
                                            )
                                        )
                                    } else if (envelope.header.code > 0) {
                                        callback.onSuccess(envelope.body)
                                    } else {
                                        val exception = AtomAPIException(
                                            envelope.header.code,
                                            envelope.header.message
                                        ).apply { setApiError(true) }
                                        callback.onError(exception)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the pending location job, if there is one, and clears the reference so a later
     * cancel has nothing to act on.
     */
    fun cancelConnectedLocationInfoApiRequest() {
        connectedLocationApiJob?.let {
            it.isActive
            connectedLocationApiJob?.cancel()
        }
        connectedLocationApiJob = null
    }

    fun getLocaldataJson(resellerId: Int, callback: Callback<Any>) {
        scope.launch {
            val result = atomVPNApiDatasource.getLocaldataJson(resellerId.toString())
            // The datasource result is produced on IO, and only the callback runs on the main
            // thread.
            withContext(Dispatchers.Main) {
                when (result) {
                    is AtomNetworkResult.Success -> callback.onSuccess(result.data)
                    is AtomNetworkResult.Error -> callback.onError(result.exception)
                }
            }
        }
    }

    /**
     * Same flow as getLocaldataJson, for the remote configuration endpoint, with the reseller id
     * sent as its decimal string.
     */
    fun getRemoteConfigJson(resellerId: Int, callback: Callback<Any>) {
        scope.launch {
            val result = atomVPNApiDatasource.getRemoteConfigJson(resellerId.toString())
            withContext(Dispatchers.Main) {
                when (result) {
                    is AtomNetworkResult.Success -> callback.onSuccess(result.data)
                    is AtomNetworkResult.Error -> callback.onError(result.exception)
                }
            }
        }
    }

    /**
     * Same flow, but the success value is typed as PolicyJsonResponse.
     */
    fun getPolicyJson(resellerId: Int, callback: Callback<PolicyJsonResponse>) {
        scope.launch {
            val result = atomVPNApiDatasource.getPolicyJson(resellerId.toString())
            withContext(Dispatchers.Main) {
                when (result) {
                    is AtomNetworkResult.Success -> callback.onSuccess(result.data)
                    is AtomNetworkResult.Error -> callback.onError(result.exception)
                }
            }
        }
    }

    /**
     * Same flow with no reseller id.
     */
    fun getApiUrls(callback: Callback<ApiUrls>) {
        scope.launch {
            val result = atomVPNApiDatasource.getApiUrls()
            withContext(Dispatchers.Main) {
                when (result) {
                    is AtomNetworkResult.Success -> callback.onSuccess(result.data)
                    is AtomNetworkResult.Error -> callback.onError(result.exception)
                }
            }
        }
    }

    /**
     * A null token becomes an empty string. Otherwise, when an AtomManager exists, the token is
     * replaced by the result of atomManager.decrypt.
     */
    private fun decAccessToken(accessToken: String?): String {
        // Without an AtomManager the token is passed through unchanged
        var decryptedToken = accessToken ?: ""
        AtomManager.getInstance()?.let { atomManager ->
            if (accessToken != null) {
                decryptedToken = atomManager.decrypt(accessToken)!!
            }
        }
        return decryptedToken
    }
}
