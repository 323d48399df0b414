/*
 * Builds the AtomVPNApiDatasource from the Context plus one pre-VPN and one post-VPN API, leaving
 * construction to AtomVPNNetworkModule. The empty QualifierMetadata matches the shown module
 * method, where neither the binding nor its parameters carry a qualifier, even though each API
 * comes from a differently qualified Retrofit stack.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;

import com.lorrovia.sdk.android.data.AtomPostVpnApi;
import com.lorrovia.sdk.android.data.AtomPreVPNApi;
import com.lorrovia.sdk.android.data.remote.AtomVPNApiDatasource;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvideAtomVPNApiDatasourceFactory implements Factory<AtomVPNApiDatasource> {
  private final AtomVPNNetworkModule module;

  private final Provider<Context> contextProvider;

  private final Provider<AtomPreVPNApi> atomPreVPNApiProvider;

  private final Provider<AtomPostVpnApi> atomPostVpnApiProvider;

  /**
   * Stores providers rather than values, so nothing upstream is resolved until get() runs.
   */
  public AtomVPNNetworkModule_ProvideAtomVPNApiDatasourceFactory(AtomVPNNetworkModule module,
      Provider<Context> contextProvider, Provider<AtomPreVPNApi> atomPreVPNApiProvider,
      Provider<AtomPostVpnApi> atomPostVpnApiProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.atomPreVPNApiProvider = atomPreVPNApiProvider;
    this.atomPostVpnApiProvider = atomPostVpnApiProvider;
  }

  public static AtomVPNNetworkModule_ProvideAtomVPNApiDatasourceFactory create(
      AtomVPNNetworkModule module, Provider<Context> contextProvider,
      Provider<AtomPreVPNApi> atomPreVPNApiProvider,
      Provider<AtomPostVpnApi> atomPostVpnApiProvider) {
    return new AtomVPNNetworkModule_ProvideAtomVPNApiDatasourceFactory(module, contextProvider, atomPreVPNApiProvider, atomPostVpnApiProvider);
  }

  public static AtomVPNApiDatasource provideAtomVPNApiDatasource(AtomVPNNetworkModule instance,
      Context context, AtomPreVPNApi atomPreVPNApi, AtomPostVpnApi atomPostVpnApi) {
    // Throws NullPointerException if the module returns null, so callers never receive a null
    // datasource.
    return Preconditions.checkNotNullFromProvides(instance.provideAtomVPNApiDatasource(context, atomPreVPNApi, atomPostVpnApi));
  }

  @Override
  public AtomVPNApiDatasource get() {
    // Providers are resolved left to right (Context, pre-VPN API, post-VPN API) to match the
    // module method's parameter order. Swapping the two API arguments would not compile, since
    // their types differ.
    return provideAtomVPNApiDatasource(module, contextProvider.get(), atomPreVPNApiProvider.get(), atomPostVpnApiProvider.get());
  }
}
