/*
 * Supplies AtomApiDataSource to the injection graph. It takes an AtomApi from its provider and
 * hands it to AtomApiModule.atomApiDataSource. Both the instance get() path and the static helpers
 * go through that one module call, so they build and null-check the result the same way.
 */
package com.lorrovia.sdk.android.di.modules;

import com.lorrovia.sdk.android.data.AtomApi;
import com.lorrovia.sdk.android.data.remote.AtomApiDataSource;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomApiModule_AtomApiDataSourceFactory implements Factory<AtomApiDataSource> {
  private final AtomApiModule module;

  // The source of the AtomApi dependency; this class holds no AtomApi of its own.
  private final Provider<AtomApi> atomApiProvider;

  public AtomApiModule_AtomApiDataSourceFactory(AtomApiModule module,
      Provider<AtomApi> atomApiProvider) {
    this.module = module;
    this.atomApiProvider = atomApiProvider;
  }

  @Override
  public AtomApiDataSource get() {
    // Asks the provider for an AtomApi on every call; any reuse comes from the provider's own
    // scoping, not from this class.
    return atomApiDataSource(module, atomApiProvider.get());
  }

  public static AtomApiModule_AtomApiDataSourceFactory create(AtomApiModule module,
      Provider<AtomApi> atomApiProvider) {
    return new AtomApiModule_AtomApiDataSourceFactory(module, atomApiProvider);
  }

  public static AtomApiDataSource atomApiDataSource(AtomApiModule instance, AtomApi atomApi) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null data source never reaches an injection site.
    return Preconditions.checkNotNullFromProvides(instance.atomApiDataSource(atomApi));
  }
}
