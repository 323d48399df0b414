/*
 * Every OkHttp call that passes through this interceptor first goes to its original host, and its
 * outcome is reported as analytics events. After an HTTP failure or an exception, the request may
 * be sent once more with the primary host swapped for a secondary host. Each outcome is wrapped in
 * an ApiStatus and passed to trackMPEvent, which reads the request and response bodies, builds
 * HTTP params and publishes success, failure or error events through MPEventHelper. Successful
 * responses are also checked for a header code that clears the stored access token. No retry
 * happens for configuration-style URLs or when a custom base URL is set.
 */
package com.lorrovia.sdk.android.network

import android.content.Context
import com.lorrovia.sdk.android.AtomManager
import com.lorrovia.sdk.android.ConnectionDetails
import com.lorrovia.sdk.android.Errors
import com.lorrovia.sdk.android.LocationResponse
import com.lorrovia.sdk.android.MPEventHelper
import com.lorrovia.sdk.android.common.Common
import com.lorrovia.sdk.android.common.Utils
import com.lorrovia.sdk.android.common.replaceLastHostOfIPAddress
import com.lorrovia.sdk.android.data.model.Envelope
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls
import com.lorrovia.sdk.android.di.scopes.Singleton
import com.google.gson.internal.LinkedTreeMap
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

/**
 * The injected Context is used to look up hosts, endpoint URLs, network state and the VPN status.
 */
@Singleton
class ApiInterceptor @Inject constructor(val context: Context) :
    Interceptor {
    private val LOG = ApiInterceptor::class.java.simpleName

    /**
     * This is the second and final attempt. The URL is moved onto the secondary host, the original
     * headers are kept, and the outcome is tracked just like a first attempt. An exception is
     * tracked here and then rethrown, and intercept passes it on without tracking it again.
     */
    @Throws(IOException::class)
    private fun retryRequestWithSecondaryUrl(chain: Interceptor.Chain, request: Request): Response {
        val secondaryUrl = getSecondaryUrl(request.url().toString())
        val newRequest = request.newBuilder().url(secondaryUrl).headers(request.headers()).build()

        return try {
            val secondaryResponse = chain.proceed(newRequest)
            if (secondaryResponse.isSuccessful) {
                trackMPEvent(ApiStatus.SUCCESS(newRequest, secondaryResponse))
            } else {
                trackMPEvent(ApiStatus.FAIL(newRequest, secondaryResponse))
            }
            secondaryResponse

        } catch (e: Exception) {
            trackMPEvent(ApiStatus.EXCEPTION(newRequest, e))
            throw e
        }
    }

    /**
     * Each occurrence of the primary host text in the full URL is replaced with the secondary
     * host. When no secondary host is configured, it throws IOException, so the retry fails as an
     * I/O error instead of repeating the same URL.
     */
    @Throws(IOException::class)
    private fun getSecondaryUrl(primaryUrl: String): String {
        return if (Utils.secondaryHost(context).isNotEmpty()) {
            primaryUrl.replace(
                Utils.primaryHost(context),
                Utils.secondaryHost(context)
            )
        } else throw IOException("Secondary domain does not exist.")
    }

    /**
     * The body is decoded with the content type's charset, or with the platform default when the
     * content type names none. A request with no body yields its URL query string, or an empty
     * string if there is none, and prepareHttpParams treats an empty string as no body.
     */
    private fun bodyToString(request: Request): String {
        val body = request.body() ?: return request.url().query() ?: ""
        val buffer = Buffer()
        body.writeTo(buffer)
        val contentType = body.contentType()
        val charset = contentType?.charset(Charset.defaultCharset())
            ?: Charset.defaultCharset()
        return buffer.readString(charset)
    }

    /**
     * Returns false when the URL contains any of the four listed substrings, and such requests are
     * never retried on the secondary host.
     */
    private fun isNotS3Urls(request: Request): Boolean {
        val url = request.url().url().toString()
        return if (url.contains("localdata") || url.contains("remoteconfig") || url.contains("api_urls") || url.contains(
                "policyjson"
            )
        )
            false
        else
            true

    }

    /**
     * Successes are always published. Failures and exceptions are published only when
     * shouldTrackMPEvent allows it. A failure records the literal text null as its response body.
     * An exception is split by Utils.isJsonException into the fixed code 5074, with its message
     * taken from Errors, or the fixed code 5155, with the exception's localized message.
     */
    private fun trackMPEvent(apiStatus: ApiStatus) {
        if (apiStatus is ApiStatus.SUCCESS) {
            val statusCode = apiStatus.response.code()
            val strReqBody = bodyToString(apiStatus.request)
            val strResponseBody = getResponseBody(apiStatus.response)
            var httpParams =
                prepareHttpParams(apiStatus.request, statusCode, strReqBody, strResponseBody)
            // Only the IP-location endpoint has its params altered before publishing. Other
            // successful responses are published exactly as built.
            if (isIPLocationEndpoint(apiStatus.request)) {
                httpParams = alterHttpParamsToTrackOnMP(strResponseBody, httpParams)
            }
            MPEventHelper.sendMPEvents(strResponseBody, httpParams)
            checkAccessTokenValidation(strResponseBody)
        } else if (apiStatus is ApiStatus.FAIL) {
            if (shouldTrackMPEvent(apiStatus.request)) {
                val statusCode = apiStatus.response.code()
                val strRequestBody = bodyToString(apiStatus.request)
                val strResponseBody = "null"
                val httpParams =
                    prepareHttpParams(apiStatus.request, statusCode, strRequestBody, strResponseBody)
                MPEventHelper.publishApiFailureEvent(
                    ConnectionDetails.getConnectionDetails(), httpParams, statusCode,
                    apiStatus.response.message()
                )
            }
        } else if (apiStatus is ApiStatus.EXCEPTION) {
            if (shouldTrackMPEvent(apiStatus.request)) {
                val strRequestBody = bodyToString(apiStatus.request)
                if (Utils.isJsonException(apiStatus.exception)) {
                    val statusCode = 5074
                    val strResponseBody = Errors.getErrorMessage(statusCode)
                    val httpParams =
                        prepareHttpParams(apiStatus.request, statusCode, strRequestBody, strResponseBody)
                    MPEventHelper.publishApiErrorEvent(
                        ConnectionDetails.getConnectionDetails(),
                        httpParams, statusCode, strResponseBody
                    )
                } else {
                    val statusCode = 5155
                    val strResponseBody = Utils.getLocalizedMessage(apiStatus.exception)
                    val httpParams =
                        prepareHttpParams(apiStatus.request, statusCode, strRequestBody, strResponseBody)
                    MPEventHelper.publishApiFailureEvent(
                        ConnectionDetails.getConnectionDetails(),
                        httpParams, statusCode, strResponseBody
                    )
                }
            }
        }
    }

    /**
     * The source is asked to buffer the whole body, and then a clone of that buffer is read as
     * UTF-8. The original buffer stays unread, so the caller still receives the full body. A
     * missing response or body gives an empty string.
     */
    private fun getResponseBody(response: Response?): String {
        val source = response?.body()?.source()
        source?.request(java.lang.Long.MAX_VALUE) // Buffer the entire body.
        var strResponseBody = ""
        val buff = source?.buffer
        val clone = buff?.clone()
        if (clone != null) {
            strResponseBody = clone.readString(StandardCharsets.UTF_8)
        }
        return strResponseBody
    }

    /**
     * An empty request body selects the buildHttpParams overload that takes no request body.
     * Otherwise the body is first normalised into a JSON object string.
     */
    private fun prepareHttpParams(
        request: Request,
        statusCode: Int,
        strRequestBody: String,
        strResponseBody: String
    ): JSONObject {
        return if (strRequestBody.isEmpty()) {
            MPEventHelper.buildHttpParams(request, statusCode, strResponseBody)
        } else {
            MPEventHelper.buildHttpParams(
                request, statusCode, stringToJsonString(strRequestBody),
                strResponseBody
            )
        }
    }

    /**
     * Convert String to JSONObject string if string is not JSONObject
     * @param [data]
     * @return [JSONObject] string built from key=value pairs, or the same string if it is already a JSON object
     */
    private fun stringToJsonString(data: String): String {
        if (Common.isValidJsonObject(data))
            return data
        else {
            // Form-style bodies become a JSON object of string values, so a=1&b=2 becomes
            // {"a":"1","b":"2"}. A piece without exactly one equals sign, such as flag or t=a=b,
            // is dropped, and a repeated key keeps its last value.
            val convertedJSONObj = JSONObject()
            if (data.contains("&")) {
                val requestBodyArr = data.split("&")
                requestBodyArr.forEach { item ->
                    val keyValue = item.split("=")
                    if (keyValue.size == 2) {
                        convertedJSONObj.put(keyValue[0], keyValue[1])
                    }
                }
            } else {
                val keyValue = data.split("=")
                if (keyValue.size == 2) {
                    convertedJSONObj.put(keyValue[0], keyValue[1])
                }
            }
            return convertedJSONObj.toString()
        }
    }

    /**
     * This is a substring match, so any URL that contains the configured IP-location endpoint
     * string counts as a match.
     */
    private fun isIPLocationEndpoint(request: Request): Boolean {
        val url = request.url().url().toString()
        val ipLocationEndpoint = ApiUrls.getInstance(context).ipmanagement_getIPlocation
        return url.contains(ipLocationEndpoint)
    }

    /**
     * Track mixpanel event only if vpn status is CONNECTED when
     * ip-location endpoint call have failed,
     * Otherwise return true for other endpoint request failure
     */
    private fun shouldTrackMPEvent(request: Request): Boolean {
        var shouldTrackMPEvent = true
        if (isIPLocationEndpoint(request)) {
            // For the IP-location endpoint, a missing AtomManager instance means no event is sent.
            // Otherwise the status string must equal CONNECTED, ignoring case.
            if (AtomManager.getInstance() != null) {
                shouldTrackMPEvent =
                    "CONNECTED".equals(
                        AtomManager.getInstance()?.getCurrentVpnStatus(
                            context,
                        ), ignoreCase = true
                    )
            } else shouldTrackMPEvent = false
        }
        return shouldTrackMPEvent
    }


    /**
     * The body is parsed as an Envelope. Only when the header code is 32002 and the body carries a
     * non-blank client IP does it replace the client IP in the params with the result of
     * replaceLastHostOfIPAddress. It then adds a flag that is true when that IP equals the IP in
     * AtomManager's ip2LocationResponse, ignoring case. Any exception is printed, and the params
     * as altered up to that point are returned.
     */
    private fun alterHttpParamsToTrackOnMP(strResponseBody: String, httpParams: JSONObject): JSONObject {
        var modifiedHttpParams = httpParams
        try {
            val envelope = Common.getObjectFromGSON(strResponseBody, Envelope::class.java)
            if (envelope != null) {
                val headers = envelope.header
                if (headers != null) {
                    val location = Common.getObjectFromGSON(Common.getJSON(envelope.body, LinkedTreeMap::class.java), LocationResponse::class.java)
                    val responseCode = headers.code
                    if (responseCode == 32002) {
                        if (!location?.ip?.clientIP.isNullOrBlank()) {
                            val strLastIpDigitReplaceBy0 =
                                replaceLastHostOfIPAddress(location?.ip?.clientIP!!)
                            modifiedHttpParams = MPEventHelper.alterClientIpInHttpParams(httpParams, strLastIpDigitReplaceBy0)
                            modifiedHttpParams = MPEventHelper.addIsSourceIpToHttpParams(modifiedHttpParams, AtomManager.getInstance()?.ip2LocationResponse?.ip.equals(location?.ip?.clientIP, true))
                        }
                    }
                }
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
        return modifiedHttpParams
    }

    /**
     * Returns true when there is no AtomManager, no configuration or a blank base URL, and only
     * then are secondary-host retries allowed.
     */
    private fun isNonCustomBaseURL(): Boolean {
        val baseUrl: String = AtomManager.getInstance()?.atomConfiguration?.baseUrl ?: ""
        return baseUrl.isNullOrBlank()
    }

    /**
     * The stored access token is cleared when the JSON header has a code or response_code equal to
     * 1002. optInt returns 0 for a missing key, so an absent field never matches. A null body, a
     * non-JSON body or a missing header does nothing.
     */
    private fun checkAccessTokenValidation(strResponseBody: String?) {
        strResponseBody?.let { response ->
            try {
                val jsonObject = JSONObject(response)
                val header = jsonObject.optJSONObject("header")
                val code = header?.optInt("code")
                val responseCode = header?.optInt("response_code")
                if (
                    (code != null && code == 1002)
                    || (responseCode != null && responseCode == 1002)
                ) {
                    AtomManager.getInstance()?.clearAccessToken()
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * A non-2xx response is tracked, and for eligible URLs it is closed before the retry so its
     * connection is released. The retry's response or exception then becomes the result. The
     * retried flag stops an exception from that retry, caught below, from being tracked twice or
     * retried again.
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var retried = false

        return try {
            val response = chain.proceed(request)
            if (response.isSuccessful) {
                trackMPEvent(ApiStatus.SUCCESS(request, response))
                response
            } else {
                trackMPEvent(ApiStatus.FAIL(request, response))
                if (isNotS3Urls(request) && isNonCustomBaseURL()) {
                    response.close()
                    retried = true
                    retryRequestWithSecondaryUrl(chain, request)
                } else response
            }

        } catch (e: Exception) {
            if (retried) throw e
            trackMPEvent(ApiStatus.EXCEPTION(request, e))
            // An exception from the first attempt is retried only when the device reports a
            // connection, the URL is eligible, no custom base URL is set and the exception is not
            // a JSON one. Otherwise it is rethrown.
            if (Utils.getInternetInfo(context).isConnected &&
                isNotS3Urls(request) &&
                isNonCustomBaseURL() &&
                !Utils.isJsonException(e)
            ) {
                retryRequestWithSecondaryUrl(chain, request)
            } else {
                throw e
            }
        }
    }
}
