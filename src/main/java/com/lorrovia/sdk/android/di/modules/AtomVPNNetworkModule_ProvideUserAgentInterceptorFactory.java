/*
 * Supplies the unqualified UserAgentInterceptor binding, since the qualifier metadata is empty, by
 * passing a Context from its provider to the module's provideUserAgentInterceptor. The constructor
 * and create store the module and the Context provider. Each get() fetches the Context and calls
 * the module again. Any single-instance behaviour for the Singleton scope has to come from outside
 * this class.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;

import com.lorrovia.core.authentication.UserAgentInterceptor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvideUserAgentInterceptorFactory implements Factory<UserAgentInterceptor> {
  private final AtomVPNNetworkModule module;

  private final Provider<Context> contextProvider;

  public AtomVPNNetworkModule_ProvideUserAgentInterceptorFactory(AtomVPNNetworkModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public UserAgentInterceptor get() {
    return provideUserAgentInterceptor(module, contextProvider.get());
  }

  public static AtomVPNNetworkModule_ProvideUserAgentInterceptorFactory create(
      AtomVPNNetworkModule module, Provider<Context> contextProvider) {
    return new AtomVPNNetworkModule_ProvideUserAgentInterceptorFactory(module, contextProvider);
  }

  public static UserAgentInterceptor provideUserAgentInterceptor(AtomVPNNetworkModule instance,
      Context context) {
    // A null interceptor from the module causes checkNotNullFromProvides to throw a
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideUserAgentInterceptor(context));
  }
}
