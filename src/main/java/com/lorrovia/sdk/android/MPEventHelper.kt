/*
 * Turns OkHttp request and response data into a flat JSONObject of Sdk_-prefixed keys and reports
 * it to MPAnalyticsManager as an API success, failure or error event. Callers build the params
 * with buildHttpParams and may rewrite or tag them with alterClientIpInHttpParams and
 * addIsSourceIpToHttpParams. They then pass the params with the raw response text to sendMPEvents,
 * which picks the event kind from the response envelope. Most steps catch and print their own
 * exceptions.
 */
package com.lorrovia.sdk.android

import android.text.TextUtils
import com.lorrovia.sdk.android.common.Common
import com.lorrovia.sdk.android.common.Utils
import com.lorrovia.sdk.android.data.model.Envelope
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

object MPEventHelper {

    /**
     * Catches only JSONException. Anything else the tracker throws propagates, and sendMPEvents
     * covers that with its own catch.
     */
    private fun publishApiSuccessEvent(
        connectionDetails: ConnectionDetails?, jsonObject: JSONObject?
    ) {
        try {
            MPAnalyticsManager.trackApiSuccessEvent(connectionDetails, jsonObject)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    /**
     * Parses the Sdk_APIHttpResponse string, replaces body.ip.client_ip and puts the re-serialized
     * text back, mutating and returning httpParams. For example, client_ip "a" with alteredIP "b"
     * ends up as "b". If the key is absent, the text is not an object, or body or ip is missing,
     * the exception is dropped and httpParams comes back unchanged, because the edits touch only
     * the parsed copy until the final put.
     */
    fun alterClientIpInHttpParams(httpParams: JSONObject, alteredIP: String): JSONObject {
        try {
            val sdkHttpResponse = httpParams.getString("Sdk_APIHttpResponse")
            val sdkHttpResponseObject = JSONObject(sdkHttpResponse)
            val ipObject = sdkHttpResponseObject.getJSONObject("body")
                .getJSONObject("ip")
            ipObject.put("client_ip", alteredIP)
            return httpParams.put("Sdk_APIHttpResponse", sdkHttpResponseObject.toString())
        } catch (e: Exception) {
        }
        return httpParams
    }


    fun addIsSourceIpToHttpParams(httpParams: JSONObject, isSourceIP: Boolean): JSONObject {
        // JSONObject.put mutates httpParams and returns the same instance, so the caller's object
        // gains the flag too.
        return httpParams.put("Sdk_IsSourceIP", isSourceIP)
    }

    /**
     * Each field is added in its own try block, so a failure on one leaves the others in place.
     * With a null request, only the response text and code can appear.
     */
    fun buildHttpParams(apiRequest: Request?, responseCode: Int?, response: String?): JSONObject {
        val httpParams = JSONObject()
        apiRequest?.let { request ->
            try {
                httpParams.put(
                    "Sdk_APIHttpRequestHeader",
                    request.headers().toString()
                )
            } catch (e: Exception) {
            }
            try {
                httpParams.put(
                    "Sdk_APIUrl",
                    request.url().toString()
                )
            } catch (e: Exception) {
            }
            try {
                httpParams.put(
                    "Sdk_APIHttpRequestMethod",
                    request.method()
                )
                // The body is added only for non-GET requests that carry one, converted to text by
                // Utils.objectToStringSync.
                if (request.method() != "GET" && request.body() != null) {
                    httpParams.put(
                        "Sdk_APIHttpRequestBody",
                        Utils.objectToStringSync(request.body())
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        try {
            // Null or empty response text is left out rather than stored as an empty value.
            if (!response.isNullOrEmpty()) {
                httpParams.put("Sdk_APIHttpResponse", response)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // A null code omits the key; any integer is stored as given.
            responseCode?.let {
                httpParams.put("Sdk_APIHttpResponseCode", it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return httpParams
    }

    /**
     * Produces the same output as the three-argument overload, except that a non-empty params
     * string is stored as the request body as given, even for GET. Only when params is null or
     * empty does it fall back to serializing the request body.
     */
    fun buildHttpParams(
        apiRequest: Request?,
        responseCode: Int?,
        params: String?,
        response: String?
    ): JSONObject {
        val httpParams = JSONObject()
        apiRequest?.let { request ->
            try {
                httpParams.put(
                    "Sdk_APIHttpRequestHeader",
                    request.headers().toString()
                )
            } catch (e: Exception) {
            }
            try {
                httpParams.put(
                    "Sdk_APIUrl",
                    request.url().toString()
                )
            } catch (e: Exception) {
            }
            try {
                httpParams.put(
                    "Sdk_APIHttpRequestMethod",
                    request.method()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                if (!TextUtils.isEmpty(params)) {
                    httpParams.put(
                        "Sdk_APIHttpRequestBody",
                        params
                    )
                } else {
                    if (request.method() != "GET" && request.body() != null) {
                        httpParams.put(
                            "Sdk_APIHttpRequestBody",
                            Utils.objectToStringSync(request.body())
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            if (!response.isNullOrEmpty()) {
                httpParams.put("Sdk_APIHttpResponse", response)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            responseCode?.let {
                httpParams.put("Sdk_APIHttpResponseCode", it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return httpParams
    }

    /**
     * Only JSONException is caught here; other tracker exceptions reach the caller.
     */
    fun publishApiFailureEvent(
        connectionDetails: ConnectionDetails?,
        jsonObject: JSONObject?, code: Int, message: String?
    ) {
        try {
            MPAnalyticsManager.trackApiFailureEvent(
                connectionDetails, jsonObject, code, message
            )
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    fun publishApiErrorEvent(
        connectionDetails: ConnectionDetails?,
        jsonObject: JSONObject?, code: Int, message: String?
    ) {
        try {
            MPAnalyticsManager.trackApiErrorEvent(
                connectionDetails, jsonObject, code, message
            )
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    /**
     * A valid JSON object whose envelope header has code 1 is reported as success. A header with
     * any other code becomes an error carrying that header's code and message. A missing header or
     * envelope reports error 5081, and text that is not a valid JSON object reports 5074, each
     * with the message Errors gives for it.
     */
    fun sendMPEvents(jsonString: String?, httpParams: JSONObject) {
        if (Common.isValidJsonObject(jsonString)) {
            val apiEnvelope =
                Common.getObjectFromGSON<Envelope<*>>(jsonString, Envelope::class.java)
            if (apiEnvelope?.header != null && apiEnvelope.header.code == 1) {
                try {
                    publishApiSuccessEvent(
                        ConnectionDetails.getConnectionDetails(),
                        httpParams
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (apiEnvelope?.header != null) {

                try {
                    publishApiErrorEvent(
                        ConnectionDetails.getConnectionDetails(),
                        httpParams,
                        apiEnvelope.header.code, apiEnvelope.header.message
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                try {
                    publishApiErrorEvent(
                        ConnectionDetails.getConnectionDetails(),
                        httpParams,
                        5081, Errors.getErrorMessage(
                            5081
                        )
                    )

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            try {
                publishApiErrorEvent(
                    ConnectionDetails.getConnectionDetails(),
                    httpParams,
                    5074,
                    Errors.getErrorMessage(5074)
                )

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
