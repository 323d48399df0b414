/*
 * Retrofit GET endpoints that each take their URL at call time. Two return Envelope-wrapped
 * models, whose shape matches processResponse. The other two return untyped Response<Any> bodies,
 * whose shape matches processRawResponse.
 */
package com.lorrovia.sdk.android.data

import com.lorrovia.sdk.android.PolicyJsonResponse
import com.lorrovia.sdk.android.data.model.Envelope
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

internal interface AtomPreVPNApi {
    @GET
    suspend fun getApiUrl(@Url url: String): Response<Envelope<ApiUrls>>

    @GET
    suspend fun getPolicyJson(@Url url:String): Response<Envelope<PolicyJsonResponse>>

    @GET
    suspend fun getRemoteConfigJson(@Url url:String): Response<Any>

    @GET
    suspend fun getLocaldataJson(@Url url:String): Response<Any>
}
