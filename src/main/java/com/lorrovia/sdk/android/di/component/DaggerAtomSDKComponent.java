/*
 * Implements AtomSDKComponent. The Builder gathers module instances: the application module is
 * required, and each other module falls back to a no-argument instance. build() then creates
 * AtomSDKComponentImpl, whose initialize links providers into two chains rooted at the application
 * context. The main chain runs from logger to logging interceptor, cache, interceptors,
 * OkHttpClient, a Moshi/RxJava Retrofit, AtomApi and its data source. The VPN chain builds
 * separate pre-VPN and post-VPN clients and Gson Retrofits that feed one VPN data source. Each
 * provider creates its object on first use and reuses it for the component's lifetime. injectAtom
 * hands five dependencies to an AtomManager; three of them are built fresh on every call.
 */
package com.lorrovia.sdk.android.di.component;

import android.content.Context;

import com.lorrovia.core.authentication.UserAgentInterceptor;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.AtomManager_MembersInjector;
import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.data.AtomApi;
import com.lorrovia.sdk.android.data.AtomPostVpnApi;
import com.lorrovia.sdk.android.data.AtomPreVPNApi;
import com.lorrovia.sdk.android.data.remote.AtomApiDataSource;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.data.remote.AtomVPNApiDatasource;
import com.lorrovia.sdk.android.data.remote.AtomVPNRepository;
import com.lorrovia.sdk.android.di.modules.AtomApiModule;
import com.lorrovia.sdk.android.di.modules.AtomApiModule_AtomApiDataSourceFactory;
import com.lorrovia.sdk.android.di.modules.AtomApiModule_AtomApiFactory;
import com.lorrovia.sdk.android.di.modules.AtomApplicationModule;
import com.lorrovia.sdk.android.di.modules.AtomApplicationModule_ContextFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_CacheFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_CacheFileFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_HttpLoggingInterceptorFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_InterceptorFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_LoggerFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_MoshiConverterFactoryFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_OkHttpClientFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_RetrofitFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_RxJavaCallAdapterFactoryFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvideAtomPostVpnApiFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvideAtomPreVPNApiFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvideAtomVPNApiDatasourceFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvideGsonConverterFactoryFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvideHttpLoggingInterceptorFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvidePostVpnOkHttpClientFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvidePostVpnRetrofitFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvidePreVpnOkHttpClientFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvidePreVpnRetrofitFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvideUserAgentInterceptorFactory;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule_ProvideVPNLoggerFactory;
import com.lorrovia.sdk.android.di.modules.TrafficMonitorModule;
import com.lorrovia.sdk.android.di.modules.TrafficMonitorModule_TrafficMonitorFactory;
import com.lorrovia.sdk.android.network.ApiInterceptor;
import com.lorrovia.sdk.android.network.ApiInterceptor_Factory;
import com.lorrovia.sdk.android.shield.AtomShieldManager;
import com.lorrovia.sdk.android.wireguard.WireGuardVPNConfiguration;
import com.lorrovia.sdk.android.wireguard.WireGuardVPNConfiguration_Factory;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.io.File;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.strongswan.android.logic.VpnStateService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerAtomSDKComponent {
  // Not instantiable; components are obtained only through builder().
  private DaggerAtomSDKComponent() {
  }

  // Each call returns an independent builder, so components from different builders share no
  // cached objects.
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private AtomApplicationModule atomApplicationModule;

    private AtomNetworkModule atomNetworkModule;

    private AtomApiModule atomApiModule;

    private AtomVPNNetworkModule atomVPNNetworkModule;

    private TrafficMonitorModule trafficMonitorModule;

    private Builder() {
    }

    /**
     * Each setter rejects null at once through checkNotNull, so a null module fails here rather
     * than at build() or first use.
     */
    public Builder atomApplicationModule(AtomApplicationModule atomApplicationModule) {
      this.atomApplicationModule = Preconditions.checkNotNull(atomApplicationModule);
      return this;
    }

    public Builder atomNetworkModule(AtomNetworkModule atomNetworkModule) {
      this.atomNetworkModule = Preconditions.checkNotNull(atomNetworkModule);
      return this;
    }

    /**
     * AtomController never calls this setter, so in that path build() creates a default
     * AtomApiModule.
     */
    public Builder atomApiModule(AtomApiModule atomApiModule) {
      this.atomApiModule = Preconditions.checkNotNull(atomApiModule);
      return this;
    }

    public Builder atomVPNNetworkModule(AtomVPNNetworkModule atomVPNNetworkModule) {
      this.atomVPNNetworkModule = Preconditions.checkNotNull(atomVPNNetworkModule);
      return this;
    }

    public Builder trafficMonitorModule(TrafficMonitorModule trafficMonitorModule) {
      this.trafficMonitorModule = Preconditions.checkNotNull(trafficMonitorModule);
      return this;
    }

    /**
     * If the application module was never set, checkBuilderRequirement throws
     * IllegalStateException. For example, builder().atomApplicationModule(m).build() succeeds and
     * creates new network, API, VPN and traffic modules itself.
     */
    public AtomSDKComponent build() {
      Preconditions.checkBuilderRequirement(atomApplicationModule, AtomApplicationModule.class);
      if (atomNetworkModule == null) {
        this.atomNetworkModule = new AtomNetworkModule();
      }
      if (atomApiModule == null) {
        this.atomApiModule = new AtomApiModule();
      }
      if (atomVPNNetworkModule == null) {
        this.atomVPNNetworkModule = new AtomVPNNetworkModule();
      }
      if (trafficMonitorModule == null) {
        this.trafficMonitorModule = new TrafficMonitorModule();
      }
      // Calling build() again on the same builder reuses the same module objects but yields a
      // separate component with its own caches.
      return new AtomSDKComponentImpl(atomApplicationModule, atomNetworkModule, atomApiModule, atomVPNNetworkModule, trafficMonitorModule);
    }
  }

  // Holds one provider per binding. Each provider is assigned exactly once in initialize and read
  // only through get().
  private static final class AtomSDKComponentImpl implements AtomSDKComponent {
    private final AtomSDKComponentImpl atomSDKComponentImpl = this;

    /**
     * The DoubleCheck wrapper makes get() create the value once and return that same instance
     * afterwards, with locking so concurrent first calls still yield one instance.
     */
    private Provider<Context> contextProvider;

    private Provider<TrafficMonitor> trafficMonitorProvider;

    private Provider<WireGuardVPNConfiguration> wireGuardVPNConfigurationProvider;

    private Provider<HttpLoggingInterceptor.Logger> loggerProvider;

    private Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

    private Provider<File> cacheFileProvider;

    private Provider<Cache> cacheProvider;

    private Provider<Interceptor> interceptorProvider;

    private Provider<ApiInterceptor> apiInterceptorProvider;

    private Provider<OkHttpClient> okHttpClientProvider;

    private Provider<MoshiConverterFactory> moshiConverterFactoryProvider;

    private Provider<RxJavaCallAdapterFactory> rxJavaCallAdapterFactoryProvider;

    private Provider<Retrofit> retrofitProvider;

    private Provider<AtomApi> atomApiProvider;

    private Provider<AtomApiDataSource> atomApiDataSourceProvider;

    /**
     * The VPN side has its own logger and logging interceptor, distinct from loggerProvider and
     * httpLoggingInterceptorProvider used by the main client.
     */
    private Provider<HttpLoggingInterceptor.Logger> provideVPNLoggerProvider;

    private Provider<HttpLoggingInterceptor> provideHttpLoggingInterceptorProvider;

    private Provider<UserAgentInterceptor> provideUserAgentInterceptorProvider;

    /**
     * The pre-VPN and post-VPN clients are separate cached instances, although both receive the
     * same three interceptor providers.
     */
    private Provider<OkHttpClient> providePreVpnOkHttpClientProvider;

    private Provider<GsonConverterFactory> provideGsonConverterFactoryProvider;

    private Provider<Retrofit> providePreVpnRetrofitProvider;

    private Provider<AtomPreVPNApi> provideAtomPreVPNApiProvider;

    private Provider<OkHttpClient> providePostVpnOkHttpClientProvider;

    private Provider<Retrofit> providePostVpnRetrofitProvider;

    private Provider<AtomPostVpnApi> provideAtomPostVpnApiProvider;

    private Provider<AtomVPNApiDatasource> provideAtomVPNApiDatasourceProvider;

    /**
     * Only wires providers; no network client, cache or API object exists until something calls
     * get().
     */
    private AtomSDKComponentImpl(AtomApplicationModule atomApplicationModuleParam,
        AtomNetworkModule atomNetworkModuleParam, AtomApiModule atomApiModuleParam,
        AtomVPNNetworkModule atomVPNNetworkModuleParam,
        TrafficMonitorModule trafficMonitorModuleParam) {
      initialize(atomApplicationModuleParam, atomNetworkModuleParam, atomApiModuleParam, atomVPNNetworkModuleParam, trafficMonitorModuleParam);

    }

    /**
     * Not cached: every injection gets a new AtomShieldManager, built on the shared context.
     */
    private AtomShieldManager atomShieldManager() {
      return new AtomShieldManager(contextProvider.get());
    }

    /**
     * A new repository per call, each wrapping the one cached AtomApiDataSource.
     */
    private AtomRepository atomRepository() {
      return new AtomRepository(atomApiDataSourceProvider.get());
    }

    /**
     * A new repository per call, sharing the cached context and VPN data source.
     */
    private AtomVPNRepository atomVPNRepository() {
      return new AtomVPNRepository(contextProvider.get(), provideAtomVPNApiDatasourceProvider.get());
    }

    /**
     * Order matters. Each factory captures the provider fields passed to it at the moment it is
     * created, so a provider must be assigned before any line that passes it on. Moving a line
     * above its dependency would hand over a null field. For example, the OkHttpClient line needs
     * the context, logging interceptor, cache, interceptor and API interceptor providers from the
     * lines above it.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final AtomApplicationModule atomApplicationModuleParam,
        final AtomNetworkModule atomNetworkModuleParam, final AtomApiModule atomApiModuleParam,
        final AtomVPNNetworkModule atomVPNNetworkModuleParam,
        final TrafficMonitorModule trafficMonitorModuleParam) {
      // Root of both chains. The context comes from the application module, and nearly every later
      // provider depends on it directly or indirectly.
      this.contextProvider = DoubleCheck.provider(AtomApplicationModule_ContextFactory.create(atomApplicationModuleParam));
      this.trafficMonitorProvider = DoubleCheck.provider(TrafficMonitorModule_TrafficMonitorFactory.create(trafficMonitorModuleParam, contextProvider));
      this.wireGuardVPNConfigurationProvider = DoubleCheck.provider(WireGuardVPNConfiguration_Factory.create());
      this.loggerProvider = DoubleCheck.provider(AtomNetworkModule_LoggerFactory.create(atomNetworkModuleParam));
      this.httpLoggingInterceptorProvider = DoubleCheck.provider(AtomNetworkModule_HttpLoggingInterceptorFactory.create(atomNetworkModuleParam, loggerProvider));
      // The cache file is derived from the context, and the Cache on the next line is built from
      // that file, so both follow one context.
      this.cacheFileProvider = DoubleCheck.provider(AtomNetworkModule_CacheFileFactory.create(atomNetworkModuleParam, contextProvider));
      this.cacheProvider = DoubleCheck.provider(AtomNetworkModule_CacheFactory.create(atomNetworkModuleParam, cacheFileProvider));
      this.interceptorProvider = DoubleCheck.provider(AtomNetworkModule_InterceptorFactory.create(atomNetworkModuleParam));
      // One ApiInterceptor instance is shared by the main client and both VPN clients.
      this.apiInterceptorProvider = DoubleCheck.provider(ApiInterceptor_Factory.create(contextProvider));
      this.okHttpClientProvider = DoubleCheck.provider(AtomNetworkModule_OkHttpClientFactory.create(atomNetworkModuleParam, contextProvider, httpLoggingInterceptorProvider, cacheProvider, interceptorProvider, apiInterceptorProvider));
      this.moshiConverterFactoryProvider = DoubleCheck.provider(AtomNetworkModule_MoshiConverterFactoryFactory.create(atomNetworkModuleParam));
      this.rxJavaCallAdapterFactoryProvider = DoubleCheck.provider(AtomNetworkModule_RxJavaCallAdapterFactoryFactory.create(atomNetworkModuleParam));
      // The main Retrofit combines the main client, the Moshi converter and the RxJava call
      // adapter. AtomApi and its data source are built on top of it.
      this.retrofitProvider = DoubleCheck.provider(AtomNetworkModule_RetrofitFactory.create(atomNetworkModuleParam, okHttpClientProvider, moshiConverterFactoryProvider, rxJavaCallAdapterFactoryProvider));
      this.atomApiProvider = DoubleCheck.provider(AtomApiModule_AtomApiFactory.create(atomApiModuleParam, retrofitProvider));
      this.atomApiDataSourceProvider = DoubleCheck.provider(AtomApiModule_AtomApiDataSourceFactory.create(atomApiModuleParam, atomApiProvider));
      this.provideVPNLoggerProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvideVPNLoggerFactory.create(atomVPNNetworkModuleParam));
      this.provideHttpLoggingInterceptorProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvideHttpLoggingInterceptorFactory.create(atomVPNNetworkModuleParam, provideVPNLoggerProvider));
      // The user-agent interceptor is also context-based and is shared by the pre-VPN and post-VPN
      // clients.
      this.provideUserAgentInterceptorProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvideUserAgentInterceptorFactory.create(atomVPNNetworkModuleParam, contextProvider));
      this.providePreVpnOkHttpClientProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvidePreVpnOkHttpClientFactory.create(atomVPNNetworkModuleParam, provideHttpLoggingInterceptorProvider, apiInterceptorProvider, provideUserAgentInterceptorProvider));
      // A single Gson converter factory instance serves both VPN Retrofits.
      this.provideGsonConverterFactoryProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvideGsonConverterFactoryFactory.create(atomVPNNetworkModuleParam));
      this.providePreVpnRetrofitProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvidePreVpnRetrofitFactory.create(atomVPNNetworkModuleParam, providePreVpnOkHttpClientProvider, provideGsonConverterFactoryProvider));
      this.provideAtomPreVPNApiProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvideAtomPreVPNApiFactory.create(atomVPNNetworkModuleParam, providePreVpnRetrofitProvider));
      // Built from the same logging, API and user-agent interceptors as the pre-VPN client, but
      // through a different module method, so it yields its own client.
      this.providePostVpnOkHttpClientProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvidePostVpnOkHttpClientFactory.create(atomVPNNetworkModuleParam, provideHttpLoggingInterceptorProvider, apiInterceptorProvider, provideUserAgentInterceptorProvider));
      this.providePostVpnRetrofitProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvidePostVpnRetrofitFactory.create(atomVPNNetworkModuleParam, providePostVpnOkHttpClientProvider, provideGsonConverterFactoryProvider));
      this.provideAtomPostVpnApiProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvideAtomPostVpnApiFactory.create(atomVPNNetworkModuleParam, providePostVpnRetrofitProvider));
      // Joins the two VPN chains: the data source receives the context plus both the pre-VPN and
      // post-VPN API providers.
      this.provideAtomVPNApiDatasourceProvider = DoubleCheck.provider(AtomVPNNetworkModule_ProvideAtomVPNApiDatasourceFactory.create(atomVPNNetworkModuleParam, contextProvider, provideAtomPreVPNApiProvider, provideAtomPostVpnApiProvider));
    }

    @Override
    public void injectAtom(AtomManager atomManager) {
      // Delegates to injectAtomManager; the returned instance is discarded.
      injectAtomManager(atomManager);
    }

    @Override
    public void injectTrafficMonitor(VpnStateService vpnStateService) {
    }

    /**
     * Cached values are shared across calls, while the others are rebuilt each time. Two
     * AtomManagers injected by one component get the same TrafficMonitor and
     * WireGuardVPNConfiguration, but separate shield managers and repositories. Those repositories
     * still wrap the same data sources.
     */
    private AtomManager injectAtomManager(AtomManager instance) {
      AtomManager_MembersInjector.injectTrafficMonitor(instance, trafficMonitorProvider.get());
      AtomManager_MembersInjector.injectAtomShieldManager(instance, atomShieldManager());
      AtomManager_MembersInjector.injectWireGuardVPNConfiguration(instance, wireGuardVPNConfigurationProvider.get());
      AtomManager_MembersInjector.injectAtomRepository(instance, atomRepository());
      AtomManager_MembersInjector.injectAtomVPNRepository(instance, atomVPNRepository());
      return instance;
    }
  }
}
