package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.sdk.android.VPNCredentials;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.data.callbacks.Callback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Requests to the SDK's API. The address is the domain followed by the path; the access token is
 * sent in the X-AccessToken header. A successful HTTP reply reaches onSuccess whole, whatever its
 * header code; an HTTP error reaches onError, and a failed call onError or onNetworkError. Each
 * method takes the callers' trailing flag; this data source sends every request the same way
 * whatever its value.
 */
public interface AtomApiDataSource {

    /**
     * GET. A null timeout (milliseconds) keeps the client's.
     */
    void getApiWebRequest(String domainUrl, String url, String accessToken,
                          String connectTimeout, String readTimeout, String writeTimeout,
                          Callback<Response> callback, boolean flag);

    /**
     * GET with the params as query parameters; null params send none.
     */
    void getApiWebRequest(String domainUrl, String url, String accessToken,
                          Map<String, String> params,
                          String connectTimeout, String readTimeout, String writeTimeout,
                          Callback<Response> callback, boolean flag);

    /**
     * POST. A map is sent form-encoded, any other object as JSON.
     */
    void postApiWebRequest(String domainUrl, String url, String accessToken, Object params,
                           Callback<Response> callback, boolean flag);

    /**
     * POST as JSON of the speed test params, completed with the user's fields (see
     * SpeedTestParams).
     */
    void postApiWebRequestV2(String domainUrl, String url, String accessToken,
                             HashMap<String, Object> params, VPNCredentials vpnCredentials,
                             VPNProperties vpnProperties, Callback<Response> callback,
                             boolean flag);

    void postApiWebRequestAsJson(String domainUrl, String url, String accessToken, Object params,
                                 Callback<Response> callback, boolean flag);

    void deleteApiWebRequestAsJson(String domainUrl, String url, String accessToken,
                                   JSONObject params, Callback<Response> callback, boolean flag);

    /**
     * POST as JSON to the configured domain, to drop the WireGuard peer of the last connection.
     */
    void postDisconnectWireGuardServer(String accessToken, String url, JSONObject params,
                                       Callback<Response> callback);
}
