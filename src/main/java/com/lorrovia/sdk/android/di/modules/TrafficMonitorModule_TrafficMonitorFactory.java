/*
 * Supplies the unqualified TrafficMonitor binding by passing a Context from its provider to the
 * module's trafficMonitor method. That method makes a new TrafficMonitor on each call. This class
 * does not cache the result either, so each get() yields a fresh instance. A single shared monitor
 * depends on the Singleton scope being applied around this factory.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;

import com.lorrovia.sdk.android.common.TrafficMonitor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class TrafficMonitorModule_TrafficMonitorFactory implements Factory<TrafficMonitor> {
  private final TrafficMonitorModule module;

  private final Provider<Context> contextProvider;

  public TrafficMonitorModule_TrafficMonitorFactory(TrafficMonitorModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public TrafficMonitor get() {
    return trafficMonitor(module, contextProvider.get());
  }

  public static TrafficMonitorModule_TrafficMonitorFactory create(TrafficMonitorModule module,
      Provider<Context> contextProvider) {
    return new TrafficMonitorModule_TrafficMonitorFactory(module, contextProvider);
  }

  public static TrafficMonitor trafficMonitor(TrafficMonitorModule instance, Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the module ever returns null.
    return Preconditions.checkNotNullFromProvides(instance.trafficMonitor(context));
  }
}
