/*
 * Supplies the MoshiConverterFactory binding by calling AtomNetworkModule.moshiConverterFactory on
 * the held module. That method creates a factory with a default Moshi instance. The resulting
 * converter is what Retrofit uses to turn response bodies into Java objects.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.converter.moshi.MoshiConverterFactory;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomNetworkModule_MoshiConverterFactoryFactory implements Factory<MoshiConverterFactory> {
  private final AtomNetworkModule module;

  public AtomNetworkModule_MoshiConverterFactoryFactory(AtomNetworkModule module) {
    this.module = module;
  }

  @Override
  public MoshiConverterFactory get() {
    // Each call goes through the static helper so the null check is applied the same way.
    return moshiConverterFactory(module);
  }

  public static AtomNetworkModule_MoshiConverterFactoryFactory create(AtomNetworkModule module) {
    return new AtomNetworkModule_MoshiConverterFactoryFactory(module);
  }

  public static MoshiConverterFactory moshiConverterFactory(AtomNetworkModule instance) {
    // A null from the module causes a NullPointerException instead of reaching the Retrofit
    // builder.
    return Preconditions.checkNotNullFromProvides(instance.moshiConverterFactory());
  }
}
