package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.VPNCredentials;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.common.AtomNetworkConfig;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.AtomApi;
import com.lorrovia.sdk.android.data.callbacks.Callback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * {@link AtomApiDataSource} over the Retrofit {@link AtomApi}. Replies arrive on Retrofit's
 * callback thread.
 */
public class AtomRemoteDataSourceImpl implements AtomApiDataSource {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final AtomApi atomApi;

    public AtomRemoteDataSourceImpl(AtomApi atomApi) {
        this.atomApi = atomApi;
    }

    @Override
    public void getApiWebRequest(String domainUrl, String url, String accessToken,
                                 String connectTimeout, String readTimeout, String writeTimeout,
                                 Callback<Response> callback, boolean flag) {
        getApiWebRequest(domainUrl, url, accessToken, null, connectTimeout, readTimeout,
                writeTimeout, callback, flag);
    }

    @Override
    public void getApiWebRequest(String domainUrl, String url, String accessToken,
                                 Map<String, String> params,
                                 String connectTimeout, String readTimeout, String writeTimeout,
                                 Callback<Response> callback, boolean flag) {
        enqueue(atomApi.getApiWebRequest(domainUrl + url, accessToken, connectTimeout,
                readTimeout, writeTimeout,
                params != null ? params : Collections.<String, String>emptyMap()), callback);
    }

    @Override
    public void postApiWebRequest(String domainUrl, String url, String accessToken, Object params,
                                  Callback<Response> callback, boolean flag) {
        if (params instanceof Map) {
            // Retrofit refuses null form values, so those fields are left out.
            Map<String, Object> fields = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                if (entry.getValue() != null) {
                    fields.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            enqueue(atomApi.postApiWebRequest(domainUrl + url, accessToken, fields), callback);
        } else {
            postApiWebRequestAsJson(domainUrl, url, accessToken, params, callback, flag);
        }
    }

    @Override
    public void postApiWebRequestV2(String domainUrl, String url, String accessToken,
                                    HashMap<String, Object> params, VPNCredentials vpnCredentials,
                                    VPNProperties vpnProperties, Callback<Response> callback,
                                    boolean flag) {
        params.put("sDeviceType", "android");
        params.put("sUsername", vpnCredentials.getUsername());
        // The password is needed only to set up a WireGuard peer, and is sent encrypted.
        if (Common.isWireGuardSelectedInAnyProtocol(vpnProperties) && AtomManager.getInstance() != null) {
            params.put("sPassword", vpnCredentials.getENCP(
                    AtomManager.getInstance().getAtomConfiguration().getSDKUserType()));
        }
        // Kept for the analytics events, as the response is.
        if (AtomManager.getAppInstance() != null) {
            Common.saveData(AtomManager.getAppInstance(), "key_speed_test_request", Common.getJSON(params));
        }
        postApiWebRequestAsJson(domainUrl, url, accessToken, params, callback, flag);
    }

    @Override
    public void postApiWebRequestAsJson(String domainUrl, String url, String accessToken,
                                        Object params, Callback<Response> callback,
                                        boolean flag) {
        enqueue(atomApi.postApiWebRequestAsJson(domainUrl + url, accessToken,
                RequestBody.create(JSON, Common.getJSON(params))), callback);
    }

    @Override
    public void deleteApiWebRequestAsJson(String domainUrl, String url, String accessToken,
                                          JSONObject params, Callback<Response> callback,
                                          boolean flag) {
        enqueue(atomApi.deleteApiWebRequestAsJson(domainUrl + url, accessToken,
                RequestBody.create(JSON, params.toString())), callback);
    }

    @Override
    public void postDisconnectWireGuardServer(String accessToken, String url, JSONObject params,
                                              Callback<Response> callback) {
        String domainUrl = AtomNetworkConfig.INSTANCE.getDomainUrl(AtomManager.getAppInstance());
        enqueue(atomApi.postApiWebRequestAsJson(domainUrl + url, accessToken,
                RequestBody.create(JSON, params.toString())), callback);
    }

    private void enqueue(Call<Object> call, final Callback<Response> callback) {
        call.enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(new AtomAPIException(response.code(), response.message()));
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                AtomNetworkConfig.INSTANCE.handlerFailureResponse(AtomManager.getAppInstance(), t, callback);
            }
        });
    }
}
