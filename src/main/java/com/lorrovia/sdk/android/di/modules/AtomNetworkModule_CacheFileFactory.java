/*
 * Supplies the cache directory File binding. On each get() it takes a Context from its provider
 * and calls AtomNetworkModule.cacheFile, which resolves and creates a subdirectory of the app
 * cache dir. get() and the static helper share that call and its null check.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.io.File;

import javax.inject.Provider;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomNetworkModule_CacheFileFactory implements Factory<File> {
  private final AtomNetworkModule module;

  // Yields the Context whose cache directory becomes the parent folder.
  private final Provider<Context> contextProvider;

  public AtomNetworkModule_CacheFileFactory(AtomNetworkModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public File get() {
    // Every call reaches the module, so the mkdirs step in cacheFile runs again each time.
    return cacheFile(module, contextProvider.get());
  }

  public static AtomNetworkModule_CacheFileFactory create(AtomNetworkModule module,
      Provider<Context> contextProvider) {
    return new AtomNetworkModule_CacheFileFactory(module, contextProvider);
  }

  public static File cacheFile(AtomNetworkModule instance, Context context) {
    // A null File from the module causes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.cacheFile(context));
  }
}
