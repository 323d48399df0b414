package com.lorrovia.sdk.android;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Location;
import com.lorrovia.sdk.android.common.AutomationLogs;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.shield.AtomShieldManager;
import com.lorrovia.sdk.android.shield.delegate.AtomShieldListener;
import com.lorrovia.sdk.android.shield.model.AtomShieldConfigs;
import com.lorrovia.sdk.android.shield.model.AtomShieldData;
import com.lorrovia.sdk.android.shield.model.AtomShieldMPStats;
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import de.blinkt.openvpn.core.VpnStatus;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {

    private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<>());
    private static final List<AtomShieldListener> mAtomShieldListeners = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> mVpnStateListenerObjectNames = new ArrayList<>();
    private static final List<ConnectedLocationListener> mConnectedLocationListener = new ArrayList<>();
    private static final List<String> mConnectedLocationListenerObjectNames = new ArrayList<>();
    @Inject
    AtomShieldManager atomShieldManager;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;
    private static AtomManager sInstance;
    public String vpnState;
    public Context mContext;
    public VPNProperties vpnProperties;
    private boolean isConnectingCalled;

    protected TimeTaken timeTaken;
    private PauseVPNTimer pauseTimer;
    private static AtomConfiguration mAtomConfiguration;
    private static EventListener eventListener;

    private void attachAtomShieldListener() {
        atomShieldManager.setAtomShieldListener(new AtomShieldListener() {
            @Override
            public void onAtomShieldStatusChange(@NonNull AtomShieldStatus status) {
                // Holding the listener list's lock for the whole dispatch keeps registration from
                // changing the list mid-iteration; listener callbacks run under this lock.
                synchronized (mAtomShieldListeners) {
                    if (status instanceof AtomShieldStatus.Establishing) {
                        for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                            // Listeners receive a fresh status carrying a fixed message, not the
                            // incoming status object; only the Error branch forwards the original.
                            atomShieldListener.onAtomShieldStatusChange(new AtomShieldStatus.Establishing("AtomShield connection establishing"));
                        }
                    } else if (status instanceof AtomShieldStatus.Established) {
                        // Analytics failures are caught and printed so that listeners below are
                        // still notified.
                        try {
                            AtomShieldConfigs atomShieldConfigs = atomShieldManager.getAtomShieldConfigs();
                            // Success is tracked only when the shield configs are available; a
                            // null config skips analytics but not notification.
                            if (mAtomConfiguration.isAnalyticsEnabled()) {
                                if (atomShieldConfigs != null) {
                                    AtomShieldMPStats atomShieldMpStats = new AtomShieldMPStats(atomShieldConfigs.getSocketIP(),
                                            atomShieldConfigs.getSocketPort(), ((AtomShieldStatus.Established) status).getMessage(),
                                            0, "", "", atomShieldConfigs.getAtomShieldFeatures());
                                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                    MPAnalyticsManager.trackAtomShieldSuccess(connectionDetails, timeTaken,
                                            vpnProperties, atomShieldMpStats);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                            atomShieldListener.onAtomShieldStatusChange(new AtomShieldStatus.Established("AtomShield connection established!"));
                        }
                    } else if (status instanceof AtomShieldStatus.Error) {
                        try {
                            AtomShieldConfigs atomShieldConfigs = atomShieldManager.getAtomShieldConfigs();
                            // Defaults used when the shield configs are null, so a failure can
                            // still be reported with an empty IP and port "0".
                            String SocketIP = "";
                            String Port = "0";
                            List atomShieldFeatures = null;
                            if (atomShieldConfigs != null) {
                                SocketIP = atomShieldConfigs.getSocketIP();
                                Port = atomShieldConfigs.getSocketPort();
                                atomShieldFeatures = atomShieldConfigs.getAtomShieldFeatures();
                            }
                            // Feature list falls back to the VPN properties when the shield
                            // configs do not provide one.
                            if (atomShieldFeatures == null && getVPNProperties() != null)
                                atomShieldFeatures = getVPNProperties().getAtomShieldFeatures();
                            AtomException atomException = ((AtomShieldStatus.Error) status).getException();
                            String ErrorJSON = atomException.getErrorMessage();
                            int CurlErrorCode = atomException.getCode();
                            String ErrorMessage = "";
                            if (atomException.getException() != null)
                                ErrorMessage = atomException.getException().getMessage();
                            // Failures with codes 5177 and 5179 are never sent to analytics, but
                            // listeners are still notified of them below.
                            if (mAtomConfiguration.isAnalyticsEnabled() && CurlErrorCode != 5177 && CurlErrorCode != 5179) {
                                AtomShieldMPStats atomShieldMpStats = new AtomShieldMPStats(SocketIP, Port, "",
                                        CurlErrorCode, ErrorJSON, ErrorMessage, atomShieldFeatures);
                                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                MPAnalyticsManager.trackAtomShieldFailed(connectionDetails, timeTaken,
                                        vpnProperties, atomShieldMpStats);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                            atomShieldListener.onAtomShieldStatusChange(status);
                        }
                    } else if (status instanceof AtomShieldStatus.Disconnected) {
                        for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                            atomShieldListener.onAtomShieldStatusChange(new AtomShieldStatus.Disconnected("AtomShield disconnected!"));
                        }
                    }
                }
            }

            @Override
            public void onAtomShieldDataReceived(@NonNull AtomShieldData data) {
                // Unlike status changes, data is dispatched without locking the listener list.
                for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                    atomShieldListener.onAtomShieldDataReceived(data);
                }
            }

        });
    }

    @Deprecated
    public static void registerConnectionListener(Context context, @NonNull VPNStateListener vpnStateListener) {
        synchronized (mVpnStateListeners) {
            // This deprecated path deduplicates by instance equality and does not record the class
            // name, so a listener added here can later be added again through addVPNStateListener.
            if (!mVpnStateListeners.contains(vpnStateListener)) {
                mVpnStateListeners.add(vpnStateListener);
            }
        }
    }


    public static void addVPNStateListener(@NonNull VPNStateListener vpnStateListener) {
        synchronized (mVpnStateListeners) {
            String objectName = vpnStateListener.getClass().getName();
            // Deduplication is by class name, not identity, so a second instance of the same
            // listener class is silently ignored, even if the first was removed by a different
            // instance.
            if (!mVpnStateListenerObjectNames.contains(objectName)) {
                mVpnStateListenerObjectNames.add(objectName);
                mVpnStateListeners.add(vpnStateListener);
            }
        }
        // A listener added while a VPN is already connected gets onConnected replayed immediately;
        // this fires for every registered listener, not only the new one.
        if (VpnStatus.isVPNActive()) {
            if (VpnStateService.getCurrentVPNState().equals(VpnStateService.State.CONNECTED))
                onConnected();
        }

    }

    /**
     * Same class-name deduplication as the VPN state listeners; this list is not synchronized.
     */
    public static void addConnectedLocationListener(@NonNull ConnectedLocationListener connectedLocationListener) {
        String objectName = connectedLocationListener.getClass().getName();
        if (!mConnectedLocationListenerObjectNames.contains(objectName)) {
            mConnectedLocationListenerObjectNames.add(objectName);
            mConnectedLocationListener.add(connectedLocationListener);
        }
    }

    /**
     * Any null or unrecognised slug maps to "OPEN_VPN".
     */
    private static String getVPNType(String protocolSlug) {

        if (protocolSlug!=null) {
            switch (protocolSlug) {
                case "OVPN":
                    return "OPEN_VPN";
                case "WireGuard":
                    return "WIRE_GUARD";
                case "IKEV":
                    return "STRONG_SWAN";
               default:
                   return "OPEN_VPN";

            }
        }
        return "OPEN_VPN";
    }

    public static void removeConnectedLocationListener(@NonNull ConnectedLocationListener connectedLocationListener) {
        String objectName = connectedLocationListener.getClass().getName();
        if (mConnectedLocationListenerObjectNames.contains(objectName)) {
            mConnectedLocationListenerObjectNames.remove(objectName);
            mConnectedLocationListener.remove(connectedLocationListener);
        }
    }

    public static void removeVPNStateListener(@NonNull VPNStateListener vpnStateListener) {
        synchronized (mVpnStateListeners) {
            String objectName = vpnStateListener.getClass().getName();
            if (mVpnStateListenerObjectNames.contains(objectName)) {
                mVpnStateListenerObjectNames.remove(objectName);
                // The name is dropped even if this exact instance was never registered, so
                // removing any instance of a class unblocks re-registration for that class while
                // the original instance stays subscribed.
                mVpnStateListeners.remove(vpnStateListener);
            }
        }
    }

    /**
     * Each clear is attempted independently so a failure in one does not prevent the other. Only
     * the listener list is cleared; the recorded class names remain, so later addVPNStateListener
     * calls for those classes are ignored.
     */
    public static synchronized void removeAllVPNStateListener() {
        try {
            VpnStatus.removeStateListeners();
        } catch (Exception ignored) {

        }
        try {
            mVpnStateListeners.clear();
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs the per-listener work inside the listener lock; the iperf test, shield start and server
     * queue reset run once after all listeners, and only when an instance exists.
     */
    private static void onConnected() {
        if (sInstance != null) {
            sInstance.resetPauseVPNServiceWhenConnected();
        }
        AutomationLogs.INSTANCE.printConnectedLogs();
        synchronized (mVpnStateListeners) {
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                try {
                    // The state is set to "Connected" only when a state string already exists. The
                    // kill-switch disable and redial counter reset happen once per listener.
                    if (sInstance != null && sInstance.vpnState != null) {
                        sInstance.vpnState = "Connected";
                        if (getInstance() != null) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                    getInstance().disableIks();
                                getInstance().getVPNProperties().autoRedialCount = 0;
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // The connected analytics event is sent once per registered listener, and only
                    // after a connect was requested.
                    if (sInstance != null && sInstance.isConnectingCalled) {
                        eventListener.onAnalyticsEvent("AnalyticsConnectedEvent", null,
                                ConnectionDetails.getConnectionDetails());
                    }
                } catch (Exception ignored) {

                }
                // Notified through both overloads, the details version first.
                ConnectionDetails.getConnectionDetails().setLastStateConnected(true);
                vpnStateListener.onConnected(ConnectionDetails.getConnectionDetails());
                vpnStateListener.onConnected();
                if (ConnectionDetails.getConnectionDetails().getProtocol() != null) {
                    ConnectionDetails.getConnectionDetails().setLastDialedProtocolSlug(ConnectionDetails.getConnectionDetails().getProtocol().getProtocol());
                }
                // Reachability checks and location lookups are scheduled per listener, so with two
                // listeners each check runs twice.
                if (getInstance() != null) {
                    // Internet reachability is re-checked 5 and 15 seconds after connecting
                    final int[] internetCheckingTime = new int[]{5 * 1000, 15 * 1000};
                    // With the delays of 5000 and 15000 ms, attempt numbers recorded on failure
                    // are 1 and 2.
                    for (int k = 0; k < internetCheckingTime.length; k++) {
                        final int count = k;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> Common.internetConnectivityAvailable(getAppInstance().getApplicationContext(),
                                4000, getInstance().mApiUrls,getInstance().getVPNProperties(), isInternetAvailable -> {
                                    if (!isInternetAvailable) {
                                        ConnectionDetails.getConnectionDetails().setLastConnectionWasUTB(true);
                                        ConnectionDetails.getConnectionDetails().setInternetCheckingAttempt(count + 1);
                                        AtomException atomException = new AtomException(5097, Errors.getErrorMessage(5097));
                                        // Unable-to-browse is reported only if the VPN is still
                                        // connected when the check completes, so a check finishing
                                        // after disconnect only updates the details.
                                        if (sInstance != null && sInstance.getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                            eventListener.onAnalyticsEvent("AnalyticsUnableToBrowseEvent",
                                                    atomException,
                                                    ConnectionDetails.getConnectionDetails());
                                            vpnStateListener.onUnableToAccessInternet(atomException, ConnectionDetails.getConnectionDetails());
                                        }
                                    } else {
                                        ConnectionDetails.getConnectionDetails().setLastConnectionWasUTB(false);
                                    }
                                }), internetCheckingTime[k]);
                    }

                    // Location listeners are iterated inside the VPN listener loop, so each one is
                    // called once per VPN state listener.
                    for (ConnectedLocationListener connectedLocationListener : mConnectedLocationListener) {
                        try {
                            AtomManager amIinstance = getInstance();
                            if (amIinstance != null && "CONNECTED".equalsIgnoreCase(amIinstance.getCurrentVpnStatus(amIinstance.mContext))) {
                                amIinstance.getConnectedLocation(new Callback<Location>() {
                                    @Override
                                    public void onSuccess(Location response) {
                                        // The status is re-checked on arrival, since the lookup is
                                        // asynchronous and the VPN may have disconnected
                                        // meanwhile.
                                        if (amIinstance != null && amIinstance.getCurrentVpnStatus(AtomManager.sInstance.getContext()).equalsIgnoreCase("CONNECTED")) {
                                            if (response != null) {
                                                IP2LocationResponse ip2LocationResponse = new IP2LocationResponse();
                                                ip2LocationResponse.setIp(response.getIp());
                                                if (response.getCity() != null)
                                                    ip2LocationResponse.setCity(response.getCity().getName());
                                                if (response.getCountry() != null) {
                                                    ip2LocationResponse.setCountry(response.getCountry().getName());
                                                    ip2LocationResponse.setIso2(response.getCountry().getIsoCode());
                                                    // Latitude and longitude come from the country, not
                                                    // the city, and are stored as strings.
                                                    ip2LocationResponse.setLatitude(response.getCountry().getLatitude() + "");
                                                    ip2LocationResponse.setLongitude(response.getCountry().getLongitude() + "");
                                                }
                                                ConnectionDetails.getConnectionDetails().setLocationAPISuccess(true);
                                                ConnectionDetails.getConnectionDetails().setIp2LocationResponse(ip2LocationResponse);
                                                // Success is signalled with code 0 and an empty
                                                // message rather than a null exception.
                                                connectedLocationListener.onConnectedLocation(response, new AtomException(0, ""));
                                            } else {
                                                // A null response is treated like an error and
                                                // reported as 5110.
                                                connectedLocationListener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                                            }
                                        }

                                    }

                                    @Override
                                    public void onError(AtomException atomException) {
                                        if (getInstance() != null && getInstance().getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                            connectedLocationListener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                                        }
                                    }

                                    @Override
                                    public void onNetworkError(AtomException atomException) {
                                        if (getInstance() != null && getInstance().getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                            connectedLocationListener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

        if (sInstance != null) {
            new IperfTest(sInstance).performIperfTest();
            sInstance.initializeAtomShield();
            // The server queue is reset only for the manual connection with dedicated DNS.
            if (ConnectionDetails.getConnectionDetails().getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                sInstance.resetServerQueue();
            }
        }
    }


    private void trackVpnConnectEvent() {
        eventListener.onAnalyticsEvent("AnalyticsConnectEvent", null,
                ConnectionDetails.getConnectionDetails());
    }

    private void trackVpnResumeEvent(boolean isAutoResume) {
        if (ConnectionDetails.getConnectionDetails() != null) {
            // The pause timer and auto-resume flag are stored on the details before the event so
            // the resume event carries them.
            ConnectionDetails.getConnectionDetails().setPauseVPNTimer(pauseTimer);
            ConnectionDetails.getConnectionDetails().setIsVPNAutoResume(isAutoResume);
            eventListener.onAnalyticsEvent("AnalyticsResumeEvent", null,
                    ConnectionDetails.getConnectionDetails());
        }
    }

}
