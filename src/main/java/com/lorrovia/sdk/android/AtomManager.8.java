package com.lorrovia.sdk.android;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import androidx.annotation.VisibleForTesting;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.NotificationHelper;
import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireGuardVPNConfiguration;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import de.blinkt.openvpn.core.StatusListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {

    private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<>());

    @Inject
    TrafficMonitor trafficMonitor;

    @Inject
    public WireGuardVPNConfiguration wireGuardVPNConfiguration;

    public String vpnState;
    private boolean mIsCancel;

    protected com.lorrovia.sdk.android.AtomManager.TimeTaken timeTaken;

    /**
     * Servers still to be dialed, in order.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> mServerQueue;

    List<InventoryCountry> mCountryInventoryList;
    List<InventoryCity> mCityInventoryList;
    List<InventoryChannel> mChannelInventoryList;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    OfflineInventoryProvider offlineInventoryProvider;

    private long mConnectedNotificationTime;

    public Context mContext;
    public VPNProperties vpnProperties;
    private boolean isPausingVPN = false;

    private String mLastConnectedTime;
    private boolean isConnectingCalled;

    private void connectWireGuard(Server server) {
        // A server with no WireGuard configuration is not started; it goes through the redial path
        // with error 5130 so the next server can be tried.
        if (TextUtils.isEmpty(server.getWireguardConfiguration())) {
            AtomException atomException = new AtomException(5130, Errors.getErrorMessage(5130));
            tryRedialing(mContext, atomException, ConnectionDetails.getConnectionDetails());

        } else {
            // The state change, the connecting callback and the dialed host are all recorded
            // before WireGuard starts, so any failure reported afterwards is tied to this server.
            onStateChange("Connecting");
            onConnecting();
            ConnectionDetails.getConnectionDetails().setDialedServer(server.getHost());
            wireGuardVPNConfiguration.setProperties(mContext, server, vpnProperties, this);
            try {
                wireGuardVPNConfiguration.startWireGuard();
                // The remote config value is in seconds and CountDownTimer takes milliseconds, so
                // 30 becomes 30000 and the timer ticks once a second, about 30 times.
                int timeout = offlineInventoryProvider.getRemoteConfig().getTimeoutForWireGuardInSeconds() * 1000;
                // Gives up on this server if it is still connecting when the timeout runs out
                new CountDownTimer(timeout, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (getCurrentVpnStatus(mContext).equalsIgnoreCase("CONNECTED")) {
                            try {
                                // Stopping the timer once the status reads CONNECTED keeps
                                // onFinish from running, so a live WireGuard tunnel is never torn
                                // down by the timeout.
                                cancel();
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Acts only when the status is still CONNECTING at expiry; a connected,
                        // failed or already disconnected session is left alone.
                        if (getCurrentVpnStatus(mContext).equalsIgnoreCase("CONNECTING")) {
                            disconnectVPN(mContext);
                            // Redials with the servers left in mServerQueue; once the queue is
                            // empty the timeout becomes a final 5132 dial error and the
                            // notification is refreshed with the current vpnState.
                            if (mServerQueue.size() > 0) {
                                onRedialing(new AtomException(5132, Errors.getErrorMessage(5132)), ConnectionDetails.getConnectionDetails());
                                dialVpnUsingServers(mContext, mServerQueue);
                            } else {
                                onDialError(new AtomException(5132, Errors.getErrorMessage(5132)), ConnectionDetails.getConnectionDetails(), vpnState);
                                wireGuardVPNConfiguration.updateNotification(vpnState);
                            }

                        }
                    }
                }.start();
            } catch (Exception e) {
                // An exception while starting WireGuard or reading the timeout ends the attempt
                // with 5130 and no redial, even if servers remain in the queue.
                onDialError(new AtomException(5130,
                        Errors.getErrorMessage(5130)), ConnectionDetails.getConnectionDetails(),  "Disconnected");
                wireGuardVPNConfiguration.updateNotification("DISCONNECTED");
            }
        }
    }

    private void saveLastConnectedTime() {
        SharedPreferences prefs =
                de.blinkt.openvpn.core.Preferences.getDefaultSharedPreferences(mContext);
        // A new timestamp is written only when a connect was requested in this run; otherwise the
        // stored value is read back, so a reconnect after a restart keeps the original session
        // start.
        if (isConnectingCalled) {
            Calendar c = Calendar.getInstance();
            // Locale.US keeps the digits and separators fixed, so the string can later be compared
            // with Common.getCurrentTime, for example "2020-01-01 10:00:00.000".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            mLastConnectedTime = df.format(c.getTime());
            prefs.edit().putString("lastConnectedTime", mLastConnectedTime).apply();
        }
        mConnectedNotificationTime = System.currentTimeMillis();
        // The stored value wins over the one just formatted; the in-memory value is only the
        // fallback when nothing has been saved.
        mLastConnectedTime = prefs.getString("lastConnectedTime", (mLastConnectedTime));
        StatusListener.mLastConnectedTime = mLastConnectedTime;
    }

    private void clearLastConnectedTime() {
        SharedPreferences preferences =
                de.blinkt.openvpn.core.Preferences.getDefaultSharedPreferences(getContext());
        // With no stored time the empty string is passed on, and the computed durations depend on
        // how Common handles it.
        String lastConnectedTime = preferences.getString("lastConnectedTime", "");
        // Total session length and session duration are both set from the same start time and the
        // current time.
        ConnectionDetails.getConnectionDetails()
                .setTotalSessionLength(Common.getTimesDifferenceInInteger(lastConnectedTime,
                        Common.getCurrentTime(Calendar.getInstance())));
        ConnectionDetails.getConnectionDetails().setSessionDuration(Common.getTimesDifferenceInInteger(lastConnectedTime, Common.getCurrentTime(Calendar.getInstance())));
    }

    private void onWireGuardDisconnected() {
        Common.printTestLog("AtomManager.onWireguardDisconnected called");
        clearLastConnectedTime();
        // While the VPN is being paused the state reads Paused instead of Disconnected.
        onStateChange(isPausingVPN ? "Paused" : "Disconnected");
        wireGuardVPNConfiguration.updateNotification("DISCONNECTED");
        // The disconnected callback fires only when the user did not cancel, and it runs while
        // holding the listener list lock so listeners are not added or removed during the call.
        if (!mIsCancel) {
            synchronized (mVpnStateListeners) {
                onDisconnected(mIsCancel);
            }
        }
        // Ending the traffic session, clearing the connected status and updating the notification
        // are posted to the main looper, so they run after this method returns and on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            trafficMonitor.endSession();
            clearConnectedStatus();
            NotificationHelper.INSTANCE.updateStatusNotification(mContext, getAtomConfiguration(),
                    "Disconnected", 0L, null);
        });
    }

    /**
     * Fallback when the inventory API fails: it needs a protocol and the local data file, and
     * otherwise reports the original error as Disconnected.
     */
    private void tryRedialingIfAPIFails(AtomException e) {
        if (this.vpnProperties.getProtocol() != null) {
            File localdata = new File(mContext.getFilesDir(), "localdata.json");
            if (offlineInventoryProvider.isLocalFileExistInApp(localdata)) {
                // The queue is replaced, not appended to, so servers left from an earlier attempt
                // are dropped.
                mServerQueue = new LinkedList<>();
                // With a PSK set nothing is built or dialed and no error is reported.
                if (TextUtils.isEmpty(this.vpnProperties.getPSK())) {
                    String lastBuiltQueueTime = Common.getCurrentTime(Calendar.getInstance());
                    // Only with failover enabled is the queue filled, in the order channel, then
                    // city, then country, using the first selection that is set; otherwise an
                    // empty queue is dialed.
                    if (this.vpnProperties.isUseFailoverEnabled) {
                        if (this.vpnProperties.getChannel() != null) {
                            offlineInventoryProvider.populateServersFromLocalChannel(this.vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        } else if (this.vpnProperties.getCity() != null) {
                            offlineInventoryProvider.populateServersFromLocalCity(this.vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        } else if (this.vpnProperties.getCountry() != null) {
                            offlineInventoryProvider.populateServersFromLocalCountry(this.vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        }
                        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(lastBuiltQueueTime, Common.getCurrentTime(Calendar.getInstance())));
                    }
                    // A cancel made while the queue was being built stops the dial.
                    if (!mIsCancel) {
                        dialVpnUsingServers(mContext, mServerQueue);
                    }
                }
            } else {
                onDialError(e, ConnectionDetails.getConnectionDetails(), "Disconnected");
            }
        } else {
            onDialError(e, ConnectionDetails.getConnectionDetails(), "Disconnected");
        }
    }

    private void connectDedicatedHost(Context context, VPNProperties vpnProperties) {
        onStateChange("Connecting dedicated hostname");
        if (vpnProperties != null) {
            ConnectionDetails.getConnectionDetails().setServerAddress(vpnProperties.getDedicatedHostName());
            ConnectionDetails.getConnectionDetails().setServerType(vpnProperties.getServerType());
            ConnectionDetails.getConnectionDetails().setFastestServerFindingMethod("DedicatedIP");
            // IKEV dedicated hosts skip the OpenVPN configuration lookup, so the config version is
            // recorded as empty.
            if (vpnProperties.getProtocol().getProtocol().equals("IKEV")) {
                ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
                ConnectionDetails.getConnectionDetails().setOVPNConfigVersion("");
                trackVpnConnectEvent();
                // A hostname already present in local data is dialed straight away; otherwise the
                // host is checked remotely first.
                if (offlineInventoryProvider.isIkevDNSExistInLocalData(vpnProperties.dedicatedHostName, vpnProperties.getProtocol())) {
                    dialIkevVPN(context, vpnProperties);
                } else {
                    String verifyStartTime = Common.getCurrentTime(Calendar.getInstance());
                    remoteValidationForDedicatedIp(new Callback<VerifyHost>() {
                        @Override
                        public void onSuccess(VerifyHost verifyHost) {
                            timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                    Common.getCurrentTime(Calendar.getInstance())));
                            if (verifyHost != null) {
                                dialIkevVPN(context, vpnProperties);
                            } else {
                                onDialError(new AtomException(5085, Errors.getErrorMessage(5085)), ConnectionDetails.getConnectionDetails(), "Disconnected");
                            }
                        }

                        @Override
                        public void onError(AtomException atomException) {
                            timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                    Common.getCurrentTime(Calendar.getInstance())));
                            if (atomException != null) {
                                // Codes 5085, 5059, 5060 and 5029 end the attempt; any other error
                                // still dials the host without validation. A null exception does
                                // nothing, and the attempt stalls.
                                if (atomException.getCode() == 5085
                                        || atomException.getCode() == 5059
                                        || atomException.getCode() == 5060
                                        || atomException.getCode() == 5029) {
                                    onDialError(atomException,
                                            ConnectionDetails.getConnectionDetails(), "Disconnected");
                                } else {
                                    dialIkevVPN(context, vpnProperties);
                                }
                            }
                        }

                        @Override
                        public void onNetworkError(AtomException atomException) {
                            timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                    Common.getCurrentTime(Calendar.getInstance())));
                            if (atomException != null) {
                                if (atomException.getCode() == 5085
                                        || atomException.getCode() == 5059
                                        || atomException.getCode() == 5060
                                        || atomException.getCode() == 5029) {
                                    onDialError(atomException,
                                            ConnectionDetails.getConnectionDetails(), "Disconnected");
                                } else {
                                    dialIkevVPN(context, vpnProperties);
                                }
                            }
                        }
                    });
                }
            } else {
                Server server = new Server();
                // A caller-supplied configuration must contain the trimmed dedicated hostname,
                // otherwise validation error 5086 is raised.
                if (!TextUtils.isEmpty(vpnProperties.getConfiguration())) {
                    String dediHostName = vpnProperties.getDedicatedHostName().trim();
                    if (vpnProperties.getConfiguration().contains(dediHostName)) {
                        server.setConfiguration(vpnProperties.getConfiguration());
                        server.setConfigurationVersion("");
                        server.setHost(vpnProperties.getDedicatedHostName());
                        server.setProtocol(vpnProperties.getProtocol().getProtocol());
                        server.setSpeedTestMethod("DedicatedIP");
                        server.setPortNumber(vpnProperties.getProtocol().getDefaultPortNumber() + "");
                        setupPropertiesForDedicatedIp();
                        trackVpnConnectEvent();
                        setupPropertiesToVpnProfile(context, server);
                    } else {
                        onDialError(new AtomValidationException(5086, Errors.getErrorMessage(5086), new IllegalArgumentException(Errors.getErrorMessage(5086))), ConnectionDetails.getConnectionDetails(),
                                "Disconnected");
                    }
                } else {
                    // The configuration is looked up by version, first from smart-connect and
                    // then, only while still empty, from country, city and channel DNS entries.
                    // The version of the last lookup stays on the server even when it found
                    // nothing.
                    String version = offlineInventoryProvider.getConfigurationVersionFromSmartConnect(mSmartConnectInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                    server.setConfigurationVersion(version);
                    server.setSpeedTestMethod("DedicatedIP");
                    server.setHost(vpnProperties.getDedicatedHostName());
                    server.setProtocol(vpnProperties.getProtocol().getProtocol());
                    String configuration = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, version, vpnProperties.getProtocol());
                    server.setConfiguration(configuration);
                    if (TextUtils.isEmpty(configuration)) {
                        version = offlineInventoryProvider.getConfigurationVersionFromCountryDNS(mCountryInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                        server.setConfigurationVersion(version);
                        configuration = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, version, vpnProperties.getProtocol());
                        if (!TextUtils.isEmpty(configuration)) {
                            server.setConfiguration(configuration);
                        }
                    }
                    if (TextUtils.isEmpty(configuration)) {
                        version = offlineInventoryProvider.getConfigurationVersionFromCityDNS(mCityInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                        server.setConfigurationVersion(version);
                        configuration = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, version, vpnProperties.getProtocol());
                        if (!TextUtils.isEmpty(configuration)) {
                            server.setConfiguration(configuration);
                        }
                    }
                    if (TextUtils.isEmpty(configuration)) {
                        version = offlineInventoryProvider.getConfigurationVersionFromChannelDNS(mChannelInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                        server.setConfigurationVersion(version);
                        configuration = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, version, vpnProperties.getProtocol());
                        if (!TextUtils.isEmpty(configuration)) {
                            server.setConfiguration(configuration);
                        }
                    }
                    // A queue is built only when a configuration was found; otherwise mServerQueue
                    // keeps its previous value, and a non-empty leftover queue is dialed instead
                    // of validating.
                    if (!TextUtils.isEmpty(server.getConfiguration())) {
                        mServerQueue = buildDedicatedServerQueue(server);
                    }
                    if (mServerQueue != null && !mServerQueue.isEmpty()) {
                        dialOVPNFromQueue(context, mServerQueue);
                    } else {
                        String verifyStartTime = Common.getCurrentTime(Calendar.getInstance());
                        remoteValidationForDedicatedIp(new Callback<VerifyHost>() {
                            @Override
                            public void onSuccess(VerifyHost verifyHost) {
                                timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(
                                        verifyStartTime, Common.getCurrentTime(Calendar.getInstance())));
                                // A null host from a successful check does nothing, so no error is
                                // raised and nothing is dialed.
                                if (verifyHost != null) {
                                    mServerQueue = new LinkedList<>();
                                    mServerQueue = buildServerQueueFromDedicatedHostApi(verifyHost, vpnProperties);
                                    // An empty queue built from the API reply reports 5014 with
                                    // 5206 as its cause.
                                    if (mServerQueue == null || mServerQueue.isEmpty()) {
                                        onDialError(new AtomException(5014, Errors.getErrorMessage(5014),
                                                new AtomException(5206, Errors.getErrorMessage(5206))), ConnectionDetails.getConnectionDetails(), "Disconnected");
                                    }else{
                                        dialOVPNFromQueue(context, mServerQueue);
                                    }

                                }
                            }

                            @Override
                            public void onError(AtomException atomException) {
                                timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                        Common.getCurrentTime(Calendar.getInstance())));
                                if (atomException != null) {
                                    if (atomException.getCode() == 5085
                                            || atomException.getCode() == 5059
                                            || atomException.getCode() == 5060
                                            || atomException.getCode() == 5029) {
                                        onDialError(atomException,
                                                ConnectionDetails.getConnectionDetails(), "Disconnected");
                                    } else {
                                        // For errors outside the four fatal codes, a queue is
                                        // built from the hostname alone; if it is empty, the API
                                        // error is reported.
                                        mServerQueue = buildServerQueueForDedicatedHost(vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                                        if (mServerQueue == null || mServerQueue.isEmpty()) {
                                            onDialError(atomException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                                        } else {
                                            dialOVPNFromQueue(context, mServerQueue);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onNetworkError(AtomException atomException) {
                                timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                        Common.getCurrentTime(Calendar.getInstance())));
                                if (atomException != null) {
                                    if (atomException.getCode() == 5085
                                            || atomException.getCode() == 5059
                                            || atomException.getCode() == 5060
                                            || atomException.getCode() == 5029) {
                                        onDialError(atomException,
                                                ConnectionDetails.getConnectionDetails(), "Disconnected");
                                    } else {
                                        mServerQueue = buildServerQueueForDedicatedHost(vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                                        if (mServerQueue == null || mServerQueue.isEmpty()) {
                                            onDialError(atomException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                                        } else {
                                            dialOVPNFromQueue(context, mServerQueue);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Builds a minimal server for IKEV: a linux server type and an empty config version, since no
     * OpenVPN configuration is used.
     */
    private void dialIkevVPN(Context context, VPNProperties vpnProperties) {
        Server server = new Server();
        server.setHost(vpnProperties.getDedicatedHostName());
        server.setProtocol(vpnProperties.getProtocol().getProtocol());
        server.setServerType("linux");
        server.setSpeedTestMethod("DedicatedIP");
        server.setConfigurationVersion("");
        setupPropertiesForDedicatedIp();
        setupPropertiesToVpnProfile(context, server);
    }
}
