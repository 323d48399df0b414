package com.lorrovia.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.sdk.android.common.AutomationLogs;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.UtilsKt;
import com.lorrovia.sdk.android.data.remote.AtomVPNRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.StatusListener;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService;

/**
 * The AtomManager class is used for communicating with the VPN configuration File, connecting the device to VPN and notifying the
 * VPNStateListener based on VPN events.
 */
public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener,
        WireguardStateChangeListener {

    private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<VPNStateListener>());
    public static String PROFILE_NAME = "Atom";
    private static AtomManager sInstance;
    static String atomState;
    @Inject
    AtomVPNRepository atomVPNRepository;
    public Context mContext;
    public String vpnState;
    private static EventListener eventListener;
    public VPNProperties vpnProperties;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    private boolean mIsCancel;
    private String vpnType;
    private VPNProperties cocVpnProperties;
    private boolean isPausingVPN;
    private boolean isConnectingCalled;

    /**
     * Reports a failed dial under the listener lock. The analytics events fire once per registered
     * listener, so with no listeners nothing is sent to eventListener at all. Validation errors
     * raise only the API-error event.
     */
    private void onDialError(AtomException exception, ConnectionDetails connectionDetails, String vpnState) {
        synchronized (mVpnStateListeners) {
            this.vpnState = vpnState;
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                if (exception.getApiError()) {
                    eventListener.onAnalyticsEvent("AnalyticsApiErrorEvent", exception, ConnectionDetails.getConnectionDetails());
                }
                if (!(exception instanceof AtomValidationException)) {
                    eventListener.onAnalyticsEvent("AnalyticsUnableToConnectEvent", exception, ConnectionDetails.getConnectionDetails());
                }
                vpnStateListener.onDialError(exception, connectionDetails);
            }
        }
        AutomationLogs.INSTANCE.printDialError(exception.getErrorMessage(), exception.getCode());
    }

    /**
     * Unlike the overload above, this one leaves vpnState unchanged and can suppress the listener
     * callback. An exception counts either as an API error or as unable-to-connect, never both.
     */
    private void onDialError(AtomException exception, ConnectionDetails connectionDetails, boolean shouldTriggerDialError) {
        synchronized (mVpnStateListeners) {
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                if (exception.getApiError()) {
                    eventListener.onAnalyticsEvent("AnalyticsApiErrorEvent", exception, ConnectionDetails.getConnectionDetails());
                } else {
                    eventListener.onAnalyticsEvent("AnalyticsUnableToConnectEvent", exception, ConnectionDetails.getConnectionDetails());
                }
                if (shouldTriggerDialError) {
                    vpnStateListener.onDialError(exception, connectionDetails);
                }
            }
        }
        AutomationLogs.INSTANCE.printDialError(exception.getErrorMessage(), exception.getCode());
    }

    private void onStateChange(String state) {
        vpnState = state;
        synchronized (mVpnStateListeners) {
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                // Records the reconnect flag only while at least one listener is registered, since
                // the check sits inside the loop.
                if (state.equalsIgnoreCase("Reconnecting")) {
                    Common.saveBoolean(mContext, "isReconnectingCalled", true);
                }
                // atomState is static, so every instance sees the last state delivered. It is only
                // updated when a listener exists.
                atomState = state;
                vpnStateListener.onStateChange(state);
            }
        }
        // Persisting and the UTB check run after the lock is released, and they run even when no
        // listener was notified.
        ConnectionDetails.saveConnectionDetails();
        checkUTBDetection(state);
    }

    private void onPaused() {
        // Clears the pause request first, so a later onDisconnected is treated as a real
        // disconnect rather than another pause.
        isPausingVPN = false;
        vpnState = "Paused";
        AutomationLogs.INSTANCE.printVPNStatus("Paused");
        synchronized (mVpnStateListeners) {
            // A pause is reported as not cancelled, whatever the previous connection details held.
            ConnectionDetails.getConnectionDetails().setCancelled(false);
            eventListener.onAnalyticsEvent("AnalyticsPausedEvent", null, ConnectionDetails.getConnectionDetails());
            for (final VPNStateListener vpnStateListener : mVpnStateListeners) {
                if (vpnStateListener != null) {
                    vpnStateListener.onPaused(null, ConnectionDetails.getConnectionDetails());
                }
            }
        }
        isConnectingCalled = false;
        checkUTBDetection("Paused");

        UtilsKt.logD("Start PauseVPNTimerService now", "_Pause");
        // The timer service starts on the main thread 300 ms after the listeners are told, so it
        // starts after the paused callbacks.
        new Handler(Looper.getMainLooper()).postDelayed(this::startPauseVPNTimerService, 300);
    }

    private void onDisconnecting() {
        vpnState = "Disconnecting";
        AutomationLogs.INSTANCE.printVPNStatus("Disconnecting");
        // This iterates the synchronized list without holding its lock, unlike the other
        // notifiers.
        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            if (vpnStateListener != null) {
                vpnStateListener.onDisconnecting(ConnectionDetails.getConnectionDetails());
            }
        }
    }

    private void onDisconnected(boolean isCancelled) {
        Common.printTestLog("AtomManager.onDisconnected isCancelled: " + isCancelled + " - vpnStateListener: " + mVpnStateListeners.size());
        // Any pending connected-location request is dropped before the pause/disconnect branch, so
        // it is dropped in both cases.
        atomVPNRepository.cancelConnectedLocationInfoApiRequest();
        // When a pause was requested, the tunnel going down is reported as Paused, and no
        // Disconnected callback or event is sent.
        if (isPausingVPN) {
            onPaused();
        } else {
            synchronized (mVpnStateListeners) {
                vpnState = "Disconnected";
                for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                    // A cancelled disconnect sends the cancelled event. Otherwise the disconnected
                    // event depends on the saved "disconnect_event_sent" flag, and it is sent once
                    // per listener.
                    if (isCancelled) {
                        eventListener.onAnalyticsEvent("AnalyticsCancelledEvent", null, ConnectionDetails.getConnectionDetails());
                    } else if (!Common.getSavedBoolean(mContext, "disconnect_event_sent")) {
                        Common.printTestLog("Sending Disconnect Event, AtomManager.onDisconnected");
                        eventListener.onAnalyticsEvent("AnalyticsDisconnectedEvent", null, ConnectionDetails.getConnectionDetails());
                        Common.saveBoolean(mContext, "disconnect_event_sent", false);
                    }
                    ConnectionDetails.getConnectionDetails().setCancelled(isCancelled);
                    // Listener callbacks are posted 200 ms later on the main thread. They read
                    // ConnectionDetails and vpnState when they run, not when they are posted.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        vpnStateListener.onDisconnected(ConnectionDetails.getConnectionDetails());
                        vpnStateListener.onDisconnected(isCancelled);
                        AutomationLogs.INSTANCE.printVPNStatus(vpnState);
                    }, 200);
                    if (sInstance != null) {
                        sInstance.isConnectingCalled = false;
                    }
                }
            }
            // Connection-over-connection: after a non-cancelled disconnect caused by COC, the
            // stored cocVpnProperties are dialled next.
            if (!isCancelled && ConnectionDetails.getConnectionDetails() != null &&
                    ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == DisconnectionMethodType.COCDisconnected) {
                enableIks();
                disconnectedOnConnectionOverConnection();
            }
        }
    }

    private void disconnectedOnConnectionOverConnection() {
        Common.printTestLog("******************************");
        Common.printTestLog("Connection Disconnected Successfully Due to COC");
        Common.printTestLog("******************************");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // cocVpnProperties is consumed once. It is cleared after startConnect, so a second
                // COC disconnect without new properties only logs.
                if (cocVpnProperties != null) {
                    ConnectionDetails.getConnectionDetails().setConnectionOverConnection(true);
                    vpnProperties = cocVpnProperties;
                    startConnect(vpnProperties, getContext());
                    cocVpnProperties = null;
                } else Common.printTestLog("VPN Properties null in COC");
            }
        }, 250);

    }


    /**
     * isConnectingCalled becomes true only if at least one listener is registered.
     */
    private void onConnecting() {
        synchronized (mVpnStateListeners) {
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                isConnectingCalled = true;
                vpnStateListener.onConnecting();
            }
        }
    }

    /**
     * Builds the OpenVPN profile from the "profile.conf" asset and registers it under
     * PROFILE_NAME. If the asset is absent, an unparsed ConfigParser is converted. Parse or save
     * failures are printed and swallowed, and only closing the streams can throw.
     */
    private void configureProfile(Context context) throws Exception {
        InputStream profileInputStream = null;
        InputStreamReader reader = null;
        try {
            profileInputStream = Common.getStringFromAssetsFile(context, "profile.conf");
            ConfigParser configParser = new ConfigParser();
            if (profileInputStream != null) {
                reader = new InputStreamReader(profileInputStream);
                configParser.parseConfig(reader);
            }
            ovpnProfile = configParser.convertProfile();
            ovpnProfile.mName = PROFILE_NAME;

            ProfileManager mProfileManager = getVpnProfileManger(context);
            // LAN bypass is applied before the profile is added and saved, so the stored copy
            // includes it.
            applyByPassLocalLANOnOVPN();
            mProfileManager.addProfile(ovpnProfile);
            mProfileManager.saveProfile(context, ovpnProfile);
            mProfileManager.saveProfileList(context);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != profileInputStream) profileInputStream.close();
            if (reader != null) reader.close();
        }

    }

    /**
     * A profile counts as set when one with PROFILE_NAME exists, whatever its contents.
     */
    private boolean isProfileSet(Context context) {
        ProfileManager mProfileManager = getVpnProfileManger(context);
        de.blinkt.openvpn.VpnProfile profile = mProfileManager.getProfileByName(PROFILE_NAME);
        return null != profile;
    }

    private ProfileManager getVpnProfileManger(Context context) {
        return ProfileManager.getInstance(context);
    }

    /**
     * The OpenVPN launch activity is started from a possibly non-activity context, hence
     * FLAG_ACTIVITY_NEW_TASK. Any failure to start it is ignored.
     */
    private void launchVPN(de.blinkt.openvpn.VpnProfile profile, Context context) {
        try {
            Intent vpnIntent = new Intent(Intent.ACTION_MAIN);
            vpnIntent.setClass(context, LaunchVPN.class);
            vpnIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUIDString());
            vpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            vpnIntent.putExtra("de.blinkt.openvpn.showNoLogWindow", true);
            context.startActivity(vpnIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Resets the session counters and the connect start time before re-dialling. Any type other
     * than STRONG_SWAN falls back to OpenVPN. Exceptions are swallowed, so callers get no failure
     * signal.
     */
    private void reconnectVPN(Context context) {
        try {
            enableIks();
            ConnectionDetails.getConnectionDetails().setReconnecting(true);
            ConnectionDetails.getConnectionDetails().setSessionDuration(0);
            ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
            StatusListener.mConnectToServerStartTime = Common.getCurrentTime(Calendar.getInstance());
            if (getCurrentVPNType().equalsIgnoreCase("STRONG_SWAN")) {
                vpnType = "STRONG_SWAN";
                reconnectIkevVPN(context);
            } else {
                vpnType = "OPEN_VPN";
                reconnectOVPN(context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-dials the last OpenVPN profile used on the configured interface. With no such profile or
     * server name, it reports error 5062 and sets the state to Disconnected. A pending cancel
     * suppresses the launch but not the connection-details reset.
     */
    private void reconnectVPNFromLastConnectedProfile(Context context) {
        try {
            enableIks();
            de.blinkt.openvpn.VpnProfile profile = ProfileManager.getLastConnectedProfile(context, atomConfig.getVpnInterfaceName());
            if (profile != null && profile.mServerName != null) {
                ConnectionDetails.getConnectionDetails().setReconnecting(true);
                ConnectionDetails.getConnectionDetails().setSessionDuration(0);
                ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
                setConnectionDetailsFromProfile(profile);
                if (!mIsCancel) launchVPN(profile, context);
            } else {
                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                AtomException exception = new AtomValidationException(5062, Errors.getErrorMessage(5062), new NullPointerException());
                onDialError(exception, connectionDetails, "Disconnected");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reconnectOVPN(Context context) {
        try {
            startDialing(context);
        } catch (Exception e) {
        }
    }

}
