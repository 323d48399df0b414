/*
 * Fetches reseller-specific JSON files and the API URL list from fixed CDN addresses through
 * AtomPreVPNApi, and the connected location through AtomPostVpnApi. Every call runs inside
 * safeApiCall, which turns the response into an AtomNetworkResult. Untyped files go through
 * processRawResponse, and typed models go through processResponse. Context is used only to build
 * the location address.
 */
package com.lorrovia.sdk.android.data.remote

import android.content.Context
import com.lorrovia.sdk.android.LocationResponse
import com.lorrovia.sdk.android.PolicyJsonResponse
import com.lorrovia.sdk.android.common.AtomNetworkConfig
import com.lorrovia.sdk.android.data.AtomNetworkResult
import com.lorrovia.sdk.android.data.AtomPostVpnApi
import com.lorrovia.sdk.android.data.AtomPreVPNApi
import com.lorrovia.sdk.android.data.model.Envelope
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls
import com.lorrovia.sdk.android.data.processRawResponse
import com.lorrovia.sdk.android.data.processResponse
import com.lorrovia.sdk.android.data.safeApiCall
import javax.inject.Inject

internal class AtomVPNDatasourceImpl @Inject constructor(
    private val context: Context,
    private val atomPreVpnApi: AtomPreVPNApi,
    private val atomPostVpnApi: AtomPostVpnApi,
) : AtomVPNApiDatasource {

    override suspend fun getLocaldataJson(resellerId: String): AtomNetworkResult<Any> {
        // The placeholder is replaced after serverUrl runs, so it is swapped in whatever address
        // serverUrl returns, and every occurrence is replaced. For example, reseller id 42 gives
        // localdata_42.json.
        val url: String = AtomNetworkConfig.serverUrl("https://cdn.sdkhost.example/android/6.0.4/localdata_{resellerId}.json")
            .replace("{resellerId}", resellerId)
        // The result is typed as Any, so callers must interpret the raw body themselves.
        return safeApiCall { atomPreVpnApi.getLocaldataJson(url).processRawResponse() }
    }

    override suspend fun getRemoteConfigJson(resellerId: String): AtomNetworkResult<Any> {
        val url: String = AtomNetworkConfig.serverUrl("https://cdn.sdkhost.example/android/6.0.4/remoteconfig_{resellerId}.json")
            .replace("{resellerId}", resellerId)
        return safeApiCall { atomPreVpnApi.getRemoteConfigJson(url).processRawResponse() }
    }

    override suspend fun getPolicyJson(resellerId: String): AtomNetworkResult<PolicyJsonResponse> {
        // Unlike the two raw files, the policy file sits under the policy path and is parsed into
        // PolicyJsonResponse by processResponse.
        val url: String =
            AtomNetworkConfig.serverUrl("https://cdn.sdkhost.example/policy/android/6.0.4/policyjson_{resellerId}.json")
                .replace("{resellerId}", resellerId)
        return safeApiCall { atomPreVpnApi.getPolicyJson(url).processResponse() }
    }

    /**
     * Takes no reseller id, so every caller requests the same fixed file.
     */
    override suspend fun getApiUrls(): AtomNetworkResult<ApiUrls> =
        safeApiCall {
            atomPreVpnApi.getApiUrl(AtomNetworkConfig.serverUrl("https://cdn.sdkhost.example/android/6.0.4/api_urls.json"))
                .processResponse()
        }


    override suspend fun getConnectedLocationInfo(
        token: String?,
    ): AtomNetworkResult<Envelope<LocationResponse>> {
        // The address is the domain URL joined to the IP-location path held by the ApiUrls
        // instance for this context, so it reflects whatever both hold at call time.
        val url = AtomNetworkConfig.getDomainUrl(context) + ApiUrls.getInstance(context)
            .getIpmanagement_getIPlocation()
        // The token is passed on unchanged, including when it is null.
        return safeApiCall { atomPostVpnApi.getConnectedLocationInfo(url, token).processRawResponse() }
    }

}
