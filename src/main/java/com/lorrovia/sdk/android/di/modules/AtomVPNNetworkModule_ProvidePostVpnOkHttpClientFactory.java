/*
 * Builds the OkHttpClient bound under AtomPostVPN by resolving the logging, API and user-agent
 * interceptors from their providers and passing them to the module, which sets the timeouts and
 * the interceptor chain. This factory takes them in the order logging, API, user agent, but the
 * module adds them to the client as user agent, API, logging. Only the module's builder calls
 * decide the chain order.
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
@QualifierMetadata("com.lorrovia.sdk.android.di.AtomPostVPN")
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvidePostVpnOkHttpClientFactory implements Factory<OkHttpClient> {
  private final AtomVPNNetworkModule module;

  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  private final Provider<ApiInterceptor> apiInterceptorProvider;

  private final Provider<UserAgentInterceptor> userAgentInterceptorProvider;

  /**
   * Takes providers in the same order as the module method's parameters; mixing up the three would
   * not compile, because their types all differ.
   */
  public AtomVPNNetworkModule_ProvidePostVpnOkHttpClientFactory(AtomVPNNetworkModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<ApiInterceptor> apiInterceptorProvider,
      Provider<UserAgentInterceptor> userAgentInterceptorProvider) {
    this.module = module;
    this.loggingInterceptorProvider = loggingInterceptorProvider;
    this.apiInterceptorProvider = apiInterceptorProvider;
    this.userAgentInterceptorProvider = userAgentInterceptorProvider;
  }

  public static AtomVPNNetworkModule_ProvidePostVpnOkHttpClientFactory create(
      AtomVPNNetworkModule module, Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<ApiInterceptor> apiInterceptorProvider,
      Provider<UserAgentInterceptor> userAgentInterceptorProvider) {
    return new AtomVPNNetworkModule_ProvidePostVpnOkHttpClientFactory(module, loggingInterceptorProvider, apiInterceptorProvider, userAgentInterceptorProvider);
  }

  /**
   * A null client from the module becomes a NullPointerException. Each call runs a new
   * OkHttpClient.Builder, so each client gets its own connection pool and dispatcher.
   */
  public static OkHttpClient providePostVpnOkHttpClient(AtomVPNNetworkModule instance,
      HttpLoggingInterceptor loggingInterceptor, ApiInterceptor apiInterceptor,
      UserAgentInterceptor userAgentInterceptor) {
    return Preconditions.checkNotNullFromProvides(instance.providePostVpnOkHttpClient(loggingInterceptor, apiInterceptor, userAgentInterceptor));
  }

  @Override
  public OkHttpClient get() {
    // All three providers are resolved before the module runs, so a failure in any of them stops
    // the client from being built.
    return providePostVpnOkHttpClient(module, loggingInterceptorProvider.get(), apiInterceptorProvider.get(), userAgentInterceptorProvider.get());
  }
}
