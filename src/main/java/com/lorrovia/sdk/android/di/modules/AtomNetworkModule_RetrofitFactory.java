/*
 * Supplies a Retrofit instance to the dependency graph by pulling an OkHttpClient, a Moshi
 * converter factory and an RxJava call adapter factory from their providers and handing them to
 * AtomNetworkModule.retrofit. The scope and qualifier annotations only record metadata. The class
 * keeps no instance, so each get() call builds a new Retrofit from whatever the providers return
 * at that moment.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class AtomNetworkModule_RetrofitFactory implements Factory<Retrofit> {
  /**
   * Module whose retrofit method does the actual building; get() calls it on every request.
   */
  private final AtomNetworkModule module;

  /**
   * Providers are resolved only inside get(), so constructing this factory never builds a client
   * or converter.
   */
  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<MoshiConverterFactory> moshiConverterFactoryProvider;

  private final Provider<RxJavaCallAdapterFactory> rxJavaCallAdapterFactoryProvider;

  public AtomNetworkModule_RetrofitFactory(
      AtomNetworkModule module, Provider<OkHttpClient> httpClientProvider,
      Provider<MoshiConverterFactory> moshiConverterFactoryProvider,
      Provider<RxJavaCallAdapterFactory> rxJavaCallAdapterFactoryProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
    this.moshiConverterFactoryProvider = moshiConverterFactoryProvider;
    this.rxJavaCallAdapterFactoryProvider = rxJavaCallAdapterFactoryProvider;
  }

  /**
   * Does no checks on its arguments, so a null provider fails only later, when get() dereferences
   * it.
   */
  public static AtomNetworkModule_RetrofitFactory create(AtomNetworkModule module,
      Provider<OkHttpClient> httpClientProvider,
      Provider<MoshiConverterFactory> moshiConverterFactoryProvider,
      Provider<RxJavaCallAdapterFactory> rxJavaCallAdapterFactoryProvider) {
    return new AtomNetworkModule_RetrofitFactory(module, httpClientProvider, moshiConverterFactoryProvider, rxJavaCallAdapterFactoryProvider);
  }

  /**
   * Static path for callers that already hold built dependencies; checkNotNullFromProvides turns a
   * null result from the module into a NullPointerException instead of passing it on.
   */
  public static Retrofit retrofit(AtomNetworkModule instance, OkHttpClient httpClient,
      MoshiConverterFactory moshiConverterFactory,
      RxJavaCallAdapterFactory rxJavaCallAdapterFactory) {
    return Preconditions.checkNotNullFromProvides(instance.retrofit(httpClient, moshiConverterFactory, rxJavaCallAdapterFactory));
  }

  @Override
  public Retrofit get() {
    // Argument order must match retrofit(...): client, converter factory, then call adapter
    // factory.
    return retrofit(module, httpClientProvider.get(), moshiConverterFactoryProvider.get(), rxJavaCallAdapterFactoryProvider.get());
  }
}
