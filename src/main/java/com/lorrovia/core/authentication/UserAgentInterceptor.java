package com.lorrovia.core.authentication;

import android.content.Context;
import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the User-Agent of every request to the SDK's name and version, the Android release and
 * device model, and the host app's package.
 */
public class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor(Context context, String sdkName, String sdkVersion) {
        String userAgent = sdkName + "/" + sdkVersion
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; " + context.getPackageName() + ")";
        // OkHttp accepts only printable ASCII in header values.
        this.userAgent = userAgent.replaceAll("[^\\x20-\\x7E]", "");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
