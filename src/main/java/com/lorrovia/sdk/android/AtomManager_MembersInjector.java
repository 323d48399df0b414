package com.lorrovia.sdk.android;

import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.data.remote.AtomVPNRepository;
import com.lorrovia.sdk.android.shield.AtomShieldManager;
import com.lorrovia.sdk.android.wireguard.WireGuardVPNConfiguration;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
public final class AtomManager_MembersInjector implements MembersInjector<AtomManager> {
  private final Provider<TrafficMonitor> trafficMonitorProvider;

  private final Provider<AtomShieldManager> atomShieldManagerProvider;

  private final Provider<WireGuardVPNConfiguration> wireGuardVPNConfigurationProvider;

  private final Provider<AtomRepository> atomRepositoryProvider;

  private final Provider<AtomVPNRepository> atomVPNRepositoryProvider;

  public AtomManager_MembersInjector(
      Provider<TrafficMonitor> trafficMonitorProvider,
      Provider<AtomShieldManager> atomShieldManagerProvider,
      Provider<WireGuardVPNConfiguration> wireGuardVPNConfigurationProvider,
      Provider<AtomRepository> atomRepositoryProvider,
      Provider<AtomVPNRepository> atomVPNRepositoryProvider) {
    this.trafficMonitorProvider = trafficMonitorProvider;
    this.atomShieldManagerProvider = atomShieldManagerProvider;
    this.wireGuardVPNConfigurationProvider = wireGuardVPNConfigurationProvider;
    this.atomRepositoryProvider = atomRepositoryProvider;
    this.atomVPNRepositoryProvider = atomVPNRepositoryProvider;
  }

  public static MembersInjector<AtomManager> create(Provider<TrafficMonitor> trafficMonitorProvider,
      Provider<AtomShieldManager> atomShieldManagerProvider,
      Provider<WireGuardVPNConfiguration> wireGuardVPNConfigurationProvider,
      Provider<AtomRepository> atomRepositoryProvider,
      Provider<AtomVPNRepository> atomVPNRepositoryProvider) {
    return new AtomManager_MembersInjector(trafficMonitorProvider, atomShieldManagerProvider, wireGuardVPNConfigurationProvider, atomRepositoryProvider, atomVPNRepositoryProvider);
  }

  @InjectedFieldSignature("com.lorrovia.sdk.android.AtomManager.trafficMonitor")
  public static void injectTrafficMonitor(AtomManager instance, TrafficMonitor trafficMonitor) {
    instance.trafficMonitor = trafficMonitor;
  }

  @InjectedFieldSignature("com.lorrovia.sdk.android.AtomManager.atomShieldManager")
  public static void injectAtomShieldManager(AtomManager instance,
      AtomShieldManager atomShieldManager) {
    instance.atomShieldManager = atomShieldManager;
  }

  @InjectedFieldSignature("com.lorrovia.sdk.android.AtomManager.wireGuardVPNConfiguration")
  public static void injectWireGuardVPNConfiguration(AtomManager instance,
      WireGuardVPNConfiguration wireGuardVPNConfiguration) {
    instance.wireGuardVPNConfiguration = wireGuardVPNConfiguration;
  }

  @InjectedFieldSignature("com.lorrovia.sdk.android.AtomManager.atomRepository")
  public static void injectAtomRepository(AtomManager instance, AtomRepository atomRepository) {
    instance.atomRepository = atomRepository;
  }

  @InjectedFieldSignature("com.lorrovia.sdk.android.AtomManager.atomVPNRepository")
  public static void injectAtomVPNRepository(AtomManager instance,
      AtomVPNRepository atomVPNRepository) {
    instance.atomVPNRepository = atomVPNRepository;
  }

  @Override
  public void injectMembers(AtomManager instance) {
    injectTrafficMonitor(instance, trafficMonitorProvider.get());
    injectAtomShieldManager(instance, atomShieldManagerProvider.get());
    injectWireGuardVPNConfiguration(instance, wireGuardVPNConfigurationProvider.get());
    injectAtomRepository(instance, atomRepositoryProvider.get());
    injectAtomVPNRepository(instance, atomVPNRepositoryProvider.get());
  }
}
