package com.lorrovia.sdk.android;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import br.com.zbra.androidlinq.Linq;
import br.com.zbra.androidlinq.delegate.Predicate;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.DedicatedDNS;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.UserType;
import com.lorrovia.sdk.android.common.AndroidUtils;
import com.lorrovia.sdk.android.common.AtomValidations;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.delegete.AtomCallback;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.state.PauseVPNServiceState;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener , WireguardStateChangeListener {

    private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<>());
    private static AtomConfiguration mAtomConfiguration;

    @Inject
    AtomRepository atomRepository;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Protocol> mProtocolList;
    List<InventoryProtocol> mProtocolInventoryList;
    List<com.lorrovia.core.models.Country> mCountryList;
    List<InventoryCountry> mCountryInventoryList;
    List<com.lorrovia.core.models.City> mCityList;
    List<Channel> mChannelList;

    OfflineInventoryProvider offlineInventoryProvider;


    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;

    public Context mContext;
    private VPNCredentials vpnCredentials = null;
    private String vpnType;
    public VPNProperties vpnProperties = null;
    private String uUID = null;
    private PingManager mPingManager;
    private VpnStateService mIkevStateService;
    private boolean isPausingVPN = false;
    private boolean isResumingVPN = false;
    private PauseVPNTimer pauseTimer;
    public String vpnState;
    private final AtomCallback<PauseVPNServiceState> mPauseVPNServiceCallback;

    private void disconnectIKEV() {

        try {

            // With no VPN type nothing has been connected, so no disconnecting state is reported.
            if (vpnType == null)
                return;

            String state = "Disconnecting";
            onStateChange(state);
            onDisconnecting();
            // The disconnecting state is reported for every type, but only the strongSwan service
            // is told to disconnect here.
            if (vpnType.equals("STRONG_SWAN")) {
                final VpnStateService service = mIkevStateService;
                if (service != null) {
                    service.disconnect();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
    * Resumes the VPN after a pause if the Atom configuration allows VPN pause and the VPN is currently paused, and it also tracks the resume event.
    * @param isAutoResumed whether the VPN is resumed automatically.
    */
    private void resumeVPNAfterPause(boolean isAutoResumed) {
        // A null configuration does not block resuming; only an explicit disabled pause setting
        // reports 5198.
        if (getAtomConfiguration() != null && !getAtomConfiguration().isVPNPauseEnabled()) {
            invokeOnPauseError(5198);
            return;
        }
        if (!isVPNPaused()) {
            onDialError(new AtomValidationException(5194, Errors.getErrorMessage(5194), null), ConnectionDetails.getConnectionDetails(), vpnState);
            return;
        }
        // Properties saved when the pause started take precedence over the current ones, so the
        // resumed connection matches what was paused.
        VPNProperties vpnProperties = PauseVPNTimerService.Companion.getLastSavedVpnProperties();
        trackVpnResumeEvent(isAutoResumed);
        // The pause service is stopped and the timer reset before reconnecting so a running
        // countdown cannot fire a second resume.
        resetPauseVPNServiceWhenConnected();
        if (vpnProperties == null) {
            vpnProperties = getVPNProperties();
        }
        if (vpnProperties != null) {
            // Set before startConnect so state callbacks during the connection can tell a resume
            // from a fresh connect.
            isResumingVPN = true;
            startConnect(vpnProperties, mContext);
        } else {
            // With no properties to reconnect with, the paused state ends as a plain disconnect.
            onDisconnected(false);
        }
    }


    private void startPauseVPNTimerService() {
        PauseVPNTimerService.Companion.setCallback(mPauseVPNServiceCallback);
        // The properties must be stored before the service starts, since resumeVPNAfterPause reads
        // them back from the service.
        PauseVPNTimerService.Companion.keepLastVpnProperties(vpnProperties);
        Intent intent = new Intent(mContext, PauseVPNTimerService.class);
        intent.setAction("com.lorrovia.sdk.android.PAUSE_VPN");
        // pauseTimer must be set before this call; a null timer throws here.
        intent.putExtra("com.lorrovia.sdk.android.PAUSE_VPN_DURATION", pauseTimer.getTimeInMinutes());
        ContextCompat.startForegroundService(mContext, intent);
    }

    private void resetPauseVPNServiceWhenConnected() {
        Intent intent = new Intent(mContext, PauseVPNTimerService.class);
        intent.setAction("com.lorrovia.sdk.android.STOP_PAUSE_VPN_SERVICE");
        ContextCompat.startForegroundService(mContext, intent);
        pauseTimer = PauseVPNTimer.MANUAL;
        isPausingVPN = false;
    }

    private void handlePauseFromNotification() {
        // A pause is refused while the system always-on VPN is active, reporting 5196 to every
        // listener.
        if (AndroidUtils.INSTANCE.isAlwaysOnActive(mContext)) {
            invokeOnPauseError(5196);
            return;
        }
        // A pause from the notification always uses the five-minute timer, and the connection
        // details are flagged as a manual notification disconnect before disconnecting.
        pauseTimer = PauseVPNTimer.MINUTES_5;
        isPausingVPN = true;
        ConnectionDetails.getConnectionDetails().setPauseVPNTimer(pauseTimer);
        ConnectionDetails.getConnectionDetails().setCancelled(false);
        ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
        ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
        ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.DisconnectedFromNotification);
        disconnect(mContext);
    }

    private void invokeOnPauseError(int errorCode) {
        // The list is a synchronized list, but iteration still needs this lock to avoid concurrent
        // modification by other threads.
        synchronized (mVpnStateListeners) {
            for (VPNStateListener item : mVpnStateListeners) {
                item.onPaused(new AtomValidationException(errorCode, Errors.getErrorMessage(errorCode), null), ConnectionDetails.getConnectionDetails());
            }
        }
    }

    /**
     * It validates the VPN properties, VPN credentials, VPN protocol, and VPN country, city, or
     * channel
     *
     * @return A boolean value.
     */
    private boolean validate() throws AtomValidationException {

        Preconditions.Conditions.checkNotNull(vpnProperties, "vpnProperties", 5010);

        // free user - limited country, limited city, limited channel.
        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
            if (vpnProperties.connectionType == ConnectionType.MANUAL_WITH_DEDICATED_VPS) {
                throw new AtomValidationException(5167, Errors.getErrorMessage(5167), new IllegalArgumentException("DedicatedVPS not available for free user"));
            }

            if (vpnProperties.connectionType == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                throw new AtomValidationException(5167, Errors.getErrorMessage(5167), new IllegalArgumentException("DedicatedDNS not available for free user"));
            }

            if (vpnProperties.connectionType == ConnectionType.PSK) {
                throw new AtomValidationException(5162, Errors.getErrorMessage(5162), new IllegalArgumentException("PSK not available for free user"));
            }

            // Smart dialing is rejected even when the connection type is not SMART_CONNECT.
            if (vpnProperties.connectionType == ConnectionType.SMART_CONNECT || vpnProperties.useSmartDialing) {
                throw new AtomValidationException(5166, Errors.getErrorMessage(5166), new IllegalArgumentException("SmartConnect not available for free user"));
            }

            // A null country, city or channel skips its check, so a free user with no location
            // selected passes this block.
            if (vpnProperties.getCountry() != null && !getFreeCountryList(mCountryList).contains(vpnProperties.getCountry())) {
                throw new AtomValidationException(5163, Errors.getErrorMessage(5163), new IllegalArgumentException(Errors.getErrorMessage(5163)));
            }

            if (vpnProperties.getCity() != null && !getFreeCityList(mCityList).contains(vpnProperties.getCity())) {
                throw new AtomValidationException(5164, Errors.getErrorMessage(5164), new IllegalArgumentException(Errors.getErrorMessage(5164)));
            }

            if (vpnProperties.getChannel() != null && !getFreeChannelList(mChannelList).contains(vpnProperties.getChannel())) {
                throw new AtomValidationException(5165, Errors.getErrorMessage(5165), new IllegalArgumentException(Errors.getErrorMessage(5165)));
            }
        }

        // vpn-credentials
        try {
            Preconditions.Conditions.checkNotNull(vpnCredentials, "vpnCredentials", 5008);
            vpnCredentials.validate();
        } catch (AtomValidationException e) {
            if (e.getCode() == 5006) {
                throw e;
            }
            // Any validation failure other than 5006 is tolerated here as long as a uUID is set,
            // so a missing or invalid credentials object falls back to the uUID; only code 5006
            // propagates unchanged.
            Preconditions.Conditions.checkNotNull(uUID, "uUID", 5008);
        }

        // When the VPN service is not prepared this reports error 5187 through onDialError and
        // returns false instead of throwing, so callers must check the return value as well as
        // catch exceptions.
        if (!isVPNServicePrepared(mContext)) {
            onDialError(new AtomValidationException(5187, Errors.getErrorMessage(5187), new IllegalStateException()), ConnectionDetails.getConnectionDetails(), "Disconnected");
            resetConnectionDetails(getVPNProperties());
            return false;
        }

        // A non-empty PSK or dedicated host name counts as a manual connection and returns before
        // protocol, location and server-filter checks, and before the properties are saved.
        boolean isManualConnectionType = !TextUtils.isEmpty(vpnProperties.mPSK) || !TextUtils.isEmpty(vpnProperties.dedicatedHostName);

        if (isManualConnectionType) {
            return true;
        }

        // protocol
        if (vpnProperties.dedicatedHosts != null && vpnProperties.connectionType == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {

            if (vpnProperties.dedicatedHosts.isEmpty()) {
                throw new AtomValidationException(5138, Errors.getErrorMessage(5138), new IllegalArgumentException());
            }

            // validate that the protocol is supported by dedicated hosts
            if (!AtomValidations.INSTANCE.isMultiDedicatedDNSSupportsProtocol(vpnProperties.getProtocol()))
                Preconditions.Conditions.checkValidDedicatedDNSProtocol(vpnProperties.getProtocol(), "protocol", 5137);

            //to determine single, multiple, and no dedicated DNS protocols.
            offlineInventoryProvider.buildProtocolSwitch(vpnProperties);

            //if recommended protocol is false
            if (getVPNProperties().isRecommendedProtocolEnabled == false) {
                // The selected protocols pass if any one of primary, secondary or tertiary appears
                // on at least one non-null host; for example primary A and secondary B against
                // hosts offering B and C passes.
                boolean match = false; /*true if a selected protocol is present in the dedicated host list*/

                String connectingProtocol = vpnProperties.getProtocol() != null ? vpnProperties.getProtocol().getProtocol() : null;
                String connectingSecondaryProtocol = vpnProperties.getSecondaryProtocol() != null ? vpnProperties.getSecondaryProtocol().getProtocol() : null;
                String connectingTertiaryProtocol = vpnProperties.getTertiaryProtocol() != null ? vpnProperties.getTertiaryProtocol().getProtocol() : null;
                for (DedicatedDNS host : vpnProperties.dedicatedHosts) {
                    if (host != null && host.getProtocol() != null) {
                        String protocol = host.getProtocol().getProtocol();
                        // protocol comes from the host and the connecting values may be null, so
                        // calling equals on the host value keeps a missing secondary or tertiary
                        // protocol from throwing.
                        if (protocol.equals(connectingProtocol) || protocol.equals(connectingSecondaryProtocol) || protocol.equals(connectingTertiaryProtocol)) {
                            match = true;
                            break;
                        }
                    }
                }
                if (!match) {
                    throw new AtomValidationException(5202, Errors.getErrorMessage(5202), new IllegalArgumentException("Selected protocol is not available in provided Dedicated DNS list."));
                }
            }

            // Any host matched by this predicate rejects the whole list with 5139; the check runs
            // after the protocol match so a protocol mismatch reports 5202 first.
            DedicatedDNS matchingDedicatedDNS = Linq.stream(vpnProperties.dedicatedHosts).where(e -> _lambda$validate$51(e)).firstOrNull();
            if (matchingDedicatedDNS != null) {
                throw new AtomValidationException(5139, Errors.getErrorMessage(5139), new IllegalArgumentException());
            }

            // A second host-level rule, reported as 5203; it is only reached when no host failed
            // the 5139 check.
            DedicatedDNS secondMatchingDedicatedDNS = Linq.stream(vpnProperties.dedicatedHosts).where(e -> _lambda$validate$52(e)).firstOrNull();
            if (secondMatchingDedicatedDNS != null) {
                throw new AtomValidationException(5203, Errors.getErrorMessage(5203), new IllegalArgumentException());
            }

            // The dedicated DNS branch returns here, so server filters are not checked and the
            // properties are not saved for this connection type.
            return true;

        } else {
            Preconditions.Conditions.checkProtocolSupport(mProtocolList, vpnProperties.getProtocol());
            if (vpnProperties.getSecondaryProtocol() != null) {
                Preconditions.Conditions.checkProtocolSupport(mProtocolList, vpnProperties.getSecondaryProtocol());
            }
            if (vpnProperties.getTertiaryProtocol() != null) {
                Preconditions.Conditions.checkProtocolSupport(mProtocolList, vpnProperties.getTertiaryProtocol());
            }
            // city/country/channel
            if (vpnProperties.getCity() != null) {
                Preconditions.Conditions.checkCitySupport(mCityList, vpnProperties.getCity());
            } else if (vpnProperties.getCountry() != null) {
                Preconditions.Conditions.checkCountrySupport(mCountryList, vpnProperties.getCountry());
            } else if (vpnProperties.getChannel() != null) {
                mapChannelForVPN();
            }
        }

        if (vpnProperties.getServerFilters() != null && !vpnProperties.getServerFilters().isEmpty()) {
            Preconditions.Conditions.checkValidServerFilter(vpnProperties.serverFilters);
        }

        // Persisting is best effort; a failure here must not turn a valid configuration into a
        // failed validation.
        try {
            // save the "vpnProperties" object; failures are ignored
            saveVPNProperties(super.atomConfig);
        } catch (Exception ignored) {

        }
        return true;
    }

    /**
     * The function "saveVPNProperties" saves or deletes VPN properties based on the atom
     * configuration.
     *
     * @param atomConfiguration The `atomConfiguration` parameter is an object of type
     * `AtomConfiguration`.
     */
    private void saveVPNProperties(AtomConfiguration atomConfiguration) {
        // When persistence is off, previously saved properties are cleared so a stale
        // configuration cannot be read back later.
        if (atomConfiguration.isPersistVPNDetails()) {
            Common.saveData(mContext, "VPNProperties", Common.getJSONByXStream(vpnProperties));
        } else {
            if (Common.getSaveData(mContext, "VPNProperties") != null) {
                Common.saveData(mContext, "VPNProperties", null);
            }
        }
    }

    //mapping function for VPNProperties
    private void mapChannelForVPN() {
        try {
            Channel matchingChannel = Linq.stream(mChannelList).where(new Predicate<Channel>() {
                @Override
                public boolean apply(Channel item1) {
                    // A channel matches only when its id is positive and both slug and country are
                    // equal ignoring case; the first match wins.
                    if (item1 != null && item1.getId() > 0) {
                        if (item1.getSlug() != null && item1.getSlug().equalsIgnoreCase(vpnProperties.getChannel().getSlug())) {
                            if (item1.getCountry() != null && item1.getCountry().equalsIgnoreCase(vpnProperties.getChannel().getCountry())) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }).firstOrNull();
            if (matchingChannel != null) {
                // The matched inventory id replaces the caller's id and the code is cleared, so
                // later steps identify the channel by id.
                vpnProperties.getChannel().setId(matchingChannel.getId());
                vpnProperties.getChannel().setCode("");
            }
        } catch (Exception e) {
        }
    }

    private void doPingProcess(List<InventoryCountry> finalList, final CollectionCallback<com.lorrovia.core.models.Country> callback) {
        HashMap<Integer, InventoryDataCenter> dataCenterHashMap = new HashMap<>();
        for (InventoryCountry inventoryCountry : finalList) {
            List<InventoryDataCenter> inventoryDataCenters = offlineInventoryProvider.getDataCentersByCountrySlug(inventoryCountry.getCountry());
            if (inventoryDataCenters != null) {
                for (InventoryDataCenter inventoryDataCenter : inventoryDataCenters) {
                    dataCenterHashMap.put(inventoryDataCenter.getId(), inventoryDataCenter);
                }
            }
        }
        // Without the country inventory no ping is started and error 5069 is reported; the
        // data-center map built above is then unused.
        if (mCountryInventoryList != null) {
            mPingManager = new PingManager();
            mPingManager.doPingOnAllDataCenters(this, dataCenterHashMap, mCountryInventoryList, new PingContract.AllCountryPing() {
                @Override
                public void onSuccess(List<com.lorrovia.core.models.Country> countries) {
                    // Each country keeps only Android-supported protocols, and countries left with
                    // none are dropped from the result.
                    List<com.lorrovia.core.models.Country> countriesWithValidProtocol = Linq.stream(countries).where(country -> {
                        List<Protocol> protocols = Linq.stream(country.getProtocols()).where(protocol -> isAndroidSupportedProtocol(protocol.getProtocol())).toList();
                        if (protocols != null) {
                            country.setProtocols(protocols);
                        }
                        return (country.getProtocols() != null) && (!country.getProtocols().isEmpty());
                    }).toList();
                    callback.onSuccess(new ArrayList<>(countriesWithValidProtocol));
                }

                @Override
                public void onPingError(String error) {

                }
            });
        } else {
            callback.onError(new AtomException(5069, Errors.getErrorMessage(5069)));
        }
    }

    /**
     * The function gets all data centers with ping values and returns a list of countries with valid
     * protocols.
     *
     * @param finalList The `finalList` parameter is a list of `InventoryCountry` objects. Each
     * `InventoryCountry` represents a country and contains information about its data centers.
     * @param callback  A callback function that will be executed when the data center ping process is
     * completed. It takes in a list of com.lorrovia.core.models.Country objects as a parameter.
     */
    private void getAllDataCentersWithPing(List<InventoryCountry> finalList, final CollectionCallback<com.lorrovia.core.models.Country> callback) {
        HashMap<Integer, InventoryDataCenter> dataCenterHashMap = new HashMap<>();
        for (InventoryCountry inventoryCountry : finalList) {
            List<InventoryDataCenter> inventoryDataCenters = offlineInventoryProvider.getDataCentersByCountrySlug(inventoryCountry.getCountry());
            if (inventoryDataCenters != null) {
                for (InventoryDataCenter inventoryDataCenter : inventoryDataCenters) {
                    dataCenterHashMap.put(inventoryDataCenter.getId(), inventoryDataCenter);
                }
            }
        }
        if (mCountryInventoryList != null) {
            // Unlike doPingProcess, this reuses an existing PingManager instead of always creating
            // a new one.
            if (mPingManager == null) {
                mPingManager = new PingManager();
            }
            mPingManager.doPingOnAllDataCenters(this, dataCenterHashMap, mCountryInventoryList, new PingContract.AllCountryPing() {
                @Override
                public void onSuccess(List<com.lorrovia.core.models.Country> countries) {
                    List<com.lorrovia.core.models.Country> countriesWithValidProtocol = Linq.stream(countries).where(country -> {
                        List<Protocol> protocols = Linq.stream(country.getProtocols()).where(protocol -> isAndroidSupportedProtocol(protocol.getProtocol())).toList();
                        if (protocols != null) {
                            country.setProtocols(protocols);
                        }
                        return (country.getProtocols() != null) && (!country.getProtocols().isEmpty());
                    }).toList();
                    callback.onSuccess(new ArrayList<>(countriesWithValidProtocol));
                }

                @Override
                public void onPingError(String error) {

                }
            });
        } else {
            callback.onError(new AtomException(5069, Errors.getErrorMessage(5069)));
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private List<com.lorrovia.core.models.Country> getSmartCountriesListFromCountryWithDataCenter(List<com.lorrovia.core.models.Country> countries) {
        List<com.lorrovia.core.models.Country> smartCountries = new ArrayList<>();
        if (countries != null) {
            // Keeps only smart-dialing countries, then narrows them with a second data-center
            // based filter.
            smartCountries = Linq.stream(countries).where(c -> c.isSmartDialingSupported()).toList();
            smartCountries = Linq.stream(smartCountries).where(country -> _lambda$getSmartCountriesListFromCountryWithDataCenter$54(country)).toList();
        }
        return smartCountries;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private List<com.lorrovia.core.models.Country> getSmartCountriesListFromCountries(List<com.lorrovia.core.models.Country> countries) {
        if (countries != null) {
            return Linq.stream(countries).where(c -> c.isSmartDialingSupported()).toList();
        }
        // Returns null, not an empty list, for null input, unlike the data-center variant which
        // returns an empty list.
        return null;
    }

    private void getRemoteProtocols(final CollectionCallback<Protocol> callback) {
        // With no injected repository neither callback method is called.
        if (atomRepository != null) {
            atomRepository.getProtocols(mApiUrls.getInventory_getProtocols(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new CollectionCallback<InventoryProtocol>() {
                @Override
                public void onSuccess(List<InventoryProtocol> inventoryProtocols) {
                    // Null entries and protocols not supported on Android are dropped before the
                    // inventory and protocol lists are replaced.
                    List<InventoryProtocol> androidSupportedProtocols = Linq.stream(inventoryProtocols).where(protocol -> (protocol == null ? false : isAndroidSupportedProtocol(protocol.getProtocol()))).toList();
                    mProtocolInventoryList = androidSupportedProtocols;
                    mProtocolList = offlineInventoryProvider.getProtocolFromInventory(androidSupportedProtocols);
                    callback.onSuccess(new ArrayList<>(mProtocolList));
                }

                @Override
                public void onError(AtomException error) {
                    callback.onError(error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    callback.onError(error);
                }
            });
        }
    }

    private void getMPEvents(final CollectionCallback<String> callback) {
        if (atomRepository != null) {
            getRemoteMPAnalyticsEvents(callback);
        }
    }



}
