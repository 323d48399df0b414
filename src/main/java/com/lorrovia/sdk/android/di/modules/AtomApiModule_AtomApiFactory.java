/*
 * Supplies the AtomApi interface to the injection graph. On each get() it pulls a Retrofit from
 * its provider and passes it through the static atomApi helper to AtomApiModule.atomApi. The Named
 * qualifier metadata marks that the Retrofit binding is qualified.
 */
package com.lorrovia.sdk.android.di.modules;

import com.lorrovia.sdk.android.data.AtomApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import retrofit2.Retrofit;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomApiModule_AtomApiFactory implements Factory<AtomApi> {
  private final AtomApiModule module;

  // Yields the Retrofit that AtomApiModule.atomApi turns into the AtomApi proxy.
  private final Provider<Retrofit> retrofitProvider;

  public AtomApiModule_AtomApiFactory(AtomApiModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AtomApi get() {
    // The Retrofit is requested from the provider per call, so a scoped provider decides whether
    // the same instance comes back.
    return atomApi(module, retrofitProvider.get());
  }

  public static AtomApiModule_AtomApiFactory create(AtomApiModule module,
      Provider<Retrofit> retrofitProvider) {
    return new AtomApiModule_AtomApiFactory(module, retrofitProvider);
  }

  public static AtomApi atomApi(AtomApiModule instance, Retrofit retrofit) {
    // A null from the module method raises a NullPointerException here instead of being injected.
    return Preconditions.checkNotNullFromProvides(instance.atomApi(retrofit));
  }
}
