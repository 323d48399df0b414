/*
 * Supplies the Retrofit bound under the AtomPostVPN qualifier by taking an OkHttpClient and a
 * GsonConverterFactory from their providers and passing both to the module's
 * providePostVpnRetrofit. The constructor and create only store the module and the two providers,
 * so nothing is built until get() runs. Each get() asks both providers again and calls the module
 * again, so the Singleton scope named in the annotation is not cached here.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("com.lorrovia.sdk.android.di.AtomPostVPN")
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvidePostVpnRetrofitFactory implements Factory<Retrofit> {
  private final AtomVPNNetworkModule module;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<GsonConverterFactory> gsonConverterFactoryProvider;

  public AtomVPNNetworkModule_ProvidePostVpnRetrofitFactory(AtomVPNNetworkModule module,
      Provider<OkHttpClient> httpClientProvider,
      Provider<GsonConverterFactory> gsonConverterFactoryProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
    this.gsonConverterFactoryProvider = gsonConverterFactoryProvider;
  }

  @Override
  public Retrofit get() {
    // Arguments are evaluated left to right, so the client provider is asked before the converter
    // factory provider.
    return providePostVpnRetrofit(module, httpClientProvider.get(), gsonConverterFactoryProvider.get());
  }

  public static AtomVPNNetworkModule_ProvidePostVpnRetrofitFactory create(
      AtomVPNNetworkModule module, Provider<OkHttpClient> httpClientProvider,
      Provider<GsonConverterFactory> gsonConverterFactoryProvider) {
    return new AtomVPNNetworkModule_ProvidePostVpnRetrofitFactory(module, httpClientProvider, gsonConverterFactoryProvider);
  }

  public static Retrofit providePostVpnRetrofit(AtomVPNNetworkModule instance,
      OkHttpClient httpClient, GsonConverterFactory gsonConverterFactory) {
    // If the module method returns null, checkNotNullFromProvides throws a NullPointerException
    // rather than letting null into the graph.
    return Preconditions.checkNotNullFromProvides(instance.providePostVpnRetrofit(httpClient, gsonConverterFactory));
  }
}
