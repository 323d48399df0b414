// Stand-in for the OpenVPN library's StatusListener (its bridge to the SDK), written from the SDK's calls.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.Location;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.ConnectedLocationListener;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.EventListener;
import com.lorrovia.sdk.android.IperfTest;
import com.lorrovia.sdk.android.RemoteConfig;
import com.lorrovia.sdk.android.VPNStateListener;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.delegete.StatusListenerRegistry;
import com.lorrovia.sdk.android.state.StatusListenerState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Turns the OpenVPN state updates of VpnStatus into the SDK's events: state texts, connecting,
 * connected and disconnected, and the failures that AtomManager redials on (authentication
 * failed, or no connection within the remote config's OpenVPN timeout).
 */
public class StatusListener implements VpnStatus.StateListener {

    /** When the SDK started dialing the server, set by AtomManager. */
    public static String mConnectToServerStartTime;
    /** When the running connection was established ("yyyy-MM-dd HH:mm:ss.SSS"), or "". */
    public static String mLastConnectedTime = "";
    /** Whether the end of the running connection is to be reported as a disconnect. */
    public static boolean shouldCallDisconnect;

    public interface UnableToConnectListener {
        void onUnableToConnect(AtomException exception, ConnectionDetails connectionDetails);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connectTimeout = this::onConnectTimeout;

    private Context context;
    private StatusListenerRegistry statusListenerRegistry;
    private RemoteConfig remoteConfig;
    private List<VPNStateListener> vpnStateListeners = Collections.emptyList();
    private List<ConnectedLocationListener> connectedLocationListeners = Collections.emptyList();
    private UnableToConnectListener unableToConnectListener;
    private EventListener analyticsEventListener;
    private boolean isCancel;
    private ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private String lastReportedState;

    public void init(Context context) {
        this.context = context.getApplicationContext();
        VpnStatus.addStateListener(this);
    }

    public void setStatusListenerRegistry(StatusListenerRegistry statusListenerRegistry) {
        this.statusListenerRegistry = statusListenerRegistry;
    }

    public void setRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    public void setVPNStateListeners(List<VPNStateListener> vpnStateListeners) {
        this.vpnStateListeners = vpnStateListeners;
    }

    public void setConnectedLocationListeners(List<ConnectedLocationListener> connectedLocationListeners) {
        this.connectedLocationListeners = connectedLocationListeners;
    }

    public void setUnableToConnectListener(UnableToConnectListener unableToConnectListener) {
        this.unableToConnectListener = unableToConnectListener;
    }

    public void setAnalyticsEventListener(EventListener analyticsEventListener) {
        this.analyticsEventListener = analyticsEventListener;
    }

    /**
     * A cancelled attempt reports neither a failure nor a disconnect; AtomManager reports the
     * cancel itself. The next connection attempt clears the flag.
     */
    public void setIsCancel(boolean isCancel) {
        this.isCancel = isCancel;
        if (isCancel) {
            handler.removeCallbacks(connectTimeout);
        }
    }

    public void pauseFromNotification() {
        report(StatusListenerState.OnPausingFromNotification.INSTANCE);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        ConnectionStatus previous = lastLevel;
        lastLevel = level;
        switch (level) {
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_CONNECTING_SERVER_REPLIED:
                if (!isRunning(previous)) {
                    onAttemptStarted();
                }
                if (level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
                    reportState("Server replied");
                } else {
                    reportState("RECONNECTING".equals(state) ? "Reconnecting" : "Waiting for server reply");
                }
                break;
            case LEVEL_CONNECTED:
                if (previous != ConnectionStatus.LEVEL_CONNECTED) {
                    onConnected();
                }
                break;
            case LEVEL_AUTH_FAILED:
                handler.removeCallbacks(connectTimeout);
                if (previous != ConnectionStatus.LEVEL_AUTH_FAILED) {
                    reportUnableToConnect(new AtomException(5038, Errors.getErrorMessage(5038), new AtomException(0, state)));
                }
                break;
            case LEVEL_NOTCONNECTED:
                handler.removeCallbacks(connectTimeout);
                if (previous != ConnectionStatus.LEVEL_NOTCONNECTED) {
                    onStopped();
                }
                break;
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    private static boolean isRunning(ConnectionStatus level) {
        return level != ConnectionStatus.LEVEL_NOTCONNECTED && level != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    private void onAttemptStarted() {
        isCancel = false;
        lastReportedState = null;
        handler.removeCallbacks(connectTimeout);
        if (remoteConfig != null) {
            handler.postDelayed(connectTimeout, remoteConfig.getTimeoutForOpenVPNInSeconds() * 1000L);
        }
        synchronized (vpnStateListeners) {
            for (VPNStateListener listener : vpnStateListeners) {
                listener.onConnecting();
            }
        }
    }

    private void onConnectTimeout() {
        if (lastLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || lastLevel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
            reportUnableToConnect(new AtomException(5132, Errors.getErrorMessage(5132)));
        }
    }

    private void onConnected() {
        handler.removeCallbacks(connectTimeout);
        if (isCancel) {
            return;
        }
        shouldCallDisconnect = true;
        saveConnectedTime();
        reportState("Connected");
        report(StatusListenerState.OnConnected.INSTANCE);
        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        synchronized (vpnStateListeners) {
            for (VPNStateListener listener : vpnStateListeners) {
                listener.onConnected(connectionDetails);
                listener.onConnected();
            }
        }
        if (analyticsEventListener != null) {
            analyticsEventListener.onAnalyticsEvent("AnalyticsConnectedEvent", null, connectionDetails);
        }
        // The SDK starts the speed test and AtomShield after connect only on its own (IKEv2,
        // WireGuard) connected path.
        AtomManager atomManager = AtomManager.getInstance();
        if (atomManager != null) {
            new IperfTest(atomManager).performIperfTest();
            atomManager.initializeAtomShield();
        }
        requestConnectedLocation();
    }

    /**
     * The disconnect is reported first, then the state, which AtomManager shows as "Paused" when
     * the disconnect was a pause.
     */
    private void onStopped() {
        mLastConnectedTime = "";
        boolean report = shouldCallDisconnect && !isCancel;
        shouldCallDisconnect = false;
        if (report) {
            report(new StatusListenerState.OnDisconnected(false));
            reportState("Disconnected");
        }
    }

    private void reportUnableToConnect(AtomException exception) {
        if (!isCancel && unableToConnectListener != null) {
            unableToConnectListener.onUnableToConnect(exception, ConnectionDetails.getConnectionDetails());
        }
    }

    private void saveConnectedTime() {
        mLastConnectedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        if (context != null) {
            Preferences.getDefaultSharedPreferences(context).edit().putString("lastConnectedTime", mLastConnectedTime).apply();
        }
    }

    /**
     * Asks AtomManager where the connection comes out and tells each connected-location
     * listener; any failure is reported to them as 5110.
     */
    private void requestConnectedLocation() {
        AtomManager atomManager = AtomManager.getInstance();
        final List<ConnectedLocationListener> listeners = new ArrayList<>(connectedLocationListeners);
        if (atomManager == null || listeners.isEmpty()) {
            return;
        }
        atomManager.getConnectedLocation(new Callback<Location>() {
            @Override
            public void onSuccess(Location location) {
                for (ConnectedLocationListener listener : listeners) {
                    if (location != null) {
                        listener.onConnectedLocation(location, new AtomException(0, ""));
                    } else {
                        listener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                    }
                }
            }

            @Override
            public void onError(AtomException exception) {
                onSuccess(null);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                onSuccess(null);
            }
        });
    }

    private void reportState(String state) {
        if (!state.equals(lastReportedState)) {
            lastReportedState = state;
            report(new StatusListenerState.OnStateChange(state));
        }
    }

    private void report(StatusListenerState state) {
        if (statusListenerRegistry != null) {
            statusListenerRegistry.invoke(state);
        }
    }
}
