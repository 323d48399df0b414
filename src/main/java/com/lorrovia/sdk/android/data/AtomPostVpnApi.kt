/*
 * Declares a Retrofit GET for connected-location data, with the full URL supplied at call time.
 */
package com.lorrovia.sdk.android.data

import com.lorrovia.sdk.android.LocationResponse
import com.lorrovia.sdk.android.data.model.Envelope

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

internal interface AtomPostVpnApi {
    @GET
    suspend fun getConnectedLocationInfo(
        @Url
        url: String,
        @Header("X-AccessToken")
        token: String?
    ): Response<Envelope<LocationResponse>>
}
