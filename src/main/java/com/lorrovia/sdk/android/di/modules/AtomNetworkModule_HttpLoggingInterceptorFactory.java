/*
 * Supplies the HttpLoggingInterceptor binding. It pulls a Logger from its provider and passes it
 * to AtomNetworkModule.httpLoggingInterceptor, which wraps it and sets the level. The Logger must
 * be obtainable before the interceptor can be built, because the module method takes it as an
 * argument.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomNetworkModule_HttpLoggingInterceptorFactory implements Factory<HttpLoggingInterceptor> {
  private final AtomNetworkModule module;

  // Yields the Logger that the interceptor writes through. At level NONE the interceptor never
  // calls it.
  private final Provider<HttpLoggingInterceptor.Logger> loggerProvider;

  public AtomNetworkModule_HttpLoggingInterceptorFactory(AtomNetworkModule module,
      Provider<HttpLoggingInterceptor.Logger> loggerProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public HttpLoggingInterceptor get() {
    // Asks for the Logger first, then builds the interceptor through the static helper.
    return httpLoggingInterceptor(module, loggerProvider.get());
  }

  public static AtomNetworkModule_HttpLoggingInterceptorFactory create(AtomNetworkModule module,
      Provider<HttpLoggingInterceptor.Logger> loggerProvider) {
    return new AtomNetworkModule_HttpLoggingInterceptorFactory(module, loggerProvider);
  }

  public static HttpLoggingInterceptor httpLoggingInterceptor(AtomNetworkModule instance,
      HttpLoggingInterceptor.Logger logger) {
    // Throws a NullPointerException when the module returns null, so the OkHttpClient builder
    // never receives a null interceptor.
    return Preconditions.checkNotNullFromProvides(instance.httpLoggingInterceptor(logger));
  }
}
