/*
 * Binds one TrafficMonitor per Singleton-scoped component, built from the injected Context with
 * SystemClock.elapsedRealtime as its clock.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;
import android.os.SystemClock;

import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.di.scopes.Singleton;

import dagger.Provides;

@dagger.Module(includes = AtomApplicationModule.class)
public final class TrafficMonitorModule {
  @Provides
  @Singleton
  TrafficMonitor trafficMonitor(Context context) {
    return new TrafficMonitor(context, SystemClock::elapsedRealtime);
  }
}
