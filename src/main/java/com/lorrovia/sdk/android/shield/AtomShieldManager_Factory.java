/*
 * Supplies AtomShieldManager instances for Dagger. create wraps a Context provider, and get() asks
 * that provider for a Context each time and builds a new manager from it. No scope is declared in
 * the metadata, and newInstance lets callers build one from a Context they already hold.
 */
package com.lorrovia.sdk.android.shield;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AtomShieldManager_Factory implements Factory<AtomShieldManager> {
  private final Provider<Context> contextProvider;

  public AtomShieldManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AtomShieldManager get() {
    return newInstance(contextProvider.get());
  }

  public static AtomShieldManager_Factory create(Provider<Context> contextProvider) {
    return new AtomShieldManager_Factory(contextProvider);
  }

  public static AtomShieldManager newInstance(Context context) {
    return new AtomShieldManager(context);
  }
}
