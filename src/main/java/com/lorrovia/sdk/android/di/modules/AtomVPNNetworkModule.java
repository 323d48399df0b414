/*
 * Wires two separate network stacks, marked by the AtomPreVPN and AtomPostVPN qualifiers: each is
 * an OkHttpClient feeding a Retrofit that turns an API interface into a working implementation.
 * The datasource then takes one API from each stack plus the Context. Both stacks draw on the same
 * Gson converter, logging interceptor and user-agent interceptor bindings. Qualifiers on
 * parameters must match those on the providers, or a stack gets the other stack's client.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;

import com.lorrovia.core.authentication.UserAgentInterceptor;
import com.lorrovia.sdk.android.data.AtomPostVpnApi;
import com.lorrovia.sdk.android.data.AtomPreVPNApi;
import com.lorrovia.sdk.android.data.remote.AtomVPNApiDatasource;
import com.lorrovia.sdk.android.data.remote.AtomVPNDatasourceImpl;
import com.lorrovia.sdk.android.di.AtomPostVPN;
import com.lorrovia.sdk.android.di.AtomPreVPN;
import com.lorrovia.sdk.android.di.scopes.Singleton;
import com.lorrovia.sdk.android.network.ApiInterceptor;
import com.google.gson.Gson;

import dagger.Provides;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Context and ApiInterceptor are not provided here, so they must come from elsewhere in the graph,
 * such as the included module.
 */
@dagger.Module(includes = AtomApplicationModule.class)
public class AtomVPNNetworkModule {

    @Provides
    @Singleton
    AtomPreVPNApi provideAtomPreVPNApi(@AtomPreVPN Retrofit retrofit) {
        // retrofit.create builds a proxy that implements the interface's annotated methods, so its
        // calls go through the pre-VPN client and the Gson converter.
        return retrofit.create(AtomPreVPNApi.class);
    }

    @Provides
    @Singleton
    AtomPostVpnApi provideAtomPostVpnApi(@AtomPostVPN Retrofit retrofit) {
        return retrofit.create(AtomPostVpnApi.class);
    }

    @Provides
    @AtomPreVPN
    @Singleton
    Retrofit providePreVpnRetrofit(@AtomPreVPN OkHttpClient httpClient,
                                   GsonConverterFactory gsonConverterFactory) {
        // Retrofit requires the base URL to end in '/', or build() throws. The pre- and post-VPN
        // Retrofit instances differ only in which qualified OkHttpClient they receive.
        return new Retrofit.Builder()
                .baseUrl("https://api-host.example/")
                .addConverterFactory(gsonConverterFactory)
                .client(httpClient)
                .build();
    }

    @Provides
    @AtomPostVPN
    @Singleton
    Retrofit providePostVpnRetrofit(@AtomPostVPN OkHttpClient httpClient,
                                   GsonConverterFactory gsonConverterFactory) {
        return new Retrofit.Builder()
                .baseUrl("https://api-host.example/")
                .addConverterFactory(gsonConverterFactory)
                .client(httpClient)
                .build();
    }

    @Provides
    @AtomPreVPN
    @Singleton
    OkHttpClient providePreVpnOkHttpClient(HttpLoggingInterceptor loggingInterceptor,
                                            ApiInterceptor apiInterceptor,
                                            UserAgentInterceptor userAgentInterceptor) {
        // Each phase (connect, write, read) gets 30 seconds. OkHttp runs application interceptors
        // in the order they are added, so the user-agent interceptor sees the request first and
        // the logging interceptor sees it last, after the other two have changed it.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(apiInterceptor)
                .addInterceptor(loggingInterceptor)
                .build();
    }

    @Provides
    @AtomPostVPN
    @Singleton
    OkHttpClient providePostVpnOkHttpClient(HttpLoggingInterceptor loggingInterceptor,
                                            ApiInterceptor apiInterceptor,
                                            UserAgentInterceptor userAgentInterceptor) {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(apiInterceptor)
                .addInterceptor(loggingInterceptor)
                .build();
    }

    @Provides
    @Singleton
    AtomVPNApiDatasource provideAtomVPNApiDatasource(Context context,
                                                     AtomPreVPNApi atomPreVPNApi,
                                                     AtomPostVpnApi atomPostVpnApi) {
        return new AtomVPNDatasourceImpl(context, atomPreVPNApi, atomPostVpnApi);
    }

    @Provides
    @Singleton
    HttpLoggingInterceptor provideHttpLoggingInterceptor(HttpLoggingInterceptor.Logger logger) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logger);
        // At Level.NONE the interceptor passes traffic through without logging anything. Both
        // clients share this binding, so raising the level here affects both.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return loggingInterceptor;
    }

    @Provides
    @Singleton
    HttpLoggingInterceptor.Logger provideVPNLogger() {
        // The logger drops every message it receives, so a higher level would still produce no
        // output.
        return message -> {
        };
    }

    @Provides
    @Singleton
    GsonConverterFactory provideGsonConverterFactory() {
        // A Gson with default settings backs the converter that both Retrofit instances share.
        return GsonConverterFactory.create(new Gson());
    }

    @Provides
    @Singleton
    UserAgentInterceptor provideUserAgentInterceptor(Context context) {
        // The Context and both fixed strings go to UserAgentInterceptor, which both clients add
        // first in their chains.
        return new UserAgentInterceptor(context, "AtomSDK", "6.0.4");
    }
}
