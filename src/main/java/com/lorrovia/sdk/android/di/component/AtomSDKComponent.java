/*
 * Declares the dependency graph over the five listed modules, scoped with the SDK's own Singleton
 * annotation. injectAtom fills an AtomManager's injectable members, and injectTrafficMonitor
 * accepts a VpnStateService.
 */
package com.lorrovia.sdk.android.di.component;

import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.di.modules.AtomApiModule;
import com.lorrovia.sdk.android.di.modules.AtomApplicationModule;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule;
import com.lorrovia.sdk.android.di.modules.AtomVPNNetworkModule;
import com.lorrovia.sdk.android.di.modules.TrafficMonitorModule;
import com.lorrovia.sdk.android.di.scopes.Singleton;

import dagger.Component;

import org.strongswan.android.logic.VpnStateService;

/**
 * Scoped bindings are cached per component instance, not per process.
 */
@Singleton
@Component(modules = {AtomApplicationModule.class, AtomNetworkModule.class, AtomApiModule.class, AtomVPNNetworkModule.class, TrafficMonitorModule.class})
public interface AtomSDKComponent {

    void injectAtom(AtomManager atomManager);
    void injectTrafficMonitor(VpnStateService vpnStateService);

}
