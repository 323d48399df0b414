/*
 * Supplies AtomVPNRepository objects through Dagger's Factory interface, holding two providers and
 * reading both only when get() runs. Each get() call constructs a fresh repository from an Android
 * Context and an AtomVPNApiDatasource. The static newInstance does the same construction for
 * callers that already hold both values.
 */
package com.lorrovia.sdk.android.data.remote;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class AtomVPNRepository_Factory implements Factory<AtomVPNRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<AtomVPNApiDatasource> atomVPNApiDatasourceProvider;

  public AtomVPNRepository_Factory(Provider<Context> contextProvider,
      Provider<AtomVPNApiDatasource> atomVPNApiDatasourceProvider) {
    this.contextProvider = contextProvider;
    this.atomVPNApiDatasourceProvider = atomVPNApiDatasourceProvider;
  }

  public static AtomVPNRepository_Factory create(Provider<Context> contextProvider,
      Provider<AtomVPNApiDatasource> atomVPNApiDatasourceProvider) {
    return new AtomVPNRepository_Factory(contextProvider, atomVPNApiDatasourceProvider);
  }

  public static AtomVPNRepository newInstance(Context context,
      AtomVPNApiDatasource atomVPNApiDatasource) {
    return new AtomVPNRepository(context, atomVPNApiDatasource);
  }

  @Override
  public AtomVPNRepository get() {
    // Context is fetched before the data source, matching the constructor's parameter order. Both
    // providers are queried anew on every call, so the repository sees whatever each provider
    // returns at that time.
    return newInstance(contextProvider.get(), atomVPNApiDatasourceProvider.get());
  }
}
