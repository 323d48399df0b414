/*
 * Tags the outcome of one request for ApiInterceptor: a successful response, an unsuccessful
 * response, or a thrown exception.
 */
package com.lorrovia.sdk.android.network

import okhttp3.Request
import okhttp3.Response

sealed class ApiStatus {
    data class SUCCESS(val request: Request, val response: Response) : ApiStatus()
    data class FAIL(val request: Request, val response: Response) : ApiStatus()
    data class EXCEPTION(val request: Request, val exception: Exception) : ApiStatus()
}
