package com.lorrovia.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.NotificationHelper;
import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.common.TrafficUpdate;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.common.UtilsKt;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.utb.UtbManager;
import com.lorrovia.sdk.android.wireguard.WireGuardVPNConfiguration;
import com.lorrovia.sdk.android.wireguard.WireguardGlobalController;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.KeyPair;
import de.blinkt.openvpn.VpnPermission;
import de.blinkt.openvpn.core.ProfileManager;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;
import org.json.JSONException;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener,
        InternetConnectivityListener, WireguardStateChangeListener {

    private static final String TAG = "AtomManager";

    private static AtomManager sInstance;
    private boolean isLastConnectionWasUTB;
    private Protocol tertiaryProtocol;

    public String vpnState;
    public VPNProperties vpnProperties;
    public Context mContext;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> mServerQueue;
    List<Country> mCountryList;

    private boolean mIsCancel;

    private String internetCheckTime;
    protected TimeTaken timeTaken;

    @Inject
    AtomRepository atomRepository;

    @Inject
    public WireGuardVPNConfiguration wireGuardVPNConfiguration;

    @Inject
    TrafficMonitor trafficMonitor;


    OfflineInventoryProvider offlineInventoryProvider;


    private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<VPNStateListener>());

    private long mConnectedNotificationTime;

    KeyPair wireGuardKeyPairForDedicatedVPS;

    private boolean isPausingVPN;

    public void checkUTBDetection(String iKev2VPNState) {
        try {
            // UTB checks run only when detection is enabled in the VPN properties. On "Connected"
            // a ping session starts unless one is already running; "Disconnected" and "Paused"
            // tear all sessions down.
            if (getVPNProperties() != null && getVPNProperties().isUTBDetectionEnabled()) {
                if (iKev2VPNState.equalsIgnoreCase("Connected")) {
                    if (offlineInventoryProvider != null) {
                        RemoteConfig remoteConfig = offlineInventoryProvider.getRemoteConfig();
                        if (remoteConfig != null) {
                            if (!UtbManager.getInstance().isRunning()) {
                                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                // The target address is taken in order of preference: server IP,
                                // then the dialed server, then the server address.
                                String address = "";
                                if (!TextUtils.isEmpty(connectionDetails.getServerIP())) {
                                    address = connectionDetails.getServerIP();
                                } else if (!TextUtils.isEmpty(connectionDetails.getDialedServer())) {
                                    address = connectionDetails.getDialedServer();
                                } else address = connectionDetails.getServerAddress();
                                // With no usable address this throws on purpose, so the catch
                                // below closes every UTB session instead of leaving one half
                                // started.
                                if (TextUtils.isEmpty(address)) {
                                    String message = "server address/ip should not be null or empty. UTB checking during session is not started.";
                                    throw new NullPointerException(message);
                                }
                                UtilsKt.logD("serverAddress: " + address, TAG);
                                UtbManager.getInstance().preparePingRequest(remoteConfig, address);
                            }
                        }
                    }
                } else if ("Disconnected".equalsIgnoreCase(iKev2VPNState) || "Paused".equalsIgnoreCase(iKev2VPNState)) {
                    UtbManager.getInstance().disconnectAllUtbSession();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UtbManager.getInstance().disconnectAllUtbSession();
        }
    }

    /**
     * A pause keeps the session, so only a full disconnect clears the state, the traffic session
     * and the stored connected time.
     */
    public void onIkevDisconnected(boolean isPauseButtonClick) {
        disconnectAtomShield();
        if (isPauseButtonClick) {
            handlePauseFromNotification();
        } else {
            if (getInstance() != null) {
                vpnState = "Disconnected";
                trafficMonitor.endSession();
                clearConnectedStatus();
                clearLastConnectedTime();
            }

            try {
                ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
                ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.DisconnectedFromNotification);

                // With no state listeners registered, the disconnect analytics event is sent here
                // and the flags are saved in storage; "disconnect_event_sent" is set back to false
                // whenever sending fails.
                if (mVpnStateListeners != null && !mVpnStateListeners.isEmpty()) {
                    onDisconnected(mIsCancel);
                } else {
                    try {
                        Common.saveBoolean(getContext(), "notification_disconnect", true);
                        Common.saveBoolean(getContext(), "disconnect_event_sent", true);
                        Common.printTestLog("AtomManager.onDisconnectFromNotification Disconnected Event sent");
                        MPAnalyticsManager.trackVpnDisconnectedEvent(ConnectionDetails.getConnectionDetails(), getInstance().getVPNProperties());
                    } catch (JSONException e) {
                        Common.saveBoolean(getContext(), "disconnect_event_sent", false);
                    }
                }
            } catch (Exception e) {
                Common.saveBoolean(getContext(), "disconnect_event_sent", false);
            }
        }
    }


    /**
     * The dialing type is not used; this does the same as {@link AtomManager#reconnect(Context)}.
     */
    public void reconnect(Context context, DialingType dialingType) {
        reconnect(context);
    }

    /**
     * Dials the VPN again.
     *
     * @param context Context required for dialing.
     */
    public void reconnect(Context context) {
        // Reconnecting while a disconnect is still in progress fails at once with 5161 instead of
        // racing the teardown.
        if (isVPNDisconnecting(context)) {
            onDialError(new AtomException(5161, Errors.getErrorMessage(5161),
                    new IllegalStateException(Errors.getErrorMessage(5161))), ConnectionDetails.getConnectionDetails(), "Disconnecting");
            return;
        }
        ConnectionDetails.getConnectionDetails().setAlwaysOnVPNTriggered(false);
        Common.saveData(context, "start_time", Common.getCurrentTime(Calendar.getInstance()));
        Common.saveBoolean(mContext, "isReconnectingCalled", false);

        // A UTB session that is still up is torn down first and the dial runs 5000 ms later on the
        // main looper; with no queued servers it redials with the stored properties only when a
        // PSK is set, otherwise it fails with 5014, and a cancel during the wait stops the dial.
        if (getConnectionDetails().isLastConnectionWasUTB() && isVPNAlreadyConnected(context)) {
            isLastConnectionWasUTB = true;
            disconnectVPN(mContext);
            // give the current session time to go down before dialing again
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // A non-empty server queue takes priority over the stored properties: the next
                // queued server is tried through the redial path.
                if (mServerQueue == null || mServerQueue.isEmpty()) {
                    if (TextUtils.isEmpty(vpnProperties.getPSK())) {
                        onDialError(new AtomException(5014, Errors.getErrorMessage(5014),
                                new AtomException(5204, Errors.getErrorMessage(5204))), ConnectionDetails.getConnectionDetails(), "Disconnected");
                    } else {
                        if (!mIsCancel) {
                            enableIks();
                            connectVPN(context, vpnProperties);
                        }
                    }
                } else {
                    if (!mIsCancel) {
                        enableIks();
                        tryRedialing(mContext, new AtomException(5097, Errors.getErrorMessage(5097)), ConnectionDetails.getConnectionDetails());
                    }
                }

            }, 5000);
        } else if (!isVPNAlreadyConnected(context)) {
            // The cancel flag is reset here so that a cancel from an earlier dial does not block
            // this one; every later step checks it again because the user may cancel while the
            // connectivity check is running.
            mIsCancel = false;
            if (getCurrentVPNType().equalsIgnoreCase("STRONG_SWAN") && vpnProperties != null) {
                try {
                    if (validate()) {
                        // The connectivity check gives up after 4000 ms; when it reports no
                        // browsing the dial fails with 5041 instead of dialing without a usable
                        // network.
                        if (vpnProperties.doCheckInternetConnectivity) {
                            if (!mIsCancel) {
                                onStateChange("Waiting for usable network");
                                internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                                Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, getInstance().getVPNProperties(), isBrowsing -> {
                                    if (!mIsCancel) {
                                        // The check duration is stored only when the dial was not
                                        // cancelled in the meantime.
                                        timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime,
                                                Common.getCurrentTime(Calendar.getInstance())));
                                        if (isBrowsing) {
                                            if (!mIsCancel)
                                                connectVPN(mContext, vpnProperties);
                                        } else {
                                            timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime,
                                                    Common.getCurrentTime(Calendar.getInstance())));
                                            onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041),
                                                    new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails(), "Disconnected");
                                        }
                                    }
                                });
                            }
                        } else {
                            if (!mIsCancel)
                                connectVPN(mContext, vpnProperties);
                        }
                    }
                } catch (AtomValidationException e) {
                    onDialError(e, ConnectionDetails.getConnectionDetails(), "Disconnected");
                }

            } else if (getCurrentVPNType().equalsIgnoreCase("OPEN_VPN") && vpnProperties != null) {
                try {
                    if (validate()) {
                        // With a PSK the properties are dialed again; without one the last OpenVPN
                        // profile is reused, but only when it has a server name. If neither holds,
                        // nothing happens and no error is reported.
                        if (!TextUtils.isEmpty(vpnProperties.getPSK())) {
                            if (vpnProperties.doCheckInternetConnectivity) {
                                if (!mIsCancel) {
                                    onStateChange("Waiting for usable network");
                                    internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                                    Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, getInstance().getVPNProperties(), isBrowsing -> {
                                        // Unlike the StrongSwan branch, this callback records the
                                        // check time and reports 5041 even after a cancel; only
                                        // the dial itself is skipped.
                                        timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime,
                                                Common.getCurrentTime(Calendar.getInstance())));
                                        if (isBrowsing) {
                                            if (!mIsCancel)
                                                connectVPN(mContext, vpnProperties);
                                        } else {
                                            onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041),
                                                    new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails(), "Disconnected");
                                        }
                                    });
                                }

                            } else {
                                if (!mIsCancel)
                                    connectVPN(mContext, vpnProperties);
                            }
                        } else if (!TextUtils.isEmpty(ovpnProfile.mServerName)) {
                            if (!mIsCancel) {
                                reconnectVPNFromLastConnectedProfile(mContext);
                            } else {
                                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                onDialError(new AtomValidationException(5062, Errors.getErrorMessage(5062),
                                        new NullPointerException()), connectionDetails, "Disconnected");
                            }
                        }
                    }
                } catch (AtomValidationException e) {
                    onDialError(e, ConnectionDetails.getConnectionDetails(), "Disconnected");
                }

            } else {
                // For any other VPN type the last connected profile for the configured interface
                // is redialed; when there is none the dial fails with 5062.
                if (ProfileManager.getLastConnectedProfile(context, super.atomConfig.getVpnInterfaceName()) != null) {
                    internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                    if (!mIsCancel) {
                        reconnectVPN(mContext);
                    }

                } else {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(new AtomValidationException(5062, Errors.getErrorMessage(5062),
                            new NullPointerException()), connectionDetails, "Disconnected");
                }
            }
        } else {
            onDialError(new AtomValidationException(5043, Errors.getErrorMessage(5043),
                    new IllegalStateException(Errors.getErrorMessage(5043))), ConnectionDetails.getConnectionDetails(), "Disconnected");
        }
    }

    void setLocalTertiaryProtocol(Protocol tertiaryProtocol) {
        this.tertiaryProtocol = tertiaryProtocol;
    }

    /**
     * @param activity Activity passed to show VPN permission request screen to user.
     */
    public void getVPNServicePermission(Activity activity) {
        Intent intent = new Intent(activity, VpnPermission.class);
        // Request code 1001 identifies the permission result in onActivityResult.
        activity.startActivityForResult(intent, 1001);
    }

    /**
     * @param fragment Fragment passed to show VPN permission request screen to user.
     */
    public void getVPNServicePermission(Fragment fragment) {
        Intent intent = new Intent(getContext(), VpnPermission.class);
        fragment.startActivityForResult(intent, 1001);
    }


    /**
     * @param context if VPN service is prepared for application to run.
     * @return true if VPN service is installed in device and user had granted permission.
     */
    public boolean isVPNServicePrepared(Context context) {
        try {
            // prepare returns null only when this app already holds VPN permission; any exception
            // is treated as not prepared.
            Intent vpnServiceIntent = VpnService.prepare(context);
            return vpnServiceIntent == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One key pair is created lazily and shared with the public key getter, so both keys always
     * belong to the same pair until the field is replaced.
     */
    public String getWireGuardConnectionPrivateKey() {
        if (wireGuardKeyPairForDedicatedVPS == null) {
            wireGuardKeyPairForDedicatedVPS = new KeyPair();
        }
        return wireGuardKeyPairForDedicatedVPS.getPrivateKey().toBase64();
    }

    public String getWireGuardConnectionPublicKey() {
        if (wireGuardKeyPairForDedicatedVPS == null) {
            wireGuardKeyPairForDedicatedVPS = new KeyPair();
        }
        return wireGuardKeyPairForDedicatedVPS.getPublicKey().toBase64();
    }

    @Override
    public void onWireGuardStateChanged(Tunnel.State event) {
        Common.printTestLog("AtomManager.onWireGuardStateChanged " + event.name() + " mIsCancel = " + mIsCancel);
        switch (event) {
            case TOGGLE:
                // TOGGLE carries no direction, so the current tunnel state decides whether this
                // counts as a connect or a disconnect.
                if (WireguardGlobalController.getState(wireGuardVPNConfiguration.getTunnel())
                        == Tunnel.State.UP) {
                    onWireGuardConnected();
                } else {
                    onWireGuardDisconnected();
                }
                break;
            case UP:
                onWireGuardConnected();
                break;
            case DOWN:
                onWireGuardDisconnected();
                break;
            case HANDSHAKE_FAILED:
                // On a failed handshake the tunnel is brought down first, then the next queued
                // server is dialed; with an empty queue the dial fails with 5132.
                disconnectVPN(mContext);
                if (!mServerQueue.isEmpty()) {
                    onRedialing(new AtomException(5132, Errors.getErrorMessage(5132)), ConnectionDetails.getConnectionDetails());
                    dialVpnUsingServers(mContext, mServerQueue);
                } else {
                    onDialError(new AtomException(5132, Errors.getErrorMessage(5132),
                                    new IllegalStateException(Errors.getErrorMessage(5146))),
                            ConnectionDetails.getConnectionDetails(), vpnState);
                    wireGuardVPNConfiguration.updateNotification(vpnState);
                }
                break;
            default:
                break;
        }
    }

    public void onWireGuardConnected() {
        if (mIsCancel) { // cancelled by the user: bring the tunnel down again
            disconnectWireGuard(false);
        } else {
            saveLastConnectedTime();
            onStateChange("Connected");
            wireGuardVPNConfiguration.updateNotification("CONNECTED");
            onConnected();

            // Traffic observation is registered on the main looper because observeForever must be
            // called on the main thread. Each update refreshes the notification only while the
            // status is CONNECTED and is passed to every listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    trafficMonitor.startSession();
                    trafficMonitor.getTrafficStatus().observeForever(trafficUpdate -> {
                        if (trafficUpdate != null) {
                            if (getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                NotificationHelper.INSTANCE.updateStatusNotification(
                                        mContext, getAtomConfiguration(),
                                        "CONNECTED", mConnectedNotificationTime, trafficUpdate);
                            }
                            // The list is synchronized, so iteration must hold its lock to avoid a
                            // concurrent modification from another thread.
                            synchronized (mVpnStateListeners) {
                                for (VPNStateListener listener : mVpnStateListeners) {

                                    listener.onPacketsTransmitted(trafficUpdate.getSessionDownloadString(),
                                            trafficUpdate.getSessionUploadString(),
                                            trafficUpdate.getDownloadSpeedString(),
                                            trafficUpdate.getUploadSpeedString());
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    public void pauseWgFromNotification() {
        handlePauseFromNotification();
    }

    public void disconnectWireGuard(boolean isDisconnectedFromNotification) {
        try {
            Common.printTestLog("AtomManager.disconnectWireguard called");
            disconnectAtomShield();
            wireGuardVPNConfiguration.updateNotification("DISCONNECTING");
            // Disconnecting states are reported only for a disconnect from the notification that
            // is not part of a pause.
            if (isDisconnectedFromNotification && !isPausingVPN) {
                vpnState = "Disconnecting";
                onStateChange("Disconnecting");
                onDisconnecting();
            }
            ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(
                    isDisconnectedFromNotification);
            if (wireGuardVPNConfiguration != null && wireGuardVPNConfiguration.getTunnel() != null) {
                // The disconnect API call is skipped for dedicated VPS connections and for tunnels
                // that are not up; the tunnel is stopped in every case.
                if (wireGuardVPNConfiguration.getTunnel().getState() == Tunnel.State.UP &&
                        ConnectionDetails.getConnectionDetails().getConnectionType() != ConnectionType.MANUAL_WITH_DEDICATED_VPS) {
                    disconnectWireGuardApi();
                }
                wireGuardVPNConfiguration.stopWireGuard();
                // After a cancel the disconnected callback is fired here directly, because no
                // tunnel state change is waited for.
                if (mIsCancel) {
                    onWireGuardDisconnected();
                }
            } else {
                onWireGuardDisconnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getCountries(CollectionCallback<Country> callback) {
        // Countries are cached after the first load, and callers get a copy so they cannot change
        // the cache. If the repository is not injected yet, the request is tried again once after
        // 2000 ms.
        if (mCountryList == null) {
            if (atomRepository != null) {
                getRemoteCountries(callback);
            } else {
                try {
                    // new Handler() uses the calling thread's looper, so it throws on a thread
                    // without one; that failure is swallowed and the callback is never called.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> getRemoteCountries(callback), 2000);
                } catch (Exception e) {

                }
            }
        } else {
            callback.onSuccess(new ArrayList<>(mCountryList));
        }
    }

    public void isNetworkReachable(Common.ConnectivityInterface connectivityInterface) {
        try {
            if (Utils.INSTANCE.getInternetInfo(mContext).isConnected()) {
                // The reachability probe runs only when the device reports an active network; any
                // failure counts as not browsing.
                Common.internetConnectivityAvailable(mContext, 4000, sInstance.mApiUrls, connectivityInterface::isBrowsing);
            } else {
                connectivityInterface.isBrowsing(false);
            }
        } catch (Exception e) {
            connectivityInterface.isBrowsing(false);
        }
    }

    public void getCountries(CollectionCallback<Country> callback, DialingType dialingType) {
        // Other dialing types get no callback at all.
        if (dialingType == DialingType.VPN) {
            getCountries(callback);
        }
    }

    public void getVirtualCountries(CollectionCallback<Country> callback) {
        getCountries(new CollectionCallback<Country>() {
            @Override
            public void onSuccess(List<Country> countries) {
                if (countries != null && !countries.isEmpty()) {
                    // An empty country list fails with 5056 and a list with no virtual countries
                    // fails with 5116.
                    List<Country> virtualCountries = getVirtualCountryList(countries);
                    if (virtualCountries != null && !virtualCountries.isEmpty()) {
                        callback.onSuccess(virtualCountries);
                    } else {
                        callback.onError(new AtomException(5116, Errors.getErrorMessage(5116)));
                    }
                } else {
                    callback.onError(new AtomException(5056, Errors.getErrorMessage(5056)));
                }
            }

            @Override
            public void onError(AtomException atomException) {
                callback.onError(atomException);
            }

            @Override
            public void onNetworkError(AtomException atomException) {
                callback.onNetworkError(atomException);
            }
        });
    }

    public void getFreeCountries(CollectionCallback<Country> callback) {
        getCountries(new CollectionCallback<Country>() {
            @Override
            public void onSuccess(List<Country> countries) {
                if (countries != null && !countries.isEmpty()) {
                    // Free countries use 5168 both for an empty list and for a list with no free
                    // countries.
                    List<Country> freeCountries = getFreeCountryList(countries);
                    if (freeCountries != null && !freeCountries.isEmpty()) {
                        callback.onSuccess(freeCountries);
                    } else {
                        callback.onError(new AtomException(5168, Errors.getErrorMessage(5168)));
                    }
                } else {
                    callback.onError(new AtomException(5168, Errors.getErrorMessage(5168)));
                }
            }

            @Override
            public void onError(AtomException atomException) {
                callback.onError(atomException);
            }

            @Override
            public void onNetworkError(AtomException atomException) {
                callback.onNetworkError(atomException);
            }
        });
    }

}
