/*
 * Supplies the OkHttpClient binding. On each get() it draws all five dependencies from their
 * providers and hands them, with the held module, to AtomNetworkModule.okHttpClient. That method
 * assembles the client with fixed timeouts and the interceptor chain. Because the providers are
 * asked on every get(), the context, interceptors and cache come from whatever scoping those
 * providers apply. The static helper offers the same build and null check without a factory
 * instance.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;

import com.lorrovia.sdk.android.network.ApiInterceptor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomNetworkModule_OkHttpClientFactory implements Factory<OkHttpClient> {
  private final AtomNetworkModule module;

  // Yields the Context passed to the user-agent interceptor inside the module method.
  private final Provider<Context> contextProvider;

  // Yields the logging interceptor, which is added first to the client's chain.
  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  // Yields the Cache that is passed to the module method.
  private final Provider<Cache> cacheProvider;

  // Yields the timeout-override interceptor, added after the user-agent interceptor.
  private final Provider<Interceptor> interceptorProvider;

  // Yields the ApiInterceptor, which is added last to the client's chain.
  private final Provider<ApiInterceptor> apiInterceptorProvider;

  public AtomNetworkModule_OkHttpClientFactory(AtomNetworkModule module,
      Provider<Context> contextProvider,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider, Provider<Cache> cacheProvider,
      Provider<Interceptor> interceptorProvider,
      Provider<ApiInterceptor> apiInterceptorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.loggingInterceptorProvider = loggingInterceptorProvider;
    this.cacheProvider = cacheProvider;
    this.interceptorProvider = interceptorProvider;
    this.apiInterceptorProvider = apiInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Every provider is asked for a value each time a client is built, even where the module
    // method does not attach that value to the client.
    return okHttpClient(module, contextProvider.get(), loggingInterceptorProvider.get(), cacheProvider.get(), interceptorProvider.get(), apiInterceptorProvider.get());
  }

  public static AtomNetworkModule_OkHttpClientFactory create(AtomNetworkModule module,
      Provider<Context> contextProvider,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider, Provider<Cache> cacheProvider,
      Provider<Interceptor> interceptorProvider,
      Provider<ApiInterceptor> apiInterceptorProvider) {
    return new AtomNetworkModule_OkHttpClientFactory(module, contextProvider, loggingInterceptorProvider, cacheProvider, interceptorProvider, apiInterceptorProvider);
  }

  public static OkHttpClient okHttpClient(AtomNetworkModule instance, Context context,
      HttpLoggingInterceptor loggingInterceptor, Cache cache, Interceptor interceptor,
      ApiInterceptor apiInterceptor) {
    // Throws a NullPointerException if the module returns null, so Retrofit never receives a null
    // client.
    return Preconditions.checkNotNullFromProvides(instance.okHttpClient(context, loggingInterceptor, cache, interceptor, apiInterceptor));
  }
}
