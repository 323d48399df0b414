package com.lorrovia.sdk.android.common

import android.content.Context
import com.lorrovia.core.exceptions.AtomAPIException
import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.sdk.android.AtomManager
import com.lorrovia.sdk.android.Errors
import com.lorrovia.sdk.android.data.callbacks.Callback
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls

/**
 * The endpoint paths hold a {resellerId} placeholder that must be substituted before use.
 */
internal object AtomNetworkConfig {
    const val NETWORK_TIMEOUT: Long = 30
    const val S3_BASEURL = "https://assets.storage.example/"
    const val ENDPOINT_API_URL = "android/6.0.4/api_urls.json"
    const val ENDPOINT_REMOTE_CONFIG_JSON =
        "android/6.0.4/remoteconfig_{resellerId}.json"
    const val ENDPOINT_LOCALDATA_JSON =
        "android/6.0.4/localdata_{resellerId}.json"
    const val ENDPOINT_POLICY_JSON =
        "policy/android/6.0.4/policyjson_{resellerId}.json"

    /**
     * The one setting that points the SDK at another server, such as a replacement backend on
     * this machine: the system property lorrovia.sdk.serverUrl, read here alone. It takes the place
     * of the scheme and host of the API base and of the CDN files; unset, the given URL stays.
     */
    @JvmStatic
    fun serverUrl(url: String): String = System.getProperty("lorrovia.sdk.serverUrl")
        ?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url

    /**
     * A base URL set on the AtomManager configuration wins; otherwise the one from ApiUrls is
     * used, which also covers the case where no manager instance exists yet.
     */
    fun getDomainUrl(context: Context?): String {
        if (AtomManager.getInstance() != null) {
            val domainUrl = AtomManager.getInstance()!!.getAtomConfiguration().getBaseUrl()
            if (domainUrl != null) {
                return domainUrl
            }
        }
        return ApiUrls.getInstance(context).getBaseUrl()
    }


    /**
     * Handles retrofiter failure error
     * 1. Broken Network error
     * 2. Json api failure differs based on ok http library exception
     * @param t Throwable
     * @param callback
     */
    fun handlerFailureResponse(
        context: Context,
        t: Throwable,
        callback: Callback<*>
    ) {
        // Order matters: a JSON parse failure is reported as 5074 even while online, so it must be
        // checked before connectivity.
        if (Utils.isJsonException(t)) {
            callback.onError(
                AtomException(
                    5074,
                    Errors.getErrorMessage(5074),
                    AtomAPIException(
                        5154,
                        Utils.getLocalizedMessage(t)
                    )
                )
            )
        } else if (Utils.getInternetInfo(
            context
        ).isConnected
        ) {
            // Online but the call failed, so it is reported as an API error, not a network error.
            callback.onError(
                AtomException(
                    5029,
                    Errors.getErrorMessage(5029),
                    AtomAPIException(
                        5156,
                        Utils.getLocalizedMessage(t)
                    )
                )
            )
        } else {
            // Only this branch uses onNetworkError, so callers can tell offline failures apart
            // from API failures.
            callback.onNetworkError(
                AtomException(
                    5041,
                    Errors.getErrorMessage(5041),
                    AtomAPIException(
                        5157,
                        Utils.getLocalizedMessage(t)
                    )
                )
            )
        }
    }
}
