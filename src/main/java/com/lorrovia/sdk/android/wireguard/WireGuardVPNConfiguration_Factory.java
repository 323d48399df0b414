/*
 * Supplies WireGuardVPNConfiguration objects, which need no dependencies. create hands back one
 * shared factory kept in a holder class that the JVM initializes on first use, while get() and
 * newInstance build a new configuration on every call, whatever the declared singleton scope.
 */
package com.lorrovia.sdk.android.wireguard;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class WireGuardVPNConfiguration_Factory implements Factory<WireGuardVPNConfiguration> {
  @Override
  public WireGuardVPNConfiguration get() {
    return newInstance();
  }

  public static WireGuardVPNConfiguration_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WireGuardVPNConfiguration newInstance() {
    return new WireGuardVPNConfiguration();
  }

  private static final class InstanceHolder {
    private static final WireGuardVPNConfiguration_Factory INSTANCE = new WireGuardVPNConfiguration_Factory();
  }
}
