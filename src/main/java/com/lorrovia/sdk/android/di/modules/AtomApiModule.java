/*
 * Turns the Retrofit instance qualified "atomSdk" from the included network module into an AtomApi
 * implementation. It then wraps that implementation in AtomRemoteDataSourceImpl, and the Singleton
 * scope keeps one instance of each.
 */
package com.lorrovia.sdk.android.di.modules;

import com.lorrovia.sdk.android.data.AtomApi;
import com.lorrovia.sdk.android.data.remote.AtomApiDataSource;
import com.lorrovia.sdk.android.data.remote.AtomRemoteDataSourceImpl;
import com.lorrovia.sdk.android.di.scopes.Singleton;

import dagger.Provides;

import javax.inject.Named;

import retrofit2.Retrofit;

@dagger.Module(includes = AtomNetworkModule.class)
public class AtomApiModule {

    @Singleton
    @Provides
    AtomApi atomApi(
            @Named("atomSdk") Retrofit retrofit) {
        // Retrofit builds a proxy that maps each AtomApi method onto the base URL, converters and
        // call adapters configured on this Retrofit.
        return retrofit.create(AtomApi.class);
    }

    @Singleton
    @Provides
    AtomApiDataSource atomApiDataSource(
            AtomApi atomApi) {
        return new AtomRemoteDataSourceImpl(atomApi);
    }
}
