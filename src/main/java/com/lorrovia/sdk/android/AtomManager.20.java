package com.lorrovia.sdk.android;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.AndroidUtils;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.common.UtilsKt;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.di.AtomController;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.shield.AtomShieldManager;
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {

    private static final String TAG = "AtomManager";
    private static EventListener eventListener;
    public String vpnState;

    private String lastSessionId;
    private long lastTimeInMs;
    private String initiatingCOCTime;

    @Inject
    AtomShieldManager atomShieldManager;

    @Inject
    AtomRepository atomRepository;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Protocol> mProtocolList;

    List<InventoryCountry> mCountryInventoryList;

    List<InventoryDataCenter> mInventoryDataCenterList;

    OfflineInventoryProvider offlineInventoryProvider;

    public Context mContext;
    private AtomController atomController;
    private VPNCredentials vpnCredentials;
    private String uUID;
    private boolean mIsCancel;
    private String vpnType;
    private VpnStateService mIkevStateService;
    private IOpenVPNServiceInternal mOVpnService;
    private VPNProperties cocVpnProperties;
    private PolicyJsonResponse policyJson;
    private IP2LocationResponse sourceCountry;

    boolean isWGDisconnectedManually;
    private boolean isPausingVPN;
    private PauseVPNTimer pauseTimer;
    private final ServiceConnection mIkevServiceConnection;
    private Intent vpnStateServiceIntent;

    /**
     * Builds up to three recommended protocols keyed primary, secondary and tertiary. A city entry
     * matching the source city wins; the country entry is consulted only when the city gave no
     * primary. Any exception is printed and whatever was collected so far is returned, so callers
     * may get an empty or partial map.
     */
    Map<String, Protocol> getRecommendedProtocolsFromPolicy() {
        Map<String, Protocol> recommendedMap = new HashMap<>();

        try {
            // The policy is read from the local "policy.json" only once, when no policy is held
            // yet; later calls reuse the cached value.
            if (offlineInventoryProvider != null && policyJson == null) {
                policyJson = offlineInventoryProvider.getPolicyJsonFromLocal(mContext, "policy.json");
            }

            if (sourceCountry != null && sourceCountry.getCity() != null && policyJson != null) {

                // City names are matched ignoring case, and only the first match is used.
                City city = Linq.stream(policyJson.getCity()).where(x -> x.getCity().equalsIgnoreCase(sourceCountry.getCity())).firstOrNull();

                if (city != null && !city.getProtocol().isEmpty()) {
                    List<String> protocolList = city.getProtocol();

                    // Protocol lists longer than three entries fall into the empty-string key, so
                    // each extra entry overwrites the previous one under "". For example, five
                    // protocols give primary, secondary, tertiary, and "" holding the fifth.
                    for (int i = 0; i < protocolList.size(); i++) {
                        String keyStr = "";
                        switch (i) {
                            case 0:
                                keyStr = "key_recommended_protocol_primary";
                                break;
                            case 1:
                                keyStr = "key_recommended_protocol_secondary";
                                break;
                            case 2:
                                keyStr = "key_recommended_protocol_tertiary";
                                break;
                        }
                        recommendedMap.put(keyStr, findProtocol(protocolList.get(i)));
                    }
                }
            }

            // A primary found at city level ends the lookup here, so country protocols never mix
            // with city protocols.
            if (sourceCountry == null || sourceCountry.getCountry() == null || policyJson == null || recommendedMap.get("key_recommended_protocol_primary") != null)
                return recommendedMap;

            Country country = Linq.stream(policyJson.getCountry()).where(x -> x.getCountry().equalsIgnoreCase(sourceCountry.getCountry())).firstOrNull();

            // A country with an empty protocol list leaves the map empty rather than partly
            // filled.
            if (country == null || country.getProtocol().isEmpty()) return recommendedMap;

            List<String> protocolList = country.getProtocol();
            for (int i = 0; i < protocolList.size(); i++) {
                String keyStr = "";
                switch (i) {
                    case 0:
                        keyStr = "key_recommended_protocol_primary";
                        break;
                    case 1:
                        keyStr = "key_recommended_protocol_secondary";
                        break;
                    case 2:
                        keyStr = "key_recommended_protocol_tertiary";
                        break;
                }

                recommendedMap.put(keyStr, findProtocol(protocolList.get(i)));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return recommendedMap;
    }


    /**
     * The check order is city tag, then country tag from the loaded policy, then the first country
     * of the default policy in the local inventory file. Without a source country, the answer is
     * always false.
     */
    public boolean isObfuscatedServerRequired() {

        if (offlineInventoryProvider != null && policyJson == null) {
            policyJson = offlineInventoryProvider.getPolicyJsonFromLocal(mContext, "policy.json");
        }

        if (sourceCountry == null) {
            return false;
        }

        // Once a policy is present, the inventory fallback is never reached, even when neither
        // city nor country matched.
        if (policyJson != null) {

            if (sourceCountry.getCity() != null) {
                City city = Linq.stream(policyJson.getCity()).where(x -> x.getCity().equalsIgnoreCase(sourceCountry.getCity())).firstOrNull();
                boolean cityHasTagOVPNOBF = city != null && city.getTag() != null && city.getTag().contains("TAG_OVPN_OBF");
                if (cityHasTagOVPNOBF) {
                    return true;
                }
            }

            if (sourceCountry.getCountry() != null) {
                Country country = Linq.stream(policyJson.getCountry()).where(x -> x.getCountry().equalsIgnoreCase(sourceCountry.getCountry())).firstOrNull();
                boolean countryHasTagOVPNOBF = country != null && country.getTag() != null && country.getTag().contains("TAG_OVPN_OBF");
                if (countryHasTagOVPNOBF) {
                    return true;
                }
            }

            return false;
        }

        // This path runs only when no policy could be loaded. It dereferences
        // offlineInventoryProvider without a null check, so that provider must be set whenever
        // policyJson can be null here.
        InventoryResponse inventoryResponse = offlineInventoryProvider.getLocalFileData();
        if (inventoryResponse == null || inventoryResponse.getBody() == null || inventoryResponse.getBody().getDefaultPolicy() == null
                || inventoryResponse.getBody().getDefaultPolicy().getCountry() == null || inventoryResponse.getBody().getDefaultPolicy().getCountry().isEmpty()) {
            return false;
        }

        // Only the first default-policy country is inspected; any others are ignored.
        Country country = inventoryResponse.getBody().getDefaultPolicy().getCountry().get(0);
        boolean countryHasTagOVPNOBF = country.getTag() != null && country.getTag().contains("TAG_OVPN_OBF");

        return countryHasTagOVPNOBF;
    }

    public List<String> getATagsFilter() {

        List<String> filterList = new ArrayList<>();

        Protocol protocol = getVPNProperties().getProtocol();
        Protocol secondaryProtocol = getVPNProperties().getSecondaryProtocol();
        Protocol tertiaryProtocol = getVPNProperties().getTertiaryProtocol();

        if (isObfuscatedServerRequired() && (isOpenVpnProtocols(protocol) ||
                (secondaryProtocol != null && isOpenVpnProtocols(secondaryProtocol)) ||
                (tertiaryProtocol != null && isOpenVpnProtocols(tertiaryProtocol)))) {
            ConnectionDetails.getConnectionDetails().setOVPNObfuscatedSupported(true);
            filterList.add("TAG_OVPN_OBF");
        }

        if (getVPNProperties() != null && getVPNProperties().dialWithQuantumResistantServer()) {
            filterList.add("TAG_QR");
        }

        return filterList;
    }

    /**
     * Preconditions are checked in order, and the first failure reports an error and returns. The
     * order matters: an in-progress connection over connection is rejected before an existing
     * connection can trigger a new one.
     */
    public void connect(Context context, VPNProperties vpnProperties) {
        checkIKEVStateServiceListener();


        // An always-on service that is running is asked to stop before a manual connect. Failure
        // to start the stop intent is ignored.
        try {
            Intent intent = new Intent(context, AtomAlwaysOnService.class);
            intent.setAction("stopService");
            context.startService(intent);
            ConnectionDetails.getConnectionDetails().setAlwaysOnVPNTriggered(false);
        } catch (Exception ignored) {

        }


        // A pending connection-over-connection request that is still connecting is refused with
        // 5129 instead of being queued a second time.
        if (cocVpnProperties != null && getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            Common.printTestLog("Connection over connection is already in progress");
            onDialError(new AtomValidationException(5129, Errors.getErrorMessage(5129), new IllegalStateException(Errors.getErrorMessage(5129))), ConnectionDetails.getConnectionDetails(), "Disconnected");
            return;
        }
        if (isVPNDisconnecting(context)) {
            onDialError(new AtomValidationException(5161, Errors.getErrorMessage(5161), new IllegalStateException(Errors.getErrorMessage(5161))), ConnectionDetails.getConnectionDetails(), "Disconnecting");
            return;
        }
        // When already connected or paused, the new properties are stored and the current tunnel
        // is torn down. The stored properties are then used for the reconnect, so this path
        // returns without dialing.
        if (isVPNAlreadyConnected(context) || isVPNPaused()) {
            cocVpnProperties = vpnProperties;
            vpnProperties.isConnectionOverConnection = true;
            initiatingCOCTime = Common.getCurrentTime(Calendar.getInstance());
            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.COCDisconnected);
            ConnectionDetails.getConnectionDetails().setConnectionOverConnection(true);
            disconnect(context);
            return;
        }
        // A plain connect while another connection is in progress fails with 5104.
        if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            onDialError(new AtomValidationException(5104, Errors.getErrorMessage(5104), new IllegalStateException(Errors.getErrorMessage(5104))), ConnectionDetails.getConnectionDetails(), "Disconnected");
            return;
        }
        if (!Utils.INSTANCE.getInternetInfo(context).isConnected()) {
            onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041), new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails(), "Disconnected");
            return;
        }

        try {
            // For experiment users who have no base speed (0), the speed is taken from the policy.
            // Errors here are ignored so that the connect still proceeds.
            if (vpnProperties.getExperimentProperties() != null) {
                if (vpnProperties.getExperimentProperties().isExperimentedUser() && vpnProperties.getExperimentProperties().getBaseSpeed() == 0) {
                    vpnProperties.getExperimentProperties().setBaseSpeed(getBaseSpeedFromPolicy());
                    vpnProperties.getExperimentProperties().setBaseSpeedSource("PolicyJson");
                }
            }
        } catch (Exception ignored) {
        }

        // Clears the manual WireGuard disconnect flag so that state callbacks from the new session
        // are not treated as user-initiated.
        isWGDisconnectedManually = false;

        startConnect(vpnProperties, context);
    }

    /**
     * The service intent is created once and reused on later binds.
     */
    public void bindIKEVStateService(Context context) {
        if (vpnStateServiceIntent != null) {
            context.bindService(vpnStateServiceIntent, mIkevServiceConnection, Context.BIND_AUTO_CREATE);

        } else {
            vpnStateServiceIntent = new Intent(context, VpnStateService.class);

            context.bindService(vpnStateServiceIntent, mIkevServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unBindIKEVStateService(Context context) {
        if (mIkevServiceConnection != null) {
            context.unbindService(mIkevServiceConnection);
        }
    }

    /**
     * Any shield connection is stopped first. A paused VPN has no live tunnel, so it only reports
     * Disconnected.
     */
    public void disconnect(Context context) {

        disconnectAtomShield();
        checkIKEVStateServiceListener();

        if (isVPNPaused()) {
            onStateChange("Disconnected");
            onDisconnected(false);
        } else if (isVPNAlreadyConnected(context)) {

            // A pause goes through the same teardown but reports Pausing instead of Disconnecting.
            if (isPausingVPN) {
                onStateChange("Pausing");
            } else {
                onStateChange("Disconnecting");
                onDisconnecting();
            }

            mIsCancel = false;
            if (atomController != null && AtomController.mStatus != null) {
                AtomController.mStatus.setIsCancel(false);
            }
            try {
                // With no recorded tunnel type, nothing is stopped; only the manual-disconnect
                // state is recorded.
                if (vpnType == null) {
                    ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                    ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(false);
                    // An existing method type, such as COCDisconnected set by connect, is kept, so
                    // it is not overwritten with ManualDisconnected.
                    if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == null)
                        ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.ManualDisconnected);
                    vpnState = "Disconnected";

                    return;
                }
                switch (vpnType) {
                    case "STRONG_SWAN":
                        if (mIkevStateService != null) {
                            ConnectionDetails.getConnectionDetails().setCancelled(false);
                            ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                            ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(false);
                            if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == null)
                                ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.ManualDisconnected);
                            mIkevStateService.disconnect();
                        }
                        break;
                    case "OPEN_VPN":
                        ConnectionDetails.getConnectionDetails().setCancelled(false);
                        ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                        ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(false);
                        if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == null)
                            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.ManualDisconnected);
                        // Unlike the IKEv2 branch, the OpenVPN service reference is not
                        // null-checked. A null service throws, and the catch below swallows it.
                        mOVpnService.stopVPN(false);
                        break;
                    case "WIRE_GUARD": {
                        ConnectionDetails.getConnectionDetails().setCancelled(false);
                        ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                        if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == null)
                            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.ManualDisconnected);
                        disconnectWireGuard(false);

                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            new StringBuilder().append("disconnect() called with: context = [").append(context).append("]");

        } else if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            new StringBuilder().append(TAG).append(".disconnect()");
        } else {
            new StringBuilder().append(TAG).append(".disconnect()");
        }
    }

    void disconnectAtomShield() {
        try {
            if (atomShieldManager != null && atomShieldManager.getAtomShieldStatus() != null) {

                // Only an establishing or established shield is stopped; other states are left
                // alone.
                if (atomShieldManager.getAtomShieldStatus() instanceof AtomShieldStatus.Establishing || atomShieldManager.getAtomShieldStatus() instanceof AtomShieldStatus.Established) {
                    UtilsKt.logD("disconnectAtomShield AtomManager disconnect called", "TBlocker");
                    atomShieldManager.stopConnection();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pause is refused when pausing is disabled (5198), when not connected (5195), or when
     * always-on VPN is active (5196). These checks run in that order.
     */
    public void pause(@NonNull PauseVPNTimer timer) {

        if (getAtomConfiguration() != null && !getAtomConfiguration().isVPNPauseEnabled()) {
            invokeOnPauseError(5198);
            return;
        }

        if (!isVPNAlreadyConnected(mContext)) {
            invokeOnPauseError(5195);
            return;
        }

        if (AndroidUtils.INSTANCE.isAlwaysOnActive(mContext)) {
            invokeOnPauseError(5196);
            return;
        }

        // The timer is stored both here and in the shared connection details before disconnect
        // reads isPausingVPN.
        pauseTimer = timer;
        ConnectionDetails.getConnectionDetails().setPauseVPNTimer(pauseTimer);
        isPausingVPN = true;
        disconnect(mContext);
    }

    public void resume() {
        resumeVPNAfterPause(false);
    }

    /**
     * Only a connection in progress can actually be cancelled. In the idle branch, a cancel-failed
     * analytics event fires only for a session id not seen on the last idle cancel, and only more
     * than 800 ms after the last real cancel. For example, a tap 500 ms after a cancel is ignored.
     */
    public void cancel(Context context) {
        String sessionId = ConnectionDetails.getConnectionDetails().getSessionId();
        isPausingVPN = false;
        mIsCancel = true;
        if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            if (atomController != null && AtomController.mStatus != null) {
                AtomController.mStatus.setIsCancel(true);
            }
            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.Cancelled);
            ConnectionDetails.getConnectionDetails().setLastStateConnected(false);
            disconnectVPN(context);
            onDisconnected(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                disableIks();
            }
            lastTimeInMs = System.currentTimeMillis();
            new StringBuilder().append(TAG).append(".cancel()");
        } else if (isVPNDisconnecting(context)) {
            new StringBuilder().append(TAG).append(".cancel()");
        } else if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED")) {
            new StringBuilder().append(TAG).append(".cancel()");
        } else {
            new StringBuilder().append(TAG).append(".cancel()");
            long duration = System.currentTimeMillis() - lastTimeInMs;
            // sessionId is dereferenced directly, so the connection details must hold a non-null
            // session id here.
            if (!sessionId.equals(lastSessionId) && duration > 800) {
                eventListener.onAnalyticsEvent("AnalyticsCancelFailedEvent", null, ConnectionDetails.getConnectionDetails());
            }
            lastSessionId = sessionId;
        }
    }

    /**
     * Setting credentials clears any UUID; setUUID does the reverse. Only one identity is held at
     * a time.
     */
    public AtomManager setVPNCredentials(VPNCredentials vpnCredentials) {
        if (!Common.isJUnitTest()) {
            Common.saveBooleanMultiProcess(mContext, "isVPNProfileSet", true);
        }
        this.vpnCredentials = vpnCredentials;
        this.uUID = null;
        return this;
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    public AtomManager setUUID(String uUID) {
        this.uUID = uUID;
        this.vpnCredentials = null;
        return this;
    }

    public void getOptimizedCountries(CollectionCallback<com.lorrovia.core.models.Country> callback) {
        // Data centers are fetched once before pinging. If the fetch returns null, countries are
        // returned unpinged. If no country inventory is loaded, the callback is never invoked.
        if (mCountryInventoryList != null && mInventoryDataCenterList == null) {
            getDataCenters(new CollectionCallback<InventoryDataCenter>() {

                @Override
                public void onSuccess(List<InventoryDataCenter> list) {
                    mInventoryDataCenterList = list;
                    if (mInventoryDataCenterList != null)
                        doPingProcess(mCountryInventoryList, callback);
                    else {
                        List<com.lorrovia.core.models.Country> countryList = new ArrayList<>(offlineInventoryProvider.getCountriesFromInventoryCountries(mCountryInventoryList));
                        callback.onSuccess(countryList);
                    }
                }

                @Override
                public void onError(AtomException error) {
                    callback.onError(error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    callback.onNetworkError(error);
                }
            });

        } else if (mCountryInventoryList != null) {
            doPingProcess(mCountryInventoryList, callback);
        }
    }

    public void getProtocols(CollectionCallback<Protocol> callback) {
        // If the repository has not been injected yet, the fetch is retried once after 2000 ms.
        // Creating a Handler needs a thread with a Looper, and a failure there is ignored.
        if (mProtocolList == null) {
            if (atomRepository != null) {
                getRemoteProtocols(callback);
            } else {
                try {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> getRemoteProtocols(callback), 2000);
                } catch (Exception ignore) {
                }
            }
        } else {
            // A copy is returned so that callers cannot modify the cached list.
            callback.onSuccess(new ArrayList<>(mProtocolList));
        }
    }

}
