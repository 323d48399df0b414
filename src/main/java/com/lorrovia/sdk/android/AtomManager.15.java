package com.lorrovia.sdk.android;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import androidx.annotation.VisibleForTesting;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.common.TrafficUpdate;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.mixpanel.MPBody;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {

    private static AtomManager sInstance;
    
    OfflineInventoryProvider offlineInventoryProvider;

    private VPNCredentials vpnCredentials;
    private boolean isLastConnectionWasUTB;
    public VPNProperties vpnProperties;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> mServerQueue;
    private IOpenVPNServiceInternal mOVpnService;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;
    public Context mContext;
    /** The OpenVPN profile associated with a server. */
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    private boolean isResumingVPN;

    private boolean mIsCancel;

    private String mLastDialedHost;
    private String mLastDialedHostServerType;
    private String mLastDialedHostMethod;
    private Protocol mLastDialedProtocol;
    private boolean isConnectingCalled;
    private boolean isIKEVDisconnectAndStopRetryCalled;

    protected TimeTaken timeTaken;
    @Inject
    TrafficMonitor trafficMonitor;
    @Inject
    AtomRepository atomRepository;

    private int updScannedPort;

    private int resellerId;

    private void getRemoteMPAnalyticsEvents(CollectionCallback<String> callback) {
        // With no repository the callback is never invoked. Network errors are passed on as plain
        // errors.
        if (atomRepository != null) {
            atomRepository.getMPAnalyticsEvents(mApiUrls.getInventory_getResellerMixpanelEvent(),
                    mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(),
                    new Callback<MPBody>() {
                        @Override
                        public void onSuccess(MPBody response) {
                            callback.onSuccess(response.getMpEvent());
                        }

                        @Override
                        public void onError(AtomException exception) {
                            callback.onError(exception);
                        }

                        @Override
                        public void onNetworkError(AtomException failureReason) {
                            callback.onError(failureReason);
                        }
                    });
        }
    }

    /**
     * Cleans up the status of the connected VPN values.
     */
    private void clearConnectedStatus() {
        // Traffic counters are zeroed only when the traffic status exists.
        if (trafficMonitor.getTrafficStatus() != null) {
            trafficMonitor.getTrafficStatus().setValue(new TrafficUpdate(0, 0, 0, 0));
        }
    }

    private void setLastDialedProtocol(Protocol mProtocol) {
        mLastDialedProtocol = mProtocol;
    }

    /**
     * Converts an array of application package names to a HashSet.
     *
     * @param sApplicationPackages An array of application package names.
     * @return A HashSet containing the application package names.
     */
    private HashSet<String> allowedVPNApps(String[] sApplicationPackages) {
        HashSet<String> pkgNameSet = new HashSet<>();
        Collections.addAll(pkgNameSet, sApplicationPackages);
        return pkgNameSet;
    }

    /**
     * Processes the split tunneling applications by updating the allowed VPN apps based on the
     * provided {@code context} and {@code isReverse} flag.
     *
     * @param context   The application context.
     * @param isReverse A flag indicating whether to process the applications in reverse mode.
     */
    private void processSplitTunnelingApplications(Context context, boolean isReverse) {
        String[] whiteListedPackages;
        if (isReverse) {
            ConnectionDetails.getConnectionDetails().setReverseSplitTunnelingEnabled(true);
            ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(false);
            whiteListedPackages = new String[vpnProperties.applicationPackages.length];

            System.arraycopy(vpnProperties.applicationPackages, 0, whiteListedPackages, 0, vpnProperties.applicationPackages.length);
        } else {
            ConnectionDetails.getConnectionDetails().setReverseSplitTunnelingEnabled(false);
            ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(true);
            // In plain split tunneling this app's own package is always appended to the list. In
            // reverse mode the list is copied unchanged.
            whiteListedPackages = new String[vpnProperties.applicationPackages.length + 1];
            System.arraycopy(vpnProperties.applicationPackages, 0, whiteListedPackages, 0, vpnProperties.applicationPackages.length);
            whiteListedPackages[vpnProperties.applicationPackages.length] = context.getPackageName();
        }
        ovpnProfile.mAllowedAppsVpn = allowedVPNApps(whiteListedPackages);
    }

    /**
     * Builds a queue of dedicated servers by initializing the {@code mServerQueue} and adding the provided {@code server}
     * to the queue if it is not null.
     *
     * @param server The server to be added to the queue.
     * @return The resulting server queue.
     */
    private Queue<Server> buildDedicatedServerQueue(Server server) {
        // Each call replaces the shared queue, dropping any servers still pending from an earlier
        // build. A null server leaves the queue empty.
        mServerQueue = new LinkedList<>();
        if (server != null) {
            server.setProtocol(server.getProtocol());
            server.setHost(server.getHost());
            server.setServerType(server.getServerType());
            server.setMultiPort(server.getMultiPort());
            mServerQueue.add(server);
        }
        return mServerQueue;
    }

    /**
     * Retrieves and decrypts the MP key using the provided encoded MP key.
     *
     * @param encMPKey The encoded MP key.
     * @return The decrypted MP key.
     */
    private String getDecryptedMPKey(String encMPKey) {
        try {
            // If decryption throws, the bundled telemetry key is decrypted instead. dcMPKey itself
            // swallows failures and returns "", so this fallback runs only for exceptions raised
            // outside it.
            return dcMPKey(encMPKey, Xyz.getDC());
        } catch (Exception ex) {
            //Not Decrypted
            return dcMPKey(ApiUrls.getInstance(mContext).getTelemetry_key(), Xyz.getDC());
        }
    }

    /**
     * Retrieves the MP key based on the staging status of the offline inventory provider.
     * If the offline inventory provider has local file data and indicates that it is staging,
     * the bundled staging key is returned. Otherwise, the MP key is retrieved
     * from the API URLs instance.
     *
     * @return The MP key.
     */
    private String getMPKey() {
        try {
            if (offlineInventoryProvider != null) {
                // The staging key is chosen only when local inventory data exists and marks itself
                // as staging. Any exception while checking falls back to the telemetry key.
                if (offlineInventoryProvider.getLocalFileData() != null && offlineInventoryProvider.getLocalFileData().getBody() != null && offlineInventoryProvider.getLocalFileData().getBody().isStaging()) {
                    return Xyz.getAS();
                }
            }
        } catch (Exception ignored) {
        }
        return ApiUrls.getInstance(mContext).getTelemetry_key();
    }


    private String dcMPKey(String mpEncKey, String key) {
        String result = "";
        try {
            result = CryptoHelper.decrypt(mpEncKey, key);

        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Resets the server queue by creating a new empty linked list.
     *
     */
    private void resetServerQueue() {
        mServerQueue = new LinkedList<>();
    }

    /**
     * Resets the connection details and state based on the given vpnProperties.
     *
     */
    private void resetConnectionDetails(VPNProperties vpnProperties) {

        Common.saveBoolean(mContext, "notification_disconnect", false);
        Common.saveBoolean(mContext, "disconnect_event_sent", false);

        // The previous session ID is read before the details are replaced, so that a resumed VPN
        // keeps it and a new session can record it as the previous one.
        String previousSessionID = ConnectionDetails.getConnectionDetails().getSessionId();

        ConnectionDetails.setConnectionDetails(new ConnectionDetails());
        ConnectionDetails.getConnectionDetails().setDeviceType("android");
        ConnectionDetails.getConnectionDetails().setResellerId(resellerId);
        ConnectionDetails.getConnectionDetails().setReconnecting(false);
        ConnectionDetails.getConnectionDetails().setDisconnectedManually(false);
        ConnectionDetails.getConnectionDetails().setLastStateConnected(false);
        setIsMultiPortEnabledFromProtocol("0");
        // A resumed connection keeps its session ID. Otherwise a fresh random UUID starts a new
        // session.
        ConnectionDetails.getConnectionDetails().setSessionId(isResumingVPN ? previousSessionID : UUID.randomUUID().toString());
        ConnectionDetails.getConnectionDetails().setPreviousSessionId(previousSessionID);
        ConnectionDetails.getConnectionDetails().setDialedWithOVPNObfuscatedServer(false);

        ConnectionDetails.getConnectionDetails().setDialedWithFreeNetwork(false);
        ConnectionDetails.getConnectionDetails().setDialedWithHybridNetwork(false);
        ConnectionDetails.getConnectionDetails().setOVPNObfuscatedSupported(false);
        ConnectionDetails.getConnectionDetails().setDialedWithQuantumServer(false);
        ConnectionDetails.getConnectionDetails().setTrackerBlockerRequested(false);
        ConnectionDetails.getConnectionDetails().setAdBlockerRequested(false);
        ConnectionDetails.getConnectionDetails().setIpTranslation(0);
        ConnectionDetails.getConnectionDetails().setMultipleDedicatedHostListFromApi(null);
        // The flags are cleared on the singleton instance, not on this object. isResumingVPN is
        // cleared only after the session ID above has been chosen.
        if (sInstance != null) {
            sInstance.isConnectingCalled = false;
            sInstance.isIKEVDisconnectAndStopRetryCalled = false;
            sInstance.isResumingVPN = false;
        }
        mLastDialedHostServerType = "";
        mLastDialedHostMethod = "";
        mLastDialedHost = "";

        // This overrides the earlier setReconnecting(false), so a connection that follows a UTB
        // one is marked as reconnecting.
        ConnectionDetails.getConnectionDetails().setReconnecting(isLastConnectionWasUTB);
        // The internet-check time is kept only when a connectivity check is requested for this
        // connection.
        if (!vpnProperties.doCheckInternetConnectivity) {
            timeTaken.setTimeTakenToCheckInternet(0);
        }
        timeTaken.setTimeTakenToBuildServerQueue(0);
        timeTaken.setTimeTakenToValidateHost(0);
    }

    /**
     * Sets up the VPN profile for connection with the given context, VPN profile name, and server.
     *
     * @param mContext         The application context.
     * @param vpnProfileName   The name of the VPN profile to be set up.
     * @param mServer          The server to be used for the VPN connection.
     */
    private void vpnProfileSetup(Context mContext, String vpnProfileName, Server mServer) {
        // A server that carries its own configuration always gets a freshly parsed profile.
        // Otherwise the stored profile with this name is reused, and ovpnProfile becomes null if
        // none exists.
        if (!TextUtils.isEmpty(mServer.getConfiguration())) {
            // EXPLANATION : For Dedicated Servers: Always create profile with dedicated server configuration.

            // Remove old profile for same connection
            de.blinkt.openvpn.VpnProfile mVpnProfile = ProfileManager.getInstance(mContext).getProfileByName(vpnProfileName);
            if (mVpnProfile != null) {
                ProfileManager.getInstance(mContext).removeProfile(mContext, mVpnProfile);
            }
            configureProfile(mContext, vpnProfileName, mServer);
        }
        else {
            // Now update the properties of ovpnProfile for port and server.
            ovpnProfile = getVpnProfileManger(mContext).getProfileByName(vpnProfileName);
        }
    }

    /**
     * Configures the VPN profile with the given context, VPN profile name, and server.
     *
     * @param context          The application context.
     * @param vpnProfileName   The name of the VPN profile to be configured.
     * @param server           The server to be used for the VPN connection.
     */
    private void configureProfile(Context context, String vpnProfileName, Server server) {
        try {
            ByteArrayInputStream fIn = new ByteArrayInputStream(server.getConfiguration().getBytes());
            ConfigParser cp = new ConfigParser();
            InputStreamReader isr = new InputStreamReader(fIn);
            cp.parseConfig(isr);
            ovpnProfile = cp.convertProfile();
            ovpnProfile.mName = vpnProfileName;
            ProfileManager vpnProfileManger = getVpnProfileManger(context);
            vpnProfileManger.addProfile(ovpnProfile);
            ovpnProfile = saveUserCredentialsInVPNProfile(context, ovpnProfile, vpnCredentials);
            // Port, protocol and host are written to the profile's last connection entry, so the
            // parsed configuration must contain at least one connection.
            Connection lastConnection = ovpnProfile.mConnections[ovpnProfile.mConnections.length - 1];
            // The match is exact and case-sensitive: only "UDP" selects UDP, and any other value,
            // such as "udp", selects TCP.
            boolean isUDP = server.getProtocol().equals("UDP");
            lastConnection.mUseUdp = isUDP;
            ovpnProfile.mUseUdp = isUDP;
            if (server.getMultiPort() == 1 && !TextUtils.isEmpty(server.getPortNumber())) {

                if (!TextUtils.isEmpty(server.getPortNumber())) {
                    applyDefaultPortsForOBF(server);
                    try {
                        // A port that is non-positive or not a number falls back to 53 for UDP and
                        // 80 for TCP.
                        if (Integer.parseInt(server.getPortNumber()) > 0) {
                            lastConnection.mServerPort = server.getPortNumber();
                        } else {
                            lastConnection.mServerPort = lastConnection.mUseUdp ? "53" : "80";
                        }
                    } catch (Exception e) {
                        lastConnection.mServerPort = lastConnection.mUseUdp ? "53" : "80";
                    }
                }

            } else {
                applyDefaultPortsForOBF(server);
                try {
                    // EXPLANATION : Multiport is disabled, so assign the port number only when it is a positive number.
                    if (Integer.parseInt(server.getPortNumber()) > 0) {
                        lastConnection.mServerPort = server.getPortNumber();
                    }
                } catch (Exception e) {
                    lastConnection.mServerPort = lastConnection.mUseUdp ? "53" : "80";
                }
            }


            if (vpnProperties != null) {
                // true if allowedApps are disallowed
                ovpnProfile.mAllowedAppsVpnAreDisallowed = !vpnProperties.isSplitTunnelingEnabled;
                if(vpnProperties.isReverseSplitTunnelingEnabled) {
                    ovpnProfile.mAllowedAppsVpnAreDisallowed = true;
                }
                if (vpnProperties.isSplitTunnelingEnabled || vpnProperties.isReverseSplitTunnelingEnabled) {
                    Common.saveBoolean(context, "atom_split_tunneling_enabled", true);
                    processSplitTunnelingApplications(context, vpnProperties.isReverseSplitTunnelingEnabled);
                } else {
                    // With neither mode set, no app is listed, so the profile lists no apps.
                    ovpnProfile.mAllowedAppsVpn.clear();
                }
            }
            if (!TextUtils.isEmpty(server.getHost())) {
                lastConnection.mServerName = server.getHost();
                ovpnProfile.mServerName = server.getHost();
                ConnectionDetails.getConnectionDetails().setDialedServer(ovpnProfile.mServerName);
            }
            if (!TextUtils.isEmpty(server.getPortNumber())) {
                ovpnProfile.mServerPort = lastConnection.mServerPort;
                // The dialed port is recorded only when the server supplied a port string. It must
                // parse as an integer, or the catch below aborts before the profile is saved.
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(ovpnProfile.mServerPort));
            }
            applyByPassLocalLANOnOVPN();
            vpnProfileManger.saveProfile(context, ovpnProfile);
            vpnProfileManger.saveProfileList(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private de.blinkt.openvpn.VpnProfile saveUserCredentialsInVPNProfile(Context context, de.blinkt.openvpn.VpnProfile vpnProfile, VPNCredentials vpnCredentials) {
        if (vpnCredentials != null && vpnProfile != null) {
            vpnProfile.mUsername = vpnCredentials.getUsername();
            vpnProfile.mPassword = vpnCredentials.getPassword();
            ProfileManager.getInstance(context).saveProfile(context, vpnProfile);
        }
        return vpnProfile;
    }

    /**
     * Attempts to redial the VPN connection if certain conditions are met.
     *
     * @param context            The application context.
     * @param atomException      The AtomException that occurred during the connection attempt.
     * @param connectionDetails  The connection details for the VPN connection.
     */
    private void tryRedialing(Context context, AtomException atomException, ConnectionDetails connectionDetails) {
        Server server = null;
        boolean isRedialingSuccessful = false;
        // Only a non-null exception whose code is not 5039 can lead to a redial; a null exception
        // or code 5039 goes straight to disconnectAndStopRetry with no further attempt.
        if (atomException != null && atomException.getCode() != 5039) {
            if (mServerQueue != null && !mServerQueue.isEmpty()) {
                // Stopping the OpenVPN service and reporting onRedialing are skipped when the last
                // connection was UTB. The next queued server is still polled in that case.
                if (!connectionDetails.isLastConnectionWasUTB()) {
                    // Both sides of this test compare against "UDP", so only a UDP protocol stops
                    // the running OpenVPN service before the next server is dialed.
                    if (connectionDetails.getProtocol() != null && (connectionDetails.getProtocol().getProtocol().equalsIgnoreCase("UDP")
                            || connectionDetails.getProtocol().getProtocol().equalsIgnoreCase("UDP"))) {
                        try {
                            if (mOVpnService != null) {
                                mOVpnService.stopVPN(false);
                                final Intent intent = new Intent();
                                intent.setAction("stopService");
                                intent.setClass(mContext, OpenVPNService.class);
                                mContext.startService(intent);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    onRedialing(atomException, connectionDetails);
                }
                // Each redial consumes one server from the queue. When the queue is non-empty the
                // attempt counts as handled even if the polled server is null, so
                // disconnectAndStopRetry runs only when the queue was null or empty on entry.
                if ((server = mServerQueue.poll()) != null) {
                    // The attempt counter stops rising at 6. For example, at 5 it becomes 6, and
                    // at 6 it stays 6, so later checks never see a value above 6.
                    if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() < 6) {
                        ConnectionDetails.getConnectionDetails().setConnectionAttempts(ConnectionDetails.getConnectionDetails().getConnectionAttempts() + 1);
                    }
                    final Server finalServer = server;
                    setConnectionDetails(finalServer, vpnProperties);
                    ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(!TextUtils.isEmpty(finalServer.getSpeedTestMethod()) && finalServer.getSpeedTestMethod().equalsIgnoreCase("LFO"));
                    // WireGuard takes the server host as its IP as given and returns early, with
                    // no IPv4 check or DNS lookup. Its port string must parse as an integer, or
                    // parseInt throws here.
                    if ("WireGuard".equalsIgnoreCase(finalServer.getProtocol())) {
                        ConnectionDetails.getConnectionDetails().setServerIP(finalServer.getHost());
                        ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(finalServer.getPortNumber()));
                        setServerOnVpnProfile(mContext, finalServer);
                        return;
                    }
                    String serverHost = finalServer.getHost();

                    if ("IKEV".equalsIgnoreCase(finalServer.getProtocol())) {
                        // For IKEV the protocol-specific IP is preferred over the host when one is
                        // present. If that value is not a valid IPv4 address, it still falls
                        // through to the general IPv4 check and DNS lookup below.
                        serverHost = TextUtils.isEmpty(finalServer.getProtocolIP()) ? finalServer.getHost() : finalServer.getProtocolIP();
                        if (Common.validateIPv4Address(serverHost)) {
                            ConnectionDetails.getConnectionDetails().setServerIP(serverHost);
                            setServerOnVpnProfile(context, finalServer);
                            return;
                        }
                    }
                    if (Common.validateIPv4Address(serverHost)) {
                        ConnectionDetails.getConnectionDetails().setServerIP(serverHost);
                        setServerOnVpnProfile(context, finalServer);
                    }
                    else {
                        // The lookup resolves the server address stored in ConnectionDetails, not
                        // finalServer's host. It relies on setConnectionDetails having just stored
                        // that address, and on offlineInventoryProvider and its remote config
                        // being non-null.
                        boolean isIpv4Supported = Common.isIPv4SupportedDNS(ConnectionDetails.getConnectionDetails().getServerAddress(), offlineInventoryProvider.getRemoteConfig().getIpv4SupportedDNS());
                        AsyncTask asyncTask = new GetIPTaskAsyncTask(ConnectionDetails.getConnectionDetails().getServerAddress(),
                                isIpv4Supported, serverIP -> {
                            // An empty lookup result keeps any server IP already stored. The
                            // profile is set up either way.
                            if (!TextUtils.isEmpty(serverIP)) {
                                ConnectionDetails.getConnectionDetails().setServerIP(serverIP);
                            }
                            setServerOnVpnProfile(context, finalServer);
                        });
                        // After a cancel the lookup is never started, so setServerOnVpnProfile is
                        // not reached for this server.
                        if (!mIsCancel) {
                            asyncTask.execute();
                        }
                    }
                }
                isRedialingSuccessful = true;
            }
        }
        if (!isRedialingSuccessful) {
            disconnectAndStopRetry(mContext, atomException, connectionDetails);
        }
    }

    /**
     * Sets the server configuration on the VPN profile for the given context and server.
     *
     * @param context The application context.
     * @param server  The server for which to set the VPN profile.
     */
    private void setServerOnVpnProfile(Context context, Server server) {
        // Multiport handling applies only to servers flagged 1 that use an OpenVPN protocol. Every
        // other server dials the single port it carries.
        if (server.getMultiPort() == 1 && isOVPNProtocol(server)) {
            ConnectionDetails.getConnectionDetails().setDialedWithMultiport(true);
            // The connect event is tracked only on the first attempt, so redials do not report it
            // again.
            if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() == 1) {
                trackVpnConnectEvent();
            }
            // A manual port above zero takes priority over a scanned UDP port.
            if (vpnProperties.manualPortNumber > 0) {
                setupPropertiesToVpnProfileWithMultiPort(context, server, ovpnProfile, vpnProperties.isAutomaticPortEnabled, vpnProperties.manualPortNumber);
            } else if (updScannedPort > 0 && server.getProtocol().equalsIgnoreCase("UDP")) {
                if (TextUtils.isEmpty(server.getPortNumber())) {
                    server.setPortNumber(String.valueOf(updScannedPort));
                }
                if (!TextUtils.isEmpty(server.getPortNumber())) {
                    ConnectionDetails.getConnectionDetails().setDialedPort(updScannedPort);
                }
                setupPropertiesToVpnProfile(context, server);
            } else {
                setupPropertiesToVpnProfileWithMultiPort(context, server, ovpnProfile, vpnProperties.isAutomaticPortEnabled, vpnProperties.manualPortNumber);
            }
        } else {
            ConnectionDetails.getConnectionDetails().setDialedWithMultiport(false);
            if (!TextUtils.isEmpty(server.getPortNumber())) {
                // The port string must parse as an integer, otherwise NumberFormatException is
                // thrown.
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(server.getPortNumber()));
            }

            // EXPLANATION : IKEV always dials its default port, so the port returned for the server is reset.
            if (server.getProtocol() != null && server.getProtocol().equals("IKEV")) {
                ConnectionDetails.getConnectionDetails().setDialedPort(0);
            }
            if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() == 1) {
                trackVpnConnectEvent();
            }
            setupPropertiesToVpnProfile(context, server);
        }
    }
}
