/*
 * Supplies the Retrofit bound under the AtomPreVPN qualifier, built by the module's
 * providePreVpnRetrofit from an OkHttpClient and a GsonConverterFactory. The constructor and
 * create just store the module and both providers. Each get() resolves both providers again and
 * delegates to the static providePreVpnRetrofit, which builds through the module and rejects a
 * null result.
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
@QualifierMetadata("com.lorrovia.sdk.android.di.AtomPreVPN")
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvidePreVpnRetrofitFactory implements Factory<Retrofit> {
  private final AtomVPNNetworkModule module;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<GsonConverterFactory> gsonConverterFactoryProvider;

  public AtomVPNNetworkModule_ProvidePreVpnRetrofitFactory(AtomVPNNetworkModule module,
      Provider<OkHttpClient> httpClientProvider,
      Provider<GsonConverterFactory> gsonConverterFactoryProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
    this.gsonConverterFactoryProvider = gsonConverterFactoryProvider;
  }

  @Override
  public Retrofit get() {
    // Both dependencies are fetched fresh here, so any reuse of the client or converter comes from
    // their own providers.
    return providePreVpnRetrofit(module, httpClientProvider.get(), gsonConverterFactoryProvider.get());
  }

  public static AtomVPNNetworkModule_ProvidePreVpnRetrofitFactory create(
      AtomVPNNetworkModule module, Provider<OkHttpClient> httpClientProvider,
      Provider<GsonConverterFactory> gsonConverterFactoryProvider) {
    return new AtomVPNNetworkModule_ProvidePreVpnRetrofitFactory(module, httpClientProvider, gsonConverterFactoryProvider);
  }

  public static Retrofit providePreVpnRetrofit(AtomVPNNetworkModule instance,
      OkHttpClient httpClient, GsonConverterFactory gsonConverterFactory) {
    // A null Retrofit from the module raises a NullPointerException through
    // checkNotNullFromProvides.
    return Preconditions.checkNotNullFromProvides(instance.providePreVpnRetrofit(httpClient, gsonConverterFactory));
  }
}
