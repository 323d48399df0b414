/*
 * Exposes the module's Gson converter factory as a Factory whose only dependency is the module.
 * Each get() makes the module create a new Gson and converter, nothing is kept here, and a null
 * return from the module throws a NullPointerException.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.converter.gson.GsonConverterFactory;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvideGsonConverterFactoryFactory implements Factory<GsonConverterFactory> {
  private final AtomVPNNetworkModule module;

  public AtomVPNNetworkModule_ProvideGsonConverterFactoryFactory(AtomVPNNetworkModule module) {
    this.module = module;
  }

  public static AtomVPNNetworkModule_ProvideGsonConverterFactoryFactory create(
      AtomVPNNetworkModule module) {
    return new AtomVPNNetworkModule_ProvideGsonConverterFactoryFactory(module);
  }

  /**
   * Static form for direct use with a module instance, with the same null check.
   */
  public static GsonConverterFactory provideGsonConverterFactory(AtomVPNNetworkModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGsonConverterFactory());
  }

  @Override
  public GsonConverterFactory get() {
    return provideGsonConverterFactory(module);
  }
}
