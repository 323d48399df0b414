/*
 * Supplies AtomPostVpnApi by taking the Retrofit bound under the AtomPostVPN qualifier and having
 * AtomVPNNetworkModule create the interface from it. The provider passed in must be the post-VPN
 * one. Another Retrofit would still compile but would send the API's calls through that other
 * client.
 */
package com.lorrovia.sdk.android.di.modules;

import com.lorrovia.sdk.android.data.AtomPostVpnApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import retrofit2.Retrofit;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("com.lorrovia.sdk.android.di.AtomPostVPN")
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvideAtomPostVpnApiFactory implements Factory<AtomPostVpnApi> {
  private final AtomVPNNetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public AtomVPNNetworkModule_ProvideAtomPostVpnApiFactory(AtomVPNNetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static AtomVPNNetworkModule_ProvideAtomPostVpnApiFactory create(
      AtomVPNNetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new AtomVPNNetworkModule_ProvideAtomPostVpnApiFactory(module, retrofitProvider);
  }

  /**
   * A null from the module becomes a NullPointerException here. Each call has the module run
   * retrofit.create again, giving a new proxy.
   */
  public static AtomPostVpnApi provideAtomPostVpnApi(AtomVPNNetworkModule instance,
      Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(instance.provideAtomPostVpnApi(retrofit));
  }

  @Override
  public AtomPostVpnApi get() {
    return provideAtomPostVpnApi(module, retrofitProvider.get());
  }
}
