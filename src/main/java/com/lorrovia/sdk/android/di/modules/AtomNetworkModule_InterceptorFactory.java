/*
 * Supplies the timeout-override Interceptor by calling AtomNetworkModule.interceptor on the held
 * module. It needs no other dependency, so get() and the static helper both just forward that call
 * and check the result for null.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.Interceptor;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomNetworkModule_InterceptorFactory implements Factory<Interceptor> {
  private final AtomNetworkModule module;

  public AtomNetworkModule_InterceptorFactory(AtomNetworkModule module) {
    this.module = module;
  }

  @Override
  public Interceptor get() {
    // Each call reaches the module, which returns a new lambda; reuse depends on outside scoping.
    return interceptor(module);
  }

  public static AtomNetworkModule_InterceptorFactory create(AtomNetworkModule module) {
    return new AtomNetworkModule_InterceptorFactory(module);
  }

  public static Interceptor interceptor(AtomNetworkModule instance) {
    // A null interceptor from the module causes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.interceptor());
  }
}
