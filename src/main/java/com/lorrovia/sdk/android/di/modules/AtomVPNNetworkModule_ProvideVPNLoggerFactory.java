/*
 * Supplies the unqualified HttpLoggingInterceptor.Logger binding. It needs only the module
 * instance, since provideVPNLogger takes no arguments. Each get() calls the module again and does
 * not keep the result.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.logging.HttpLoggingInterceptor;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AtomVPNNetworkModule_ProvideVPNLoggerFactory implements Factory<HttpLoggingInterceptor.Logger> {
  private final AtomVPNNetworkModule module;

  public AtomVPNNetworkModule_ProvideVPNLoggerFactory(AtomVPNNetworkModule module) {
    this.module = module;
  }

  @Override
  public HttpLoggingInterceptor.Logger get() {
    return provideVPNLogger(module);
  }

  public static AtomVPNNetworkModule_ProvideVPNLoggerFactory create(AtomVPNNetworkModule module) {
    return new AtomVPNNetworkModule_ProvideVPNLoggerFactory(module);
  }

  public static HttpLoggingInterceptor.Logger provideVPNLogger(AtomVPNNetworkModule instance) {
    // If the module returns a null logger, checkNotNullFromProvides throws a NullPointerException
    // instead of handing null on.
    return Preconditions.checkNotNullFromProvides(instance.provideVPNLogger());
  }
}
