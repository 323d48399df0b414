/*
 * Supplies the OkHttpClient bound under the AtomPreVPN qualifier, built by the module's
 * providePreVpnOkHttpClient from three interceptors: an HttpLoggingInterceptor, an ApiInterceptor
 * and a UserAgentInterceptor. The constructor and create only keep the module and the three
 * providers. get() resolves all three and forwards them, with the module, to the static
 * providePreVpnOkHttpClient. That static method can also be called directly with ready-made
 * interceptors, bypassing the providers.
 */
package com.lorrovia.sdk.android.di.modules;

import com.lorrovia.core.authentication.UserAgentInterceptor;
import com.lorrovia.sdk.android.network.ApiInterceptor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("com.lorrovia.sdk.android.di.AtomPreVPN")
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvidePreVpnOkHttpClientFactory implements Factory<OkHttpClient> {
  private final AtomVPNNetworkModule module;

  /**
   * Holds providers rather than interceptor instances, so the interceptors are resolved lazily at
   * each get() call.
   */
  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  private final Provider<ApiInterceptor> apiInterceptorProvider;

  private final Provider<UserAgentInterceptor> userAgentInterceptorProvider;

  public AtomVPNNetworkModule_ProvidePreVpnOkHttpClientFactory(AtomVPNNetworkModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<ApiInterceptor> apiInterceptorProvider,
      Provider<UserAgentInterceptor> userAgentInterceptorProvider) {
    this.module = module;
    this.loggingInterceptorProvider = loggingInterceptorProvider;
    this.apiInterceptorProvider = apiInterceptorProvider;
    this.userAgentInterceptorProvider = userAgentInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // All three providers are called on every get(), so whether the interceptors are shared
    // between clients depends on how those providers are scoped.
    return providePreVpnOkHttpClient(module, loggingInterceptorProvider.get(), apiInterceptorProvider.get(), userAgentInterceptorProvider.get());
  }

  public static AtomVPNNetworkModule_ProvidePreVpnOkHttpClientFactory create(
      AtomVPNNetworkModule module, Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<ApiInterceptor> apiInterceptorProvider,
      Provider<UserAgentInterceptor> userAgentInterceptorProvider) {
    return new AtomVPNNetworkModule_ProvidePreVpnOkHttpClientFactory(module, loggingInterceptorProvider, apiInterceptorProvider, userAgentInterceptorProvider);
  }

  public static OkHttpClient providePreVpnOkHttpClient(AtomVPNNetworkModule instance,
      HttpLoggingInterceptor loggingInterceptor, ApiInterceptor apiInterceptor,
      UserAgentInterceptor userAgentInterceptor) {
    // A null client from the module makes checkNotNullFromProvides throw a NullPointerException at
    // this point.
    return Preconditions.checkNotNullFromProvides(instance.providePreVpnOkHttpClient(loggingInterceptor, apiInterceptor, userAgentInterceptor));
  }
}
