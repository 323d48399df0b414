/*
 * Supplies the HttpLoggingInterceptor by fetching the logger binding and passing it to the module,
 * which wraps it and sets the level. The pre- and post-VPN OkHttpClient providers in the module
 * both take this binding, and each adds it last in its interceptor chain.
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
@QualifierMetadata
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvideHttpLoggingInterceptorFactory implements Factory<HttpLoggingInterceptor> {
  private final AtomVPNNetworkModule module;

  /**
   * The logger comes from its own binding, so where the output goes can change without touching
   * this factory or the level setting.
   */
  private final Provider<HttpLoggingInterceptor.Logger> loggerProvider;

  public AtomVPNNetworkModule_ProvideHttpLoggingInterceptorFactory(AtomVPNNetworkModule module,
      Provider<HttpLoggingInterceptor.Logger> loggerProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
  }

  public static AtomVPNNetworkModule_ProvideHttpLoggingInterceptorFactory create(
      AtomVPNNetworkModule module, Provider<HttpLoggingInterceptor.Logger> loggerProvider) {
    return new AtomVPNNetworkModule_ProvideHttpLoggingInterceptorFactory(module, loggerProvider);
  }

  public static HttpLoggingInterceptor provideHttpLoggingInterceptor(AtomVPNNetworkModule instance,
      HttpLoggingInterceptor.Logger logger) {
    return Preconditions.checkNotNullFromProvides(instance.provideHttpLoggingInterceptor(logger));
  }

  @Override
  public HttpLoggingInterceptor get() {
    // Resolves the logger first, then asks the module to build; each call yields a new
    // interceptor.
    return provideHttpLoggingInterceptor(module, loggerProvider.get());
  }
}
