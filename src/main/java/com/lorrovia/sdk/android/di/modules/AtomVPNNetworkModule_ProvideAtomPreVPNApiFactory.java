/*
 * Supplies AtomPreVPNApi by pulling the Retrofit qualified AtomPreVPN from its provider and asking
 * AtomVPNNetworkModule to create the interface from it. Nothing is cached here: every get()
 * resolves the provider and builds a new proxy.
 */
package com.lorrovia.sdk.android.di.modules;

import com.lorrovia.sdk.android.data.AtomPreVPNApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import retrofit2.Retrofit;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("com.lorrovia.sdk.android.di.AtomPreVPN")
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvideAtomPreVPNApiFactory implements Factory<AtomPreVPNApi> {
  private final AtomVPNNetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public AtomVPNNetworkModule_ProvideAtomPreVPNApiFactory(AtomVPNNetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static AtomVPNNetworkModule_ProvideAtomPreVPNApiFactory create(
      AtomVPNNetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new AtomVPNNetworkModule_ProvideAtomPreVPNApiFactory(module, retrofitProvider);
  }

  /**
   * Static form for callers that already hold the module and a Retrofit; the null check throws
   * rather than returning null.
   */
  public static AtomPreVPNApi provideAtomPreVPNApi(AtomVPNNetworkModule instance,
      Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(instance.provideAtomPreVPNApi(retrofit));
  }

  @Override
  public AtomPreVPNApi get() {
    return provideAtomPreVPNApi(module, retrofitProvider.get());
  }
}
