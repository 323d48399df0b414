/*
 * Builds AtomRepository objects for Dagger's Factory interface. Each get() call asks the held
 * provider for an AtomApiDataSource at that moment and passes it to newInstance, so every call
 * constructs a new repository around whatever data source the provider returns.
 */
package com.lorrovia.sdk.android.data.remote;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class AtomRepository_Factory implements Factory<AtomRepository> {
  private final Provider<AtomApiDataSource> atomApiDataSourceProvider;

  public AtomRepository_Factory(Provider<AtomApiDataSource> atomApiDataSourceProvider) {
    this.atomApiDataSourceProvider = atomApiDataSourceProvider;
  }

  public static AtomRepository_Factory create(
      Provider<AtomApiDataSource> atomApiDataSourceProvider) {
    return new AtomRepository_Factory(atomApiDataSourceProvider);
  }

  public static AtomRepository newInstance(AtomApiDataSource atomApiDataSource) {
    return new AtomRepository(atomApiDataSource);
  }

  @Override
  public AtomRepository get() {
    // The provider is read only here, not in the constructor, so the data source is resolved
    // lazily on each call.
    return newInstance(atomApiDataSourceProvider.get());
  }
}
