/*
 * Hands out the RxJava call adapter factory that AtomNetworkModule creates, with no input besides
 * the module itself. Each get() asks the module again and keeps nothing, and a null answer throws
 * instead of being returned.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class AtomNetworkModule_RxJavaCallAdapterFactoryFactory implements Factory<RxJavaCallAdapterFactory> {
  private final AtomNetworkModule module;

  public AtomNetworkModule_RxJavaCallAdapterFactoryFactory(AtomNetworkModule module) {
    this.module = module;
  }

  public static AtomNetworkModule_RxJavaCallAdapterFactoryFactory create(AtomNetworkModule module) {
    return new AtomNetworkModule_RxJavaCallAdapterFactoryFactory(module);
  }

  /**
   * Static form for callers that already hold the module and need no factory instance.
   */
  public static RxJavaCallAdapterFactory rxJavaCallAdapterFactory(AtomNetworkModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.rxJavaCallAdapterFactory());
  }

  @Override
  public RxJavaCallAdapterFactory get() {
    return rxJavaCallAdapterFactory(module);
  }
}
