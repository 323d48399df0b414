/*
 * Supplies the HttpLoggingInterceptor.Logger binding by calling AtomNetworkModule.logger on the
 * held module. That Logger is then fed to the logging interceptor factory. get() and the static
 * helper share the module call and its null check.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.logging.HttpLoggingInterceptor;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomNetworkModule_LoggerFactory implements Factory<HttpLoggingInterceptor.Logger> {
  private final AtomNetworkModule module;

  public AtomNetworkModule_LoggerFactory(AtomNetworkModule module) {
    this.module = module;
  }

  @Override
  public HttpLoggingInterceptor.Logger get() {
    // Forwards to the static helper; the module returns a new no-op lambda on each call.
    return logger(module);
  }

  public static AtomNetworkModule_LoggerFactory create(AtomNetworkModule module) {
    return new AtomNetworkModule_LoggerFactory(module);
  }

  public static HttpLoggingInterceptor.Logger logger(AtomNetworkModule instance) {
    // Throws a NullPointerException if the module returns null, so the logging interceptor always
    // gets a Logger.
    return Preconditions.checkNotNullFromProvides(instance.logger());
  }
}
