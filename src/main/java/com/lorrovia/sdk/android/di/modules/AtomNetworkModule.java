/*
 * Builds the networking stack under the "atomSdk" qualifier. A Retrofit client with Moshi
 * conversion and RxJava call adapters runs over an OkHttpClient that chains logging, user-agent,
 * per-request timeout and API interceptors. Each provider is Singleton-scoped, so the graph builds
 * one of each and shares it. The timeout interceptor reads the headers named by the three
 * constants to override the client's 30-second defaults for a single call.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;
import android.text.TextUtils;

import com.lorrovia.core.authentication.UserAgentInterceptor;
import com.lorrovia.sdk.android.di.scopes.Singleton;
import com.lorrovia.sdk.android.network.ApiInterceptor;

import dagger.Provides;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

@dagger.Module(includes = AtomApplicationModule.class)
public final class AtomNetworkModule {

    /**
     * Header names whose values, in milliseconds, override one request's timeouts; see
     * interceptor().
     */
    private static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
    private static final String READ_TIMEOUT = "READ_TIMEOUT";
    private static final String WRITE_TIMEOUT = "WRITE_TIMEOUT";

    public AtomNetworkModule() {
    }

    @Singleton
    @Provides
    @Named("atomSdk")
    Retrofit retrofit(
            @Named("atomSdk") OkHttpClient okHttpClient,
            @Named("atomSdk") MoshiConverterFactory moshiConverterFactory,
            @Named("atomSdk") RxJavaCallAdapterFactory rxJavaCallAdapterFactory) {
        // AtomApi paths resolve against this base URL. Bodies are decoded with Moshi, and calls
        // are adapted to RxJava types by the injected factories.
        return new Retrofit.Builder()
                .baseUrl("https://sdkapi.example/")
                .addCallAdapterFactory(rxJavaCallAdapterFactory)
                .addConverterFactory(moshiConverterFactory).client(okHttpClient)
                .build();
    }

    @Singleton
    @Provides
    @Named("atomSdk")
    MoshiConverterFactory moshiConverterFactory() {
        return MoshiConverterFactory.create();
    }

    @Singleton
    @Provides
    @Named("atomSdk")
    RxJavaCallAdapterFactory rxJavaCallAdapterFactory() {
        return RxJavaCallAdapterFactory.create();
    }

    @Singleton
    @Provides
    @Named("atomSdk")
    OkHttpClient okHttpClient(Context context, @Named("atomSdk") HttpLoggingInterceptor loggingInterceptor,
                              @Named("atomSdk") Cache cache,
                              @Named("atomSdk") Interceptor interceptor,
                              ApiInterceptor apiInterceptor) {
        // Interceptors run in the order added: logging, then the user-agent header, then the
        // per-request timeouts, then ApiInterceptor just before the network. Redirects are
        // followed, including those between HTTP and HTTPS, and each timeout is 30 seconds unless
        // a header overrides it.
        return new OkHttpClient.Builder().followRedirects(true).followSslRedirects(true)
                .cache(null)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new UserAgentInterceptor(context, "AtomSDK", "6.0.4"))
                .addInterceptor(interceptor)
                .addInterceptor(apiInterceptor)
                .build();
    }

    @Singleton
    @Provides
    @Named("atomSdk")
    Interceptor interceptor() {
        // per-request timeouts in milliseconds can be overridden through request headers
        return chain -> {

            // get the request from the chain
            Request request = chain.request();


            // Starts from the client's current values, 30000 ms each, so a missing or empty header
            // leaves that timeout unchanged.
            int connectTimeout = chain.connectTimeoutMillis();
            int readTimeout = chain.readTimeoutMillis();
            int writeTimeout = chain.writeTimeoutMillis();


            // A value of "5000" gives a 5-second connect timeout. A non-numeric value makes
            // Integer.valueOf throw NumberFormatException, which propagates out of the
            // interceptor.
            String con = request.header(CONNECT_TIMEOUT);
            if (con != null && !TextUtils.isEmpty(con)) {
                connectTimeout = Integer.valueOf(con);
            }
            String read = request.header(READ_TIMEOUT);
            // Parsed the same way as the connect header; only the read timeout changes.
            if (read != null && !TextUtils.isEmpty(read)) {
                readTimeout = Integer.valueOf(read);
            }
            String write = request.header(WRITE_TIMEOUT);
            // Parsed the same way as the connect header; only the write timeout changes.
            if (write != null && !TextUtils.isEmpty(write)) {
                writeTimeout = Integer.valueOf(write);
            }


            // The overrides apply only to this chain, so other calls keep the client defaults; the
            // timeout headers stay on the request that is passed on.
            return chain.withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .withReadTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                    .proceed(request);
        };
    }

    @Singleton
    @Provides
    @Named("atomSdk")
    HttpLoggingInterceptor httpLoggingInterceptor(@Named("atomSdk") HttpLoggingInterceptor.Logger logger) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(logger);
        // Level NONE logs nothing, so the logger below is never handed a message.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return httpLoggingInterceptor;
    }

    @Singleton
    @Provides
    @Named("atomSdk")
    HttpLoggingInterceptor.Logger logger() {
        // Discards any message it receives.
        return message -> {
        };
    }

    @Singleton
    @Provides
    @Named("atomSdk")
    Cache cache(@Named("atomSdk") File cacheFile) {
        // Caps the on-disk cache at 10,000,000 bytes, which is decimal and so a little under 10
        // MiB.
        return new Cache(cacheFile, 10 * 1000 * 1000); //10MB
    }

    @Singleton
    @Provides
    @Named("atomSdk")
    File cacheFile(Context context) {
        // Places the cache in a subdirectory of the app cache dir. mkdirs creates it if it is
        // missing and leaves an existing directory as is.
        File file = new File(context.getCacheDir(), "Okhttp-cache");
        file.mkdirs();
        return file;
    }


}
