/*
 * Supplies ApiInterceptor instances for Dagger. get() pulls a Context from the injected provider
 * on every call and passes it to the constructor, so each call builds a new interceptor; the
 * singleton scope named in the metadata is not enforced here. newInstance builds one directly from
 * a Context.
 */
package com.lorrovia.sdk.android.network;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ApiInterceptor_Factory implements Factory<ApiInterceptor> {
  private final Provider<Context> contextProvider;

  public ApiInterceptor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ApiInterceptor get() {
    return newInstance(contextProvider.get());
  }

  public static ApiInterceptor_Factory create(Provider<Context> contextProvider) {
    return new ApiInterceptor_Factory(contextProvider);
  }

  public static ApiInterceptor newInstance(Context context) {
    return new ApiInterceptor(context);
  }
}
