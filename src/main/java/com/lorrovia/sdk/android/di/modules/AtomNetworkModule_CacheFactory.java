/*
 * Supplies the OkHttp Cache binding. On each get() it takes a directory File from its provider and
 * passes it through the static cache helper to AtomNetworkModule.cache, which sizes the cache.
 * get() and the helper share one module call and its null check.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.io.File;

import javax.inject.Provider;

import okhttp3.Cache;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomNetworkModule_CacheFactory implements Factory<Cache> {
  private final AtomNetworkModule module;

  // Yields the directory the Cache will store responses in.
  private final Provider<File> cacheFileProvider;

  public AtomNetworkModule_CacheFactory(AtomNetworkModule module,
      Provider<File> cacheFileProvider) {
    this.module = module;
    this.cacheFileProvider = cacheFileProvider;
  }

  @Override
  public Cache get() {
    // Each call builds a new Cache from the module; sharing one instance relies on scoping applied
    // outside this class.
    return cache(module, cacheFileProvider.get());
  }

  public static AtomNetworkModule_CacheFactory create(AtomNetworkModule module,
      Provider<File> cacheFileProvider) {
    return new AtomNetworkModule_CacheFactory(module, cacheFileProvider);
  }

  public static Cache cache(AtomNetworkModule instance, File cacheFile) {
    // Throws a NullPointerException if the module returns null instead of handing a null Cache on.
    return Preconditions.checkNotNullFromProvides(instance.cache(cacheFile));
  }
}
