package com.lorrovia.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.IApiUrlModel;

import org.koin.core.KoinApplication;
import org.koin.core.context.GlobalContext;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the SDK's manager: holds the configuration and the API addresses, and obtains the access
 * token for the secret key.
 */
public class Manager {

    public AtomConfiguration atomConfig;
    protected IApiUrlModel apiUrlModel;

    private Context coreContext;
    private OkHttpClient httpClient;
    private final Gson gson = new Gson();
    private final Object tokenLock = new Object();
    private JsonObject tokenBody;
    private long tokenExpiresAt;

    public void initializeCoreManager(Context context) {
        coreContext = context.getApplicationContext();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        if (GlobalContext.INSTANCE.getOrNull() == null) {
            GlobalContext.INSTANCE.startKoin(KoinApplication.Companion.init());
        }
    }

    /**
     * Blocking: call it off the main thread. Returns a new object on every call, so a caller may
     * change its fields. The token is fetched again once it has expired or was cleared.
     *
     * @return the token, or null if the backend accepted the key but sent no token
     * @throws AtomException with the backend's code and message when it refuses the key, or with
     *                       code 5005 when the request fails
     */
    public AccessToken getAccessToken() {
        synchronized (tokenLock) {
            if (tokenBody == null || System.currentTimeMillis() >= tokenExpiresAt) {
                tokenBody = requestAccessToken();
                if (tokenBody == null) {
                    return null;
                }
                tokenExpiresAt = System.currentTimeMillis()
                        + TimeUnit.SECONDS.toMillis(gson.fromJson(tokenBody, AccessToken.class).getExpiresIn());
            }
            return gson.fromJson(tokenBody, AccessToken.class);
        }
    }

    /**
     * Drops the stored token, e.g. after the backend rejected it, so the next call fetches a new
     * one.
     */
    public void clearAccessToken() {
        synchronized (tokenLock) {
            tokenBody = null;
        }
    }

    /**
     * POSTs the secret key to the API base URL + the token path and returns the reply's body.
     */
    private JsonObject requestAccessToken() {
        if (coreContext == null) {
            throw new IllegalStateException("initializeCoreManager was not called");
        }
        try {
            String baseUrl = atomConfig.getBaseUrl() != null ? atomConfig.getBaseUrl() : apiUrlModel.getBaseUrl();
            Request request = new Request.Builder()
                    .url(baseUrl + apiUrlModel.getAuthAccessToken())
                    .post(new FormBody.Builder()
                            .add("secretKey", atomConfig.getSecretKey())
                            .add("sDeviceType", "android")
                            .build())
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new AtomAPIException(response.code(), response.message());
                }
                JsonObject envelope = JsonParser.parseString(response.body().string()).getAsJsonObject();
                JsonObject header = envelope.getAsJsonObject("header");
                int code = header.get("code").getAsInt();
                if (code != 1) {
                    JsonElement message = header.get("message");
                    throw new AtomException(code, message == null || message.isJsonNull() ? null : message.getAsString());
                }
                JsonElement body = envelope.get("body");
                return body == null || body.isJsonNull() ? null : body.getAsJsonObject();
            }
        } catch (AtomException e) {
            throw e;
        } catch (Exception e) {
            throw new AtomException(5005, e.getMessage(), e);
        }
    }
}
