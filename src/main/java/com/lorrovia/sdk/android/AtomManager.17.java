package com.lorrovia.sdk.android;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.DedicatedDNS;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.UserType;
import com.lorrovia.sdk.android.common.AndroidUtilsKt;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.NotificationHelper;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.common.TrafficUpdate;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.multiplededicateddns.MultipleDedicatedDNS;
import com.lorrovia.sdk.android.data.model.ping.DedicatedIPServerPing;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.shield.AtomShieldManager;
import com.lorrovia.sdk.android.shield.delegate.AtomShieldListener;
import com.lorrovia.sdk.android.shield.model.AtomShieldConfigs;
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus;
import com.lorrovia.sdk.android.utb.UtbListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService;

/**
 * Central VPN manager. It receives IKEv2 state callbacks from strongSwan, network availability
 * changes and WireGuard state changes. The listener lists and the configuration are static, so
 * they are shared by every instance.
 */
public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener,
        WireguardStateChangeListener {
    /**
     * The list is a synchronized wrapper, but iterating it is not atomic. Any loop over it must
     * hold the list's own monitor, as the traffic callback does.
     */
    private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<>());
    private static final List<AtomShieldListener> mAtomShieldListeners = Collections.synchronizedList(new ArrayList<>());
    private static AtomConfiguration mAtomConfiguration;
    private UtbListener mUtbListener;
    @Inject
    AtomShieldManager atomShieldManager;
    OfflineInventoryProvider offlineInventoryProvider;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;
    @VisibleForTesting
    private Protocol secondaryProtocol;
    public Context mContext;
    private VpnProfile mIkev2Profile;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    public VPNProperties vpnProperties;
    private PingManager mPingManager;
    private VpnStateService mIkevStateService;
    private String isMultiPortEnabledFromProtocol;
    private String lastMPKey;
    private long mConnectedNotificationTime;
    private IP2LocationResponse sourceCountry;
    private Server mConnectedServer;
    private ArrayList<String> customDomains;

    /**
     * Failure here is only logged. The analytics setup must never stop the application from
     * starting.
     */
    private void initializeMP(Application application) {
        try {
            // The key is kept in encrypted form. Only the decrypted value is passed on to the
            // analytics manager.
            lastMPKey = getMPKey();
            MPAnalyticsManager.getInstance(application.getApplicationContext(), getDecryptedMPKey(lastMPKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When local traffic is allowed, the device's local subnets are excluded from the tunnel.
     * Otherwise the exclusion is reset to null, so a setting from an earlier connection does not
     * carry over.
     */
    private void applyByPassLocalLANOnIKEv2() {
        if (mIkev2Profile != null) {
            if (getVPNProperties() != null && getVPNProperties().isAllowedLocalNetworkTraffic()) {
                String excludedIPs = org.strongswan.android.utils.Utils.INSTANCE.getExcludedIPs(mContext);
                mIkev2Profile.setExcludedSubnets(excludedIPs);
            } else {
                mIkev2Profile.setExcludedSubnets(null);
            }
        }
    }

    private void applyByPassLocalLANOnOVPN() {
        // If the properties are absent, the profile keeps whatever LAN setting it already had.
        if (ovpnProfile != null && getVPNProperties() != null) {
            ovpnProfile.mAllowLocalLAN = getVPNProperties().isAllowedLocalNetworkTraffic();
        }
    }

    /**
     * This assumes ovpnProfile and vpnProperties are non-null; neither is checked here. Reverse
     * split tunneling takes priority: it forces the app list to act as a disallow list, whatever
     * the plain split tunneling flag says.
     */
    private void applySplitTunnelingToVPNProfiles(Context context) {
        boolean isSplitTunnelingEnabled = vpnProperties.isSplitTunnelingEnabled;
        ovpnProfile.mAllowedAppsVpnAreDisallowed = !isSplitTunnelingEnabled;
        boolean isReverseSplitTunnelingEnabled = vpnProperties.isReverseSplitTunnelingEnabled;
        if (isReverseSplitTunnelingEnabled) {
            ovpnProfile.mAllowedAppsVpnAreDisallowed = true;
        }
        // With both modes off, the app list is emptied so that all traffic goes through the
        // tunnel. Otherwise a flag is saved and the app list is rebuilt.
        if (!isSplitTunnelingEnabled && !isReverseSplitTunnelingEnabled) {
            ovpnProfile.mAllowedAppsVpn.clear();
        } else {
            Common.saveBoolean(context, "atom_split_tunneling_enabled", true);
            processSplitTunnelingApplications(context, vpnProperties.isReverseSplitTunnelingEnabled);
        }
    }

    private void checkForDomainResolution() {
        // Only the first custom domain is checked. An empty list throws IndexOutOfBoundsException.
        AndroidUtilsKt.dnsLookupWithTimeout(customDomains.get(0), true,
                resolved -> _lambda$checkForDomainResolution$74(resolved), new Continuation<Unit>() {
            // The returned continuation has a null context and ignores its result. The outcome is
            // delivered only through the callback lambda.
            @NonNull
            public CoroutineContext getContext() {
                return null;
            }

            public void resumeWith(@NonNull Object o) {}
        });
    }

    // Dialing by IP is allowed only when the custom domain resolved to an address
    private Unit _lambda$checkForDomainResolution$74(String s) {
        offlineInventoryProvider.isAllowedToDialWithIP = s != null && !s.isEmpty();
        return null;
    }

    private static boolean _lambda$getClosestCity$73(Map.Entry entry, com.lorrovia.core.models.City c) {
        return c.getName() != null && c.getName().equals(entry.getKey());
    }

    private static boolean _lambda$getClosestCity$72(com.lorrovia.core.models.Country country, com.lorrovia.core.models.City c) {
        return c.getCountry() != null && c.getCountry().equals(country.getCountry());
    }

    /**
     * Unlike the city match just above, this does not null-check the country name.
     */
    private static boolean _lambda$getClosestCountry$71(Map.Entry entry, com.lorrovia.core.models.Country c) {
        return c.getCountry().equals(entry.getKey());
    }

    private static Object _lambda$buildServerQueueForMultiDedicatedDNS$70(String result) {
        ConnectionDetails.getConnectionDetails().processedDNSList = result;
        return null;
    }

    private static boolean _lambda$buildServerQueueForMultiDedicatedDNS$69(MultipleDedicatedDNS dedicatedDNS,
            Protocol protocol) {
        return protocol.getName().equalsIgnoreCase(dedicatedDNS.getProtocol());
    }

    /**
     * Matches a DNS entry to the protocol currently selected. getVPNProperties() and its protocol
     * must be non-null when this runs.
     */
    private boolean _lambda$sortMultiDedicatedDNS$68(MultipleDedicatedDNS dns) {
        return dns != null && dns.getProtocol() != null
                && dns.getProtocol().equalsIgnoreCase(getVPNProperties().getProtocol().getProtocol());
    }

    private static boolean _lambda$buildServerQueueForDedicatedHost$66(Protocol protocol,
            InventoryProtocolConfiguration protocolMapping) {
        return protocolMapping.getProtocol().equals(protocol.getProtocol());
    }

    // Marks multi-port as enabled when the inventory protocol matches one of the requested protocols
    private boolean _lambda$buildMultiPortFromProtocolSwitch$65(VPNProperties vpnProperties, InventoryProtocol p) {
        // The && binds tighter than ||. The whole parenthesised group is an OR of the three
        // protocol matches, and it is evaluated only when the entry is multi-port (value 1). The
        // flag is stored as the string "1", not as a boolean.
        if (p.isMultiPort() == 1 && (vpnProperties.getProtocol() != null
                && p.getProtocol().equals(vpnProperties.getProtocol().getProtocol())
                || vpnProperties.getSecondaryProtocol() != null
                && p.getProtocol().equals(vpnProperties.getSecondaryProtocol().getProtocol())
                || vpnProperties.getTertiaryProtocol() != null
                && p.getProtocol().equals(vpnProperties.getTertiaryProtocol().getProtocol()))) {
            setIsMultiPortEnabledFromProtocol("1");
            return true;
        }
        return false;
    }

    private static boolean _lambda$getPhysicalCountryList$64(com.lorrovia.core.models.Country c) {
        return !c.isVirtual();
    }

    private static boolean _lambda$getFreeChannelList$63(Channel c) {
        return c.isFreemium();
    }

    private static boolean _lambda$getFreeCityList$62(com.lorrovia.core.models.City c) {
        return c.isFreemium();
    }

    private static boolean _lambda$getFreeCountryList$61(com.lorrovia.core.models.Country c) {
        return c.isFreemium();
    }

    /**
     * The status notification is refreshed only while the VPN is CONNECTED, and it reuses the time
     * stored when the connection began. Listeners are notified in every state, as long as an
     * update is present.
     */
    private void _lambda$stateChanged$56(TrafficUpdate trafficUpdate) {
        if (trafficUpdate != null) {
            if (getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                NotificationHelper.INSTANCE.updateStatusNotification(mContext, getAtomConfiguration(), "CONNECTED",
                        mConnectedNotificationTime, trafficUpdate);
            }
            // The lock is held for the whole loop, so adding or removing a listener at the same
            // time cannot cause a ConcurrentModificationException. Listener code runs while the
            // lock is held.
            synchronized (mVpnStateListeners) {
                for (VPNStateListener listener : mVpnStateListeners) {
                    listener.onPacketsTransmitted(trafficUpdate.getSessionDownloadString(),
                            trafficUpdate.getSessionUploadString(), trafficUpdate.getDownloadSpeedString(),
                            trafficUpdate.getUploadSpeedString());
                }
            }
        }
    }

    // Keeps only the Android-supported protocols and drops countries left without any
    private boolean _lambda$getSmartCountriesListFromCountryWithDataCenter$54(com.lorrovia.core.models.Country country) {
        // This changes the country object itself, which affects every other reference to it, not
        // just the filtered result.
        if (country.getProtocols() != null) {
            country.setProtocols(Linq.stream(country.getProtocols())
                    .where(protocol -> _lambda$getSmartCountriesListFromCountryWithDataCenter$53(protocol))
                    .toList());
        }
        return country.getProtocols() != null && !country.getProtocols().isEmpty();
    }

    private boolean _lambda$getSmartCountriesListFromCountryWithDataCenter$53(Protocol protocol) {
        return protocol != null && isAndroidSupportedProtocol(protocol.getProtocol());
    }

    private static boolean _lambda$validate$52(DedicatedDNS dns) {
        // This throws if a non-null DNS entry has a null IP or host name. A blank value, after
        // trimming, counts as a match.
        return dns != null && dns.getDedicatedHostIP().trim().isEmpty();
    }

    private static boolean _lambda$validate$51(DedicatedDNS dns) {
        return dns != null && dns.getDedicatedHostName().trim().isEmpty();
    }

    private static boolean _lambda$setConnectionDetails$48(Server server, Protocol c) {
        return c.getProtocol().equals(server.getProtocol());
    }

    private static boolean _lambda$setupPropertiesToVpnProfileWithMultiPort$47(Server server, InventoryProtocol c) {
        return c.getProtocol().equals(server.getProtocol());
    }

    private static boolean _lambda$setupPropertiesToVpnProfile$46(Protocol proto) {
        return proto.getProtocol().equalsIgnoreCase("WireGuard");
    }

    private static boolean _lambda$setupPropertiesToVpnProfile$45(Protocol proto) {
        return proto.getProtocol().equalsIgnoreCase("IKEV");
    }

    private static boolean _lambda$setupPropertiesToVpnProfile$44(Server server, Protocol proto) {
        return proto.getProtocol().equalsIgnoreCase(server.getProtocol());
    }

    /**
     * These location matchers all read sourceCountry, so it must already be set before any of them
     * runs.
     */
    private boolean _lambda$isObfuscatedServerRequired$42(Country x) {
        return x.getIsoCode() != null && x.getIsoCode().equals(sourceCountry.getIso2());
    }

    private boolean _lambda$isObfuscatedServerRequired$41(City x) {
        return x.getName() != null && x.getName().equals(sourceCountry.getCity());
    }

    private static boolean _lambda$findProtocol$40(String protocolName, Protocol p) {
        return p.getProtocol().equalsIgnoreCase(protocolName);
    }

    private boolean _lambda$getRecommendedProtocolsFromPolicy$39(Country x) {
        return x.getIsoCode() != null && x.getIsoCode().equals(sourceCountry.getIso2());
    }

    private boolean _lambda$getRecommendedProtocolsFromPolicy$38(City x) {
        return x.getName() != null && x.getName().equals(sourceCountry.getCity());
    }

    private boolean _lambda$getBaseSpeedFromPolicy$37(Country x) {
        return x.getIsoCode() != null && x.getIsoCode().equals(sourceCountry.getIso2());
    }

    private boolean _lambda$getBaseSpeedFromPolicy$36(City x) {
        return x.getName() != null && x.getName().equals(sourceCountry.getCity());
    }

    private static boolean _lambda$getClosestCity$35(com.lorrovia.core.models.Country recommendedCountry,
            com.lorrovia.core.models.City x) {
        // Matching compares the city's country field with the ISO code of the recommended country,
        // ignoring case.
        return x.getCountry().equalsIgnoreCase(recommendedCountry.getIsoCode());
    }

    private static boolean _lambda$getClosestCity$34(com.lorrovia.core.models.Country recommendedCountry,
            com.lorrovia.core.models.City x) {
        return x.getCountry().equalsIgnoreCase(recommendedCountry.getIsoCode()) && x.isFreemium();
    }

    private static boolean _lambda$getDefaultRecommendedLocationForFreemium$33(Protocol p) {
        return p.getProtocol().equalsIgnoreCase("UDP");
    }

    private boolean _lambda$getDefaultRecommendedLocationForFreemium$32(com.lorrovia.core.models.Country country1) {
        return country1.getCountry().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountry().getCountry())
                && country1.isFreemium();
    }

    private static boolean _lambda$getDefaultRecommendedLocation$31(Protocol p) {
        return p.getProtocol().equalsIgnoreCase("UDP");
    }

    private boolean _lambda$getDefaultRecommendedLocation$30(com.lorrovia.core.models.Country country1) {
        return country1.getCountry().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountry().getCountry());
    }

    private static boolean _lambda$setCountryCityChannelProtocolNameToConnectionDetails$20(VPNProperties vpnProperties,
            Channel c) {
        return c.getId() == vpnProperties.getChannel().getId();
    }

    private static boolean _lambda$setCountryCityChannelProtocolNameToConnectionDetails$19(VPNProperties vpnProperties,
            com.lorrovia.core.models.Country country1) {
        // Only the city's country is null-checked. vpnProperties.getCity() itself must be
        // non-null.
        if (country1 != null && vpnProperties.getCity().getCountry() != null) {
            return country1.getCountry().equals(vpnProperties.getCity().getCountry());
        }
        return false;
    }

    private static boolean _lambda$setCountryCityChannelProtocolNameToConnectionDetails$18(VPNProperties vpnProperties,
            com.lorrovia.core.models.City c) {
        return c.getId() == vpnProperties.getCity().getId();
    }

    private static boolean _lambda$setCountryCityChannelProtocolNameToConnectionDetails$17(VPNProperties vpnProperties,
            com.lorrovia.core.models.Country c) {
        return c.getCountry().equalsIgnoreCase(vpnProperties.getCountry().getCountry());
    }

    private static boolean _lambda$proceedConnection$16(VPNProperties vpnProperties, InventoryCountry value) {
        return value.getCountry().equalsIgnoreCase(vpnProperties.getCountry().getCountry());
    }

    private static boolean _lambda$proceedConnection$15(VPNProperties vpnProperties, InventoryCity value) {
        return value.getId() == vpnProperties.getCity().getId();
    }

    private static Object _lambda$connectVPN$13(String result) {
        ConnectionDetails.getConnectionDetails().userProvidedDNSList = result;
        return null;
    }

    // Registers for IKEv2 state updates and reflects the service's current state
    public void onIkevServiceCreated(Service service) {
        Common.printTestLog("mIkevServiceConnection onServiceConnected");
        VpnStateService stateService = (VpnStateService) service;
        mIkevStateService = stateService;
        stateService.registerListener(this);
        VpnStateService.State state = mIkevStateService.getState();
        switch (state) {
            case CONNECTED:
                onConnected();
                break;
            case DISCONNECTING:
                onDisconnecting();
                break;
            default:
                break;
        }
    }

    public IP2LocationResponse getIp2LocationResponse() {
        return sourceCountry;
    }

    /**
     * Each check below stops early. A missing feature object returns with no error. A feature that
     * was not requested reports error 5177, and an unsupported feature reports 5179. Nothing
     * starts if there are no properties or no inventory provider.
     */
    public void initializeAtomShield() {
        if (getVPNProperties() != null) {
            try {
                Preconditions.Conditions.checkNotNull(getVPNProperties().getAtomShieldFeatures(), "AtomShield Features",
                        5177);
            } catch (AtomValidationException e) {
                return;
            }
            if (!isAtomShieldFeatureRequested()) {
                atomShieldManager.executeError(new AtomShieldStatus.Error(new AtomException(5177,
                        Errors.getErrorMessage(5177),
                        new IllegalArgumentException("Please provide the AtomShield feature"))));
                return;
            }
            if (!isAtomShieldSupported()) {
                atomShieldManager.executeError(new AtomShieldStatus.Error(new AtomException(5179,
                        Errors.getErrorMessage(5179),
                        new IllegalArgumentException("Feature "
                        + Utils.INSTANCE.getAtomShieldFeatures(getVPNProperties().getAtomShieldFeatures())
                        + " is not supported in "
                        + ConnectionDetails.getConnectionDetails().getConnectionMethod()))));
                return;
            }
            if (offlineInventoryProvider != null) {
                RemoteConfig remoteConfig = offlineInventoryProvider.getRemoteConfig();
                String tbSocketDNS;
                String tbSocketPort;
                // Prefer the connected server's socket endpoint, fall back to the remote config
                if (mConnectedServer != null
                        && !TextUtils.isEmpty(mConnectedServer.getTbSocketDNS())
                        && !TextUtils.isEmpty(mConnectedServer.getTbSocketPort())) {
                    tbSocketDNS = mConnectedServer.getTbSocketDNS();
                    tbSocketPort = mConnectedServer.getTbSocketPort();
                } else {
                    tbSocketDNS = remoteConfig.getSocketIPForTB();
                    tbSocketPort = remoteConfig.getSocketPortForTB();
                }
                AtomShieldConfigs configs = new AtomShieldConfigs(tbSocketDNS, tbSocketPort,
                        getVPNProperties().getAtomShieldFeatures(), remoteConfig.getRetryCountForTBSocketConnection(),
                        remoteConfig.getTimeIntervalForTBUpdateInSeconds(),
                        remoteConfig.getTimeoutForTBSocketConnectionInSeconds());
                atomShieldManager.startConnection(configs);
            }
        }
    }

    public void addAtomShieldListener(AtomShieldListener listener) {
        synchronized (mAtomShieldListeners) {
            // The contains check keeps a listener from being added twice, and therefore from being
            // notified twice. Checking and adding happen under one lock.
            if (!mAtomShieldListeners.contains(listener)) {
                mAtomShieldListeners.add(listener);
            }
        }
    }

    public void removeAtomShieldListener(AtomShieldListener listener) {
        synchronized (mAtomShieldListeners) {
            mAtomShieldListeners.remove(listener);
        }
    }

    public void setUTBListener(UtbListener listener) {
        mUtbListener = listener;
    }

    public void setUserType(UserType sdkUserType) {
        if (mAtomConfiguration != null) {
            mAtomConfiguration.setSDKUserType(sdkUserType);
        }
    }

    public void pingDedicatedIPServer(DedicatedIPServerPing dedicatedIPServerPing,
            Callback<DedicatedIPServerPing> dedicatedIPServerPingCallback) {
        // The ping manager is created lazily and then reused for all later pings.
        if (mPingManager == null) {
            mPingManager = new PingManager();
        }
        try {
            Preconditions.Conditions.checkNotEmpty(dedicatedIPServerPing.getServerAddress(), "Server Address", 5126);
        } catch (AtomValidationException e) {
            dedicatedIPServerPingCallback.onError(e);
            return;
        }
        // Connectivity is checked with a 2000 timeout before pinging. Without connectivity,
        // onNetworkError is called with 5041 and the ping is never attempted.
        Common.internetConnectivityAvailable(getAppInstance().getApplicationContext(), 2000, mApiUrls,
                getInstance().getVPNProperties(), isBrowsing -> {
            if (!isBrowsing) {
                dedicatedIPServerPingCallback.onNetworkError(new AtomException(5041, Errors.getErrorMessage(5041)));
            } else {
                mPingManager.doPingDedicatedServer(dedicatedIPServerPing, new PingContract.DedicatedServerPing() {
                    @Override
                    public void onSuccess(DedicatedIPServerPing pingResult) {
                        dedicatedIPServerPingCallback.onSuccess(pingResult);
                    }

                    @Override
                    public void onPingError(String message) {
                        // A ping failure is wrapped as error 5127, and the raw message is kept as
                        // the cause.
                        dedicatedIPServerPingCallback.onError(new AtomException(5127, Errors.getErrorMessage(5127),
                                new Exception(message)));
                    }
                });
            }
        });
    }

    Context getContext() {
        return mContext;
    }

    @NonNull
    public AtomConfiguration getAtomConfiguration() {
        // Created lazily from the secret key with default settings if no configuration was set.
        // Because the field is static, this default then applies to every instance.
        if (mAtomConfiguration == null) {
            mAtomConfiguration = new AtomConfiguration.Builder(getDecAtomSecretKey()).build();
        }
        return mAtomConfiguration;
    }

    void setIsMultiPortEnabledFromProtocol(String isMultiPortEnabledFromProtocol) {
        this.isMultiPortEnabledFromProtocol = isMultiPortEnabledFromProtocol;
    }

    void setLocalSecondaryProtocol(Protocol secondaryProtocol) {
        this.secondaryProtocol = secondaryProtocol;
    }
}
