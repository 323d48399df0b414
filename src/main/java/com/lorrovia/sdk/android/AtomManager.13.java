package com.lorrovia.sdk.android;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.multiport.portmanager.PortManager;
import com.lorrovia.sdk.android.multiport.portmanager.PortSearchInterface;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {


    OfflineInventoryProvider offlineInventoryProvider;

    public String vpnState;


    private IOpenVPNServiceInternal mOVpnService;
    private VpnStateService mIkevStateService;


    private static AtomConfiguration mAtomConfiguration;

    private boolean mIsCancel;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> mServerQueue;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Protocol> mProtocolList;

    //properties for multiport implementation
    List<InventoryProtocol> mProtocolInventoryList;

    private boolean isPausingVPN;

    protected TimeTaken timeTaken;

    private String vpnType;

    public Context mContext;
    public VPNProperties vpnProperties;


    //-----------------------------Multiport implementation-------------------
    boolean isPortScanFailed;

    private CountDownTimer iKEVConnectionTimer;

    private void startIKEVConnectionTimer() {
        // Only one timer runs at a time; a second call while a timer exists neither restarts nor
        // extends it.
        if (iKEVConnectionTimer == null) {
            // Default timeout is 15000 ms; a remote config replaces it with its seconds value
            // times 1000, e.g. 20 becomes 20000 ms.
            int timeoutForIKEV = 15000;
            if (offlineInventoryProvider != null && offlineInventoryProvider.getRemoteConfig() != null) {
                timeoutForIKEV = offlineInventoryProvider.getRemoteConfig().getTimeoutForIKEVInSeconds() * 1000;
            }
            iKEVConnectionTimer = new CountDownTimer(timeoutForIKEV, 1000) {
                @Override
                public void onTick(long l) {
                    // Each one-second tick checks whether IKEv2 has connected and cancels the
                    // timer early so onFinish never redials.
                    if (mIkevStateService != null) {
                        if (mIkevStateService.getState() == VpnStateService.State.CONNECTED) {
                            stopIKEVConnectionTimer();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // When time runs out without a connection, the timer is cleared before
                    // redialing so a later dial can start a fresh one.
                    if (mIkevStateService != null) {
                        if (mIkevStateService.getState() != VpnStateService.State.CONNECTED) {
                            stopIKEVConnectionTimer();
                            tryRedialing(mContext, new AtomException(5132, Errors.getErrorMessage(5132)), ConnectionDetails.getConnectionDetails());
                        }
                    }
                }
            };
            iKEVConnectionTimer.start();
        }
    }

    private void stopIKEVConnectionTimer() {
        if (iKEVConnectionTimer != null) {
            iKEVConnectionTimer.cancel();
            iKEVConnectionTimer = null;
        }
    }

    private void applyDefaultPortsForOBF(Server server) {
        try {
            if (server.getOvpnObf() == 1 && server.getProtocol().equalsIgnoreCase("UDP")) {
                if (server.getPortNumber().equalsIgnoreCase("0") || server.getPortNumber().equalsIgnoreCase("53") || server.getPortNumber().equalsIgnoreCase("1194")) {
                    if (offlineInventoryProvider.getRemoteConfig().getDefaultPortForObfuscatedUDP() > 0)
                        server.setPortNumber(String.valueOf(offlineInventoryProvider.getRemoteConfig().getDefaultPortForObfuscatedUDP()));
                }
            } else if (server.getOvpnObf() == 1 && server.getProtocol().equalsIgnoreCase("TCP")) {
                if (server.getPortNumber().equalsIgnoreCase("0") || server.getPortNumber().equalsIgnoreCase("80")) {
                    if (offlineInventoryProvider.getRemoteConfig().getDefaultPortForObfuscatedTCP() > 0)
                        server.setPortNumber(String.valueOf(offlineInventoryProvider.getRemoteConfig().getDefaultPortForObfuscatedTCP()));
                }
            }
        } catch (Exception e) {
        }
    }

    private void reconnectIkevVPN(Context context) {
        try {
            // A cancelled dial must not start a new IKEv2 launch; session duration and length
            // restart at zero for the reconnect.
            if (!mIsCancel) {
                ConnectionDetails.getConnectionDetails().setReconnecting(true);
                ConnectionDetails.getConnectionDetails().setSessionDuration(0);
                ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
                Intent launchVPN = new Intent(context, LaunchIkevVpn.class);
                // NEW_TASK is needed because the context may not be an activity.
                launchVPN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchVPN);
            }
        } catch (Exception e) {
        }
    }

    public static void longInfo(String label, String str) {
        // Recurses on the text after the first 4000 characters until under the limit; a null
        // string throws.
        if (str.length() > 4000) {
            str.substring(0, 4000);
            longInfo(label, str.substring(4000));
        }
    }

    /**
     * Returns the inventory's port when positive, else 80 for TCP, 53 for UDP, and 0 for other
     * protocols or a null input.
     */
    private int getDefaultPorNumber(InventoryProtocol inventoryProtocol) {
        if (inventoryProtocol != null) {
            if (inventoryProtocol.getDefaultPortNumber() > 0)
                return inventoryProtocol.getDefaultPortNumber();
            else {
                if (inventoryProtocol.getProtocol().equals("TCP"))
                    return 80;
                else if (inventoryProtocol.getProtocol().equals("UDP"))
                    return 53;
            }
        }
        return 0;
    }

    private void setupPropertiesToVpnProfileWithMultiPort(Context context, Server server, de.blinkt.openvpn.VpnProfile mSelectedProfile, boolean isAutomaticPortEnabled, int customPortNumber) {
        if (server != null) {
            setConnectionDetails(server, this.vpnProperties);
            if (mProtocolInventoryList != null) {
                InventoryProtocol portScanProtocolTemp = Linq.stream(mProtocolInventoryList).where(c -> c.getProtocol().equals(server.getProtocol())).firstOrNull();
                if (portScanProtocolTemp != null) {
                    // A nonzero custom port is used only when automatic port selection is off;
                    // otherwise a port scan picks the port.
                    if ((customPortNumber != 0) && !isAutomaticPortEnabled) {
                        try {
                            ConnectionDetails.getConnectionDetails().setDialedPort(customPortNumber);
                            server.setPortNumber(String.valueOf(customPortNumber));
                        } catch (Exception e) {
                            try {
                                ConnectionDetails.getConnectionDetails().setDialedPort(getDefaultPorNumber(portScanProtocolTemp));
                                server.setPortNumber(String.valueOf(getDefaultPorNumber(portScanProtocolTemp)));
                            } catch (Exception exception) {
                                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(0, "Exception while port scanning!")), connectionDetails, "Disconnected");
                                return;
                            }
                        }
                        try {
                            setupPropertiesToVpnProfile(context, server);
                        } catch (Exception e) {
                            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                            onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(0, "Exception while port scanning!")), connectionDetails, "Disconnected");
                        }
                    } else {
                        try {
                            // A cancelled dial starts no scan; the success and fail callbacks
                            // recheck cancellation since it can change during the scan.
                            if (!mIsCancel) {
                                isPortScanFailed = false;
                                final String portScanStartTime = Common.getCurrentTime(Calendar.getInstance());
                                new PortManager(context, server.getAcknowledgementServer(), server.getHost(), portScanProtocolTemp, mSelectedProfile, new PortSearchInterface() {
                                    @Override
                                    public void onScanSuccess(int portNumber) {
                                        timeTaken.setTimeTakenToMultiPortScan(Common.getTimesDifferenceInDouble(portScanStartTime, Common.getCurrentTime(Calendar.getInstance())));
                                        // The scanner's result is read from the last connection
                                        // entry of the profile, not from the callback's
                                        // portNumber; an empty port there keeps the server's
                                        // current port.
                                        Connection connection = mSelectedProfile.mConnections[mSelectedProfile.mConnections.length - 1];
                                        if (!TextUtils.isEmpty(connection.mServerPort)) {
                                            server.setPortNumber(connection.mServerPort);
                                        }
                                        if (!mIsCancel)
                                            setupPropertiesToVpnProfile(context, server);
                                    }

                                    @Override
                                    public void onScanFail() {
                                        // Guards against a second failure callback from the same
                                        // scan dialing twice; the flag is reset only when a new
                                        // scan starts.
                                        if (!isPortScanFailed) {
                                            isPortScanFailed = true;
                                            timeTaken.setTimeTakenToMultiPortScan(Common.getTimesDifferenceInDouble(portScanStartTime, Common.getCurrentTime(Calendar.getInstance())));
                                            if (!mIsCancel) {
                                                if (portScanProtocolTemp != null) {
                                                    server.setPortNumber(String.valueOf(getDefaultPorNumber(portScanProtocolTemp)));
                                                    setupPropertiesToVpnProfile(context, server);
                                                }
                                            }
                                        }
                                    }
                                }
                                );
                            }
                        } catch (Exception e) {
                            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                            onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(0, "Exception while port scanning!")), connectionDetails, "Disconnected");
                        }
                    }
                } else {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(5036, Errors.getErrorMessage(5036))), connectionDetails, "Disconnected");
                }
            }
        }
    }
    //-----------------------x---multiport implementation-------------------------------------------


    private ConnectionDetails setConnectionDetails(Server server, VPNProperties vpnProperties) {
        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        ConnectionDetails.getConnectionDetails().setLastStateConnected(false);
        // Every new dial restarts the auto-redial count at zero.
        vpnProperties.autoRedialCount = 0;
        // With a protocol list, only a matching entry updates the protocol and VPN type; without a
        // match both keep their previous values.
        if (mProtocolList != null && server != null) {
            Protocol protocolsTemp = Linq.stream(mProtocolList).where(c -> c.getProtocol().equals(server.getProtocol())).firstOrNull();
            if (protocolsTemp != null) {
                ConnectionDetails.getConnectionDetails().setProtocol(protocolsTemp);
                setLastDialedProtocol(protocolsTemp);
                vpnType = getVPNType(protocolsTemp.getProtocol());
            }
        } else {
            Protocol protocol = new Protocol();
            if (server != null) {
                if (server.getProtocol() != null) {
                    protocol.setProtocol(server.getProtocol());
                    protocol.setName(Common.getProtocolName(server.getProtocol()));
                }
            }
            ConnectionDetails.getConnectionDetails().setProtocol(protocol);
            vpnType = getVPNType(protocol.getProtocol());
            setLastDialedProtocol(protocol);
        }

        if (server != null) {
            ConnectionDetails.getConnectionDetails().setServerAddress(server.getHost());
            ConnectionDetails.getConnectionDetails().setServerType(server.getServerType());
            ConnectionDetails.getConnectionDetails().setFastestServerFindingMethod(server.getSpeedTestMethod());
            ConnectionDetails.getConnectionDetails().setNasIdentifier(server.getNasIdentifier());
            ConnectionDetails.getConnectionDetails().setFiltered(server.isFilterSuccess());
            ConnectionDetails.getConnectionDetails().setIperfClientIp(server.getIperfClientIp());
            ConnectionDetails.getConnectionDetails().setIperfClientStatus(server.getIperfClientStatus() == 1);
            ConnectionDetails.getConnectionDetails().setIperfPortRange(server.getIperfPortRange());
            ConnectionDetails.getConnectionDetails().setDialedWithQuantumServer(server.getQrServer() == 1);
            ConnectionDetails.getConnectionDetails().setDialedWithNonNatted(server.getIpTranslation() == 0);
            ConnectionDetails.getConnectionDetails().setServerGroup(server.getServerGroup());
            ConnectionDetails.getConnectionDetails().setDialedWithOVPNObfuscatedServer(server.getOvpnObf() == 1);
            // Requires the static configuration to be set, otherwise this throws.
            ConnectionDetails.getConnectionDetails().setDialedWithFreeNetwork(server.isFreemium(mAtomConfiguration.getSDKUserType(), server.isHybrid()));
            ConnectionDetails.getConnectionDetails().setDialedWithHybridNetwork(server.isHybrid() == 1);
            ConnectionDetails.getConnectionDetails().setExperimentedServer(server.isExperimentServer() == 1);
            if (vpnProperties.getServerFilters() != null && !vpnProperties.getServerFilters().isEmpty()){
                ConnectionDetails.getConnectionDetails().setProvidedFilters(vpnProperties.getServerFilters());
                ConnectionDetails.getConnectionDetails().setFilterEnabled(true);
            } else {
                ConnectionDetails.getConnectionDetails().setFilterEnabled(false);
            }
            // Optimization counts as used only for speed test method "DC", case ignored.
            ConnectionDetails.getConnectionDetails().setDialedWithOptimization(server.getSpeedTestMethod() != null && server.getSpeedTestMethod().equalsIgnoreCase("DC"));
            if (!TextUtils.isEmpty(server.getConfigurationVersion())) {
                ConnectionDetails.getConnectionDetails().setOVPNConfigVersion(server.getConfigurationVersion());
            }
        }
        ConnectionDetails.getConnectionDetails().setManualPort(this.getVPNProperties().manualPortNumber);
        ConnectionDetails.getConnectionDetails().setAutomaticPortEnabled(vpnProperties.isAutomaticPortEnabled);
        ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(vpnProperties.isSplitTunnelingEnabled);
        ConnectionDetails.getConnectionDetails().setReverseSplitTunnelingEnabled(vpnProperties.isReverseSplitTunnelingEnabled);
        ConnectionDetails.getConnectionDetails().setMultiportEnabled(vpnProperties.isMultiPortEnabled);
        ConnectionDetails.getConnectionDetails().setConnectionType(vpnProperties.connectionType);
        ConnectionDetails.getConnectionDetails().setUseFailoverEnabled(vpnProperties.isUseFailoverEnabled);
        ConnectionDetails.getConnectionDetails().setRecommendedProtocolEnabled(vpnProperties.isRecommendedProtocolEnabled);
        ConnectionDetails.getConnectionDetails().setDialWithLastDialedProtocolEnabled(vpnProperties.useLastSuccessfulDialedProtocol);
        ConnectionDetails.getConnectionDetails().setAutoRedialEnabled(vpnProperties.autoRedialOnConnectionDrop);
        ConnectionDetails.getConnectionDetails().setConnectionOverConnection(vpnProperties.isConnectionOverConnection);
        return connectionDetails;
    }

    private void setConnectionDetailsFromProfile(de.blinkt.openvpn.VpnProfile openVpnProfile) {
        if (openVpnProfile != null) {
            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
            if (!TextUtils.isEmpty(openVpnProfile.mUsername)) {
                connectionDetails.setUsername(openVpnProfile.mUsername);
            }
            if (!TextUtils.isEmpty(openVpnProfile.mServerName)) {
                connectionDetails.setDialedServer(openVpnProfile.mServerName);
            }

            if (!TextUtils.isEmpty(openVpnProfile.mServerPort)) {
                // A non-numeric port throws NumberFormatException to the caller.
                connectionDetails.setDialedPort(Integer.parseInt(openVpnProfile.mServerPort));
            }
        }
    }

    /**
     * Consumes the queue: servers polled before the first Linux one are dropped, and an empty
     * result leaves the queue empty.
     */
    private Server getLinuxServer() {
        if (mServerQueue != null && !mServerQueue.isEmpty()) {
            while (!mServerQueue.isEmpty()) {
                Server tempServerObject = mServerQueue.poll();
                if (tempServerObject != null && !TextUtils.isEmpty(tempServerObject.getServerType()) && tempServerObject.getServerType().equalsIgnoreCase("linux")) {
                    return tempServerObject;
                }
            }
        }
        return null;
    }

    private void disconnectVPN(Context context) {
        try {
            // Nothing has been dialed yet, so there is no protocol to tear down and no state
            // change is reported.
            if (vpnType == null)
                return;
            // A pause reports "Pausing" and skips the disconnecting callback; a real disconnect
            // reports both.
            if (isPausingVPN) {
                onStateChange("Pausing");
            } else {
                onStateChange("Disconnecting");
                onDisconnecting();
            }

            //Steps for disconnecting Strong Swan(IKEv2), OpenVPN(Pro UDP, Pro TCP etc) and WireGuard
            switch (vpnType) {
                case "OPEN_VPN":
                    IOpenVPNServiceInternal service = mOVpnService;
                    if (service != null) {
                        //Steps for disconnecting OpenVPN protocol
                        if (!service.stopVPN(false)) {
                            // If the first stop request reports false, it is retried after 200 ms
                            // and then after another 100 ms, returning early once the state is
                            // already "Disconnected".
                            new Handler().postDelayed(() -> {
                                if (vpnState.equals("Disconnected"))
                                    return;
                                try {
                                    if (!mOVpnService.stopVPN(false)) {
                                        new Handler().postDelayed(() -> {
                                            if (vpnState.equals("Disconnected"))
                                                return;

                                            boolean isDisconnected = false;
                                            int attemptsCount = 0;
                                            // Makes at most 3 more stop attempts, ending early on
                                            // success or once the state is "Disconnected"; an
                                            // exception abandons the loop without marking the
                                            // state.
                                            while (attemptsCount < 3) {
                                                try {
                                                    if (vpnState.equals("Disconnected"))
                                                        break;
                                                    if (!isDisconnected) {
                                                        isDisconnected = mOVpnService.stopVPN(false);
                                                        attemptsCount = attemptsCount + 1;
                                                    } else {
                                                        break;
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                            }
                                            // Set even when all three attempts returned false, so
                                            // the state can read "Disconnected" while the service
                                            // never confirmed the stop.
                                            vpnState = "Disconnected";

                                        }, 100);
                                    } else
                                        vpnState = "Disconnected";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, 200);
                        } else
                            vpnState = "Disconnected";
                    } else {
                        Intent disconnectVPN = new Intent(context, DisconnectVPN.class);
                        disconnectVPN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(disconnectVPN);
                    }
                    break;
                case "STRONG_SWAN": //Steps for disconnecting IKEV2 protocol
                    VpnStateService ikevService = mIkevStateService;
                    if (ikevService != null) {
                        ikevService.disconnect();
                    }
                    break;
                case "WIRE_GUARD":
                    disconnectWireGuard(false);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            e.getLocalizedMessage();
            e.getMessage();
        }
    }

    private void checkIKEVStateServiceListener() {
        if (mIkevStateService != null) {
            // Avoids registering this manager twice on the IKEv2 state service.
            if (!mIkevStateService.isListenerAddedForAtomManager())
                mIkevStateService.registerListener(this);
        }
    }

    private void clearNotificationIfExist(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            try {
                notificationManager.cancel(null, AtomManager.getInstance().getAtomConfiguration().getAtomNotification().getNotificationId());
            } catch (Exception ignored) {
            }
        }
    }
}
