/*
 * Declares the suspending remote calls the data layer makes, each result wrapped in
 * AtomNetworkResult rather than returned bare. Three calls are keyed by a reseller id, one fetches
 * the API URL list, and one takes an optional token.
 */
package com.lorrovia.sdk.android.data.remote

import com.lorrovia.sdk.android.LocationResponse
import com.lorrovia.sdk.android.PolicyJsonResponse
import com.lorrovia.sdk.android.data.AtomNetworkResult
import com.lorrovia.sdk.android.data.model.Envelope
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls

internal interface AtomVPNApiDatasource {
    suspend fun getApiUrls(): AtomNetworkResult<ApiUrls>

    suspend fun getPolicyJson(resellerId: String): AtomNetworkResult<PolicyJsonResponse>

    suspend fun getRemoteConfigJson(resellerId: String): AtomNetworkResult<Any>

    suspend fun getLocaldataJson(resellerId: String): AtomNetworkResult<Any>

    suspend fun getConnectedLocationInfo(token: String?): AtomNetworkResult<Envelope<LocationResponse>>
}
