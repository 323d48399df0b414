package com.lorrovia.sdk.android.data;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The SDK's API. Every endpoint takes an absolute address at call time; the reply is left untyped
 * (maps and lists) for the caller to read. A null header is not sent.
 */
public interface AtomApi {

    /**
     * The timeouts, in milliseconds, override the client's for this call only (see
     * AtomNetworkModule).
     */
    @GET
    Call<Object> getApiWebRequest(@Url String url,
                                  @Header("X-AccessToken") String accessToken,
                                  @Header("CONNECT_TIMEOUT") String connectTimeout,
                                  @Header("READ_TIMEOUT") String readTimeout,
                                  @Header("WRITE_TIMEOUT") String writeTimeout,
                                  @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Call<Object> postApiWebRequest(@Url String url,
                                   @Header("X-AccessToken") String accessToken,
                                   @FieldMap Map<String, Object> params);

    @POST
    Call<Object> postApiWebRequestAsJson(@Url String url,
                                         @Header("X-AccessToken") String accessToken,
                                         @Body RequestBody body);

    @HTTP(method = "DELETE", hasBody = true)
    Call<Object> deleteApiWebRequestAsJson(@Url String url,
                                           @Header("X-AccessToken") String accessToken,
                                           @Body RequestBody body);
}
