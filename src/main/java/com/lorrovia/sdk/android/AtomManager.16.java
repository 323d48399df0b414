package com.lorrovia.sdk.android;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.DedicatedVPS;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.AutomationLogs;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.multiplededicateddns.MultipleDedicatedDNS;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import de.blinkt.openvpn.core.StatusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

/**
 * AtomManager provides initialization, getting protocols, getting protocol
 * configurations, connection
 * and disconnection to vpn server.
 * Its a singleton class.
 */
public class AtomManager extends Manager implements VpnStateService.VpnStateListener,
        InternetConnectivityListener, WireguardStateChangeListener {

       private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<>());

    @Inject
    AtomRepository atomRepository;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> mServerQueue;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Protocol> mProtocolList;
    List<InventoryProtocol> mProtocolInventoryList;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    OfflineInventoryProvider offlineInventoryProvider;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;
    public Context mContext;

    private VPNCredentials vpnCredentials;
    public VPNProperties vpnProperties;

    //this is new UUID
    private String uUID;

    private boolean isIKEVDisconnectAndStopRetryCalled;

    //Speed test Result
    protected TimeTaken timeTaken;

    // generated credentials, keyed by UUID
    private final HashMap<String, VPNCredentials> credentialsHashMap;

    private boolean isUserGenerationNeeded;

    /**
     * Call dial error callback with custom messages according to error code, disconnect vpn
     */
    private void disconnectAndStopRetry(Context context, AtomException exception,
                                        ConnectionDetails connectionDetails) {
        if (exception != null) {
            if (connectionDetails.getProtocol() != null && connectionDetails.getProtocol().getProtocol()
                    .equalsIgnoreCase("IKEV")) {
                Common.printTestLog("disconnectAndStopRetry IKEV");
                // The flag lets only the first IKEV dial error, raised while the state is still
                // CONNECTING, disconnect and report. Errors after that for the same IKEV attempt
                // do nothing here.
                if (!isIKEVDisconnectAndStopRetryCalled &&
                        getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
                    isIKEVDisconnectAndStopRetryCalled = true;
                    disconnectIKEV();
                    // The report is posted to the main looper after a delay, so the IKEV teardown
                    // can move the state on before the status is logged and listeners are told.
                    // With no registered listener only onDisconnected(false) runs, and no dial
                    // error is raised.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        Common.printTestLog("current VPN Status when on DialError: " + getCurrentVpnStatus(context));
                        if (mVpnStateListeners.isEmpty()) {
                            onDisconnected(false);
                        } else {
                            onDialError(exception, connectionDetails, "Disconnected");
                        }
                    }, 250);
                }
            } else {
                // Errors from protocols other than IKEV skip the CONNECTING check and the one-shot
                // flag, so each error clears the notification and schedules its own report after
                // 100 ms.
                clearNotificationIfExist(mContext);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    Common.printTestLog("current VPN Status when on DialError: " + getCurrentVpnStatus(context));
                    if (mVpnStateListeners.isEmpty()) {
                        onDisconnected(false);
                    } else {
                        onDialError(exception, connectionDetails, "Disconnected");
                    }
                }, 100);
            }
        } else {
            // A null exception means a plain disconnect with no error callback.
            disconnectVPN(context);
        }
        // This runs on every path, before the posted callbacks fire, so the OpenVPN status
        // listener is already switched off when the delayed report arrives.
        StatusListener.shouldCallDisconnect = false;
    }

    private boolean runningOnAndroidTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null &&
                (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION));
    }

    private String getDeviceType(Context context) {
        if (runningOnAndroidTV(context)) {
            return "androidtv";
        } else {
            return "android";
        }
    }

    private String parsedIpFromLogIKev() {
        try {
            String fileLog = Common.getStringFromFile(((Context) AtomManager.getAppInstance()).getFilesDir().getAbsolutePath() + File.separator + "charon.log");
            if(TextUtils.isEmpty(fileLog)){
                return "";
            }
            // Splits the native strongSwan log on the virtual-IP marker, so the address the tunnel
            // was given sits in the text after the first marker. If that text has no dotted IPv4
            // address, the device's own IPv4 address is returned instead.
            String IpParts[] = fileLog.split("installing new virtual IP");
            if (IpParts.length > 0) {
                String pattern = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
                Pattern r = Pattern.compile(pattern);
                // With no marker in the log the split yields one element and this index throws;
                // the catch below then returns "", the same result as an empty or unreadable log.
                Matcher m = r.matcher(IpParts[1]);
                if (m.find()) {
                    return m.group();
                } else {
                    return Common.getIPAddress(true);
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private void tryDialingUsingDefaultCredentials(VPNCredentials defaultVpnCredentials,
                                                   VPNProperties vpnProperties) {
        if (defaultVpnCredentials != null) {
            // Marks that credentials must later be generated from the UUID, because this dial uses
            // the fallback defaults. Null defaults leave all state unchanged and do not dial.
            isUserGenerationNeeded = true;
            vpnCredentials = defaultVpnCredentials;
            connectVPN(mContext, vpnProperties);
        }
    }

    /**
     * generate user from UUID
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Deprecated(since = "6.0.0", forRemoval = true)
    private void generateUserFromUUID() {
        // Runs only after a dial with default credentials. The flag is cleared only on success, so
        // a failed request is tried again on the next call.
        if (isUserGenerationNeeded) {
            String requestTime = Common.getCurrentTime(Calendar.getInstance());
            atomRepository.generateUser(mApiUrls.getVam_generate(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), uUID, new Callback<VpnUserModel>() {
                @Override
                public void onSuccess(VpnUserModel object) {
                    String responseTime = Common.getCurrentTime(Calendar.getInstance());
                    ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(Common.getTimesDifferenceInDouble(requestTime, responseTime));
                    // Generated credentials are cached under the current UUID; a later generation
                    // for the same UUID replaces the entry.
                    credentialsHashMap.put(uUID, new VPNCredentials(object.getVpnUsername(), object.getVpnPassword()));
                    AtomManager.this.isUserGenerationNeeded = false;
                }

                @Override
                public void onError(AtomException exception) {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(exception, connectionDetails, false);
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(exception, connectionDetails, false);
                }
            });
        }
    }

    /**
     * Get the protocols from vpn server
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private void populateProtocols() {
        getProtocols(new CollectionCallback<Protocol>() {
            @Override
            public void onSuccess(List<Protocol> list) {
                // Failures are ignored, so mProtocolList keeps its earlier value, which may be
                // null. Code that reads it must allow for that.
                mProtocolList = list;
            }

            @Override
            public void onError(AtomException exception) {
            }

            @Override
            public void onNetworkError(AtomException exception) {
            }
        });
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private void populateConfigurations() {
        getAllConfigurations(new CollectionCallback<InventoryOvpnConfiguration>() {
            @Override
            public void onSuccess(List<InventoryOvpnConfiguration> configurationList) {
                mOvpnConfigurationList = configurationList;
            }

            @Override
            public void onError(AtomException exception) {
            }

            @Override
            public void onNetworkError(AtomException exception) {
            }
        });
    }

    /**
     * Dial the vpn using array of servers, it uses automated dialing, vpn profile creation and automated connection.
     *
     * @param serverQueue fastest server will be on this order.
     */

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private void dialVpnUsingServers(Context context, Queue<Server> serverQueue) {
        if (serverQueue == null || serverQueue.isEmpty()) {
            onDialError(new AtomException(5014,
                    Errors.getErrorMessage(5014),
                    new AtomException(5209,
                            Errors.getErrorMessage(5209))), ConnectionDetails.getConnectionDetails(), "Disconnected");
            return;
        }
        AutomationLogs.INSTANCE.printServerQueue(serverQueue);

        // The clone keeps only non-null servers, and each one is copied, so polling the top three
        // for reporting leaves serverQueue untouched for the dial below.
        Queue<Server> cloneQueue = new LinkedList<>();
        for (final Server mServer : serverQueue) {
            if (mServer != null) {
                cloneQueue.add(new Server(mServer));
            }
        }

        // Only the first three entries of the clone are recorded as the fastest servers, and
        // entries chosen by the "LFO" speed-test method are left out. A shorter queue just leaves
        // the missing slots unset.
        Server fastServer1 = cloneQueue.poll();
        if (fastServer1 != null && !fastServer1.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
            ConnectionDetails.getConnectionDetails().setFastestServer1(Common.objectToStringForServer(fastServer1));
        }
        Server fastServer2 = cloneQueue.poll();
        if (fastServer2 != null && !fastServer2.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
            ConnectionDetails.getConnectionDetails().setFastestServer2(Common.objectToStringForServer(fastServer2));
        }
        Server fastServer3 = cloneQueue.poll();
        if (fastServer3 != null && !fastServer3.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
            ConnectionDetails.getConnectionDetails().setFastestServer3(Common.objectToStringForServer(fastServer3));
        }

        // This removal happens after the fastest-server snapshot, so a non-Linux IKEV server can
        // still show up as a fastest server even though it is never dialled. A server with no
        // server type is kept.
        for (Iterator<Server> it = serverQueue.iterator(); it.hasNext(); ) { // drop IKEV servers that are not Linux
            Server server = it.next();
            if (server != null && server.getProtocol() != null
                    && server.getProtocol().equals("IKEV")
                    && server.getServerType() != null &&
                    !server.getServerType().equalsIgnoreCase("linux")) {
                it.remove();
            }
        }

        // Only the head of the filtered queue is dialled here; the servers after it stay in
        // serverQueue. If filtering emptied the queue, error 5208 is raised, which differs from
        // 5209 for a queue that was empty or null on entry.
        Server serversArray = serverQueue.poll();
        if (serversArray != null) {
            setConnectionDetails(serversArray, vpnProperties);
            // A dial counts as smart dialing only when the caller enabled it and the chosen server
            // came from the "LFO" speed-test method.
            ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(vpnProperties.useSmartDialing
                    && !TextUtils.isEmpty(serversArray.getSpeedTestMethod()) &&
                    serversArray.getSpeedTestMethod().equalsIgnoreCase("LFO"));
            if ("WireGuard".equalsIgnoreCase(serversArray.getProtocol())) {
                ConnectionDetails.getConnectionDetails().setServerIP(serversArray.getHost());
                // parseInt throws NumberFormatException when the WireGuard port is null or not
                // numeric, and nothing here catches it.
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(serversArray.getPortNumber()));
                setServerOnVpnProfile(context, serversArray);
            } else {
                String serverURL = serversArray.getHost();
                if ("IKEV".equalsIgnoreCase(serversArray.getProtocol())) {
                    // For IKEV, a protocol-specific IP wins over the host when one is present. A
                    // valid IPv4 is dialled directly and the method returns, so the host-based
                    // checks below are skipped.
                    serverURL = TextUtils.isEmpty(serversArray.getProtocolIP()) ?
                            serversArray.getHost() : serversArray.getProtocolIP();
                    if (Common.validateIPv4Address(serverURL)) {
                        ConnectionDetails.getConnectionDetails().setServerIP(serverURL);
                        setServerOnVpnProfile(context, serversArray);
                        return;
                    }
                }
                if (Common.validateIPv4Address(serverURL)) {
                    // serverURL equals the host at this point, because an IKEV protocol IP that
                    // was valid IPv4 already returned above. That makes recording the host here
                    // the same as recording the checked address.
                    ConnectionDetails.getConnectionDetails().setServerIP(serversArray.getHost());
                    setServerOnVpnProfile(context, serversArray);
                } else {
                    boolean isIPV4SupportedDNS = Common.isIPv4SupportedDNS(serverURL,
                            offlineInventoryProvider.getRemoteConfig().getIpv4SupportedDNS());
                    // The host name is resolved off the main thread. If resolution yields nothing,
                    // the profile is still set up, and the server IP keeps whatever value it had
                    // before.
                    new GetIPTaskAsyncTask(serverURL, isIPV4SupportedDNS, ipString -> {
                        if (!TextUtils.isEmpty(ipString)) {
                            ConnectionDetails.getConnectionDetails().setServerIP(ipString);
                        }
                        setServerOnVpnProfile(context, serversArray);
                    }).execute();
                }
            }
        } else {
            onDialError(new AtomException(5014,
                    Errors.getErrorMessage(5014),
                    new AtomException(5208,
                            Errors.getErrorMessage(5208))), ConnectionDetails.getConnectionDetails(), "Disconnected");
        }
    }

    private boolean isOVPNProtocol(Server mSelectedFastestServer) {
        if (mSelectedFastestServer != null) {
            // A non-null server with a null protocol throws here. Only "UDP" and "TCP", in exact
            // case, count as OpenVPN.
            return mSelectedFastestServer.getProtocol().equals("UDP") ||
                    mSelectedFastestServer.getProtocol().equals("TCP");
        } else return false;
    }

    private void buildMultiPortFromProtocolSwitch(VPNProperties vpnProperties) {
        if (mProtocolInventoryList != null) {
            // The filtered list is built and then thrown away, so this call has no effect apart
            // from the null check.
            Linq.stream(mProtocolInventoryList).where(p -> Objects.equals(p.getName(), vpnProperties.getProtocol() != null ? vpnProperties.getProtocol().getProtocol()
                    : "")).toList();
        }
    }

    /**
     * Build a server array for dedicated host details
     *
     * @param dedicatedHostName Host Name of the dedicated host
     * @param mProtocol         protocol to dial
     * @return Queue of servers to dial
     */
    private Queue<Server> buildServerQueueForDedicatedHost(String dedicatedHostName,
                                                           Protocol mProtocol) {
        String timeBefore = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> mSelectedFastestServer = new LinkedList<>();

        if (mOvpnConfigurationList != null) {
            for (int i = 0; i < mOvpnConfigurationList.size(); i++) {
                // Each OpenVPN configuration gives at most one server: the first protocol entry
                // whose name matches exactly and has a non-empty configuration. With no matches,
                // or a null configuration list, the returned queue is empty.
                InventoryProtocolConfiguration protocolMapping =
                        Linq.stream(mOvpnConfigurationList.get(i).getProtocol())
                                .where(p -> (p.getProtocolName().equals(mProtocol.getProtocol()))).firstOrNull();
                if (protocolMapping != null && !TextUtils.isEmpty(protocolMapping.getConfiguration())) {
                    Server server = new Server();
                    server.setConfigurationVersion(mOvpnConfigurationList.get(i).getConfigurationVersion());
                    server.setConfiguration(protocolMapping.getConfiguration());
                    server.setHost(dedicatedHostName);
                    server.setSpeedTestMethod("DedicatedIP");
                    server.setProtocol(mProtocol.getProtocol());
                    // The port always comes from the protocol's default, whatever port the
                    // configuration holds.
                    server.setPortNumber(mProtocol.getDefaultPortNumber() + "");
                    mSelectedFastestServer.add(server);
                }
            }
        }
        String timeAfter = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(timeBefore, timeAfter));
        return mSelectedFastestServer;
    }

    private Queue<Server> buildServerQueueForDedicatedVPS(DedicatedVPS dedicatedVPS) {
        String timeBefore = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> mSelectedFastestServer = new LinkedList<>();

        Server server = new Server();
        // WireGuard configuration goes in its own field, and every other protocol uses the OpenVPN
        // configuration field. No port is set for a dedicated VPS server.
        if ("WireGuard".equals(dedicatedVPS.getProtocol().getProtocol())) {
            server.setWireguardConfiguration(dedicatedVPS.getConfiguration());
        } else {
            server.setConfiguration(dedicatedVPS.getConfiguration());
        }
        server.setConfigurationVersion("");
        server.setHost(dedicatedVPS.getDedicatedHostName());
        server.setSpeedTestMethod("Manual");
        server.setServerType(dedicatedVPS.getServerType());
        server.setProtocol(dedicatedVPS.getProtocol().getProtocol());
        mSelectedFastestServer.add(server);

        String timeAfter = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(timeBefore, timeAfter));
        return mSelectedFastestServer;
    }

    /**
     * Build a server array for dedicated host details
     *
     * @param verifyHost  details of the dedicated host
     * @param dialDetails host details
     * @return Queue of servers to dial
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private Queue<Server> buildServerQueueFromDedicatedHostApi(VerifyHost verifyHost, VPNProperties dialDetails) {
        String timeBefore = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> mSelectedFastestServer = new LinkedList<>();

        if (verifyHost != null && verifyHost.getConfigurations() != null) {
            for (int i = 0; i < verifyHost.getConfigurations().size(); i++) {
                Server server = new Server();
                server.setConfigurationVersion(verifyHost.getConfigurations().get(i).getConfigurationVersion());
                server.setConfiguration(verifyHost.getConfigurations().get(i).getConfiguration());
                server.setHost(dialDetails.getDedicatedHostName());
                server.setSpeedTestMethod("DedicatedIP");
                server.setProtocol(dialDetails.getProtocol().getProtocol());
                server.setPortNumber(dialDetails.getProtocol().getDefaultPortNumber() + "");
                mSelectedFastestServer.add(server);
            }
        }
        String timeAfter = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(timeBefore, timeAfter));
        return mSelectedFastestServer;
    }

    /**
     * A lower value means a higher preference: 0 for the primary protocol, 1 for the secondary, 2
     * for the tertiary, and 3 when the protocol matches none of them or a slot is null.
     */
    private int getPriority(String protocol, Protocol protocol1, Protocol protocol2, Protocol protocol3) {
        if (protocol1 != null && protocol1.getProtocol().equals(protocol)) {
            return 0;
        } else if (protocol2 != null && protocol2.getProtocol().equals(protocol)) {
            return 1;
        } else if (protocol3 != null && protocol3.getProtocol().equals(protocol)) {
            return 2;
        } else return 3;
    }

    private List<MultipleDedicatedDNS> sortMultiDedicatedDNS(List<MultipleDedicatedDNS> multiDNS) {
        // Duplicates are dropped by equals/hashCode, keeping first-seen order. Collections.sort is
        // stable, so entries with the same priority keep that order. For example, with primary TCP
        // and secondary UDP, the order [UDP a, TCP b, UDP c] becomes [TCP b, UDP a, UDP c].
        Set<MultipleDedicatedDNS> uniqueSet = new LinkedHashSet<>(multiDNS);
        multiDNS = new ArrayList<>(uniqueSet);
        if (getVPNProperties().isProtocolSwitchEnabled) {
            Collections.sort(multiDNS, (dedicatedDNS, t1) -> Integer.compare(getPriority(dedicatedDNS.getProtocol(), getVPNProperties().getProtocol(),
                    getVPNProperties().getSecondaryProtocol(), getVPNProperties().getTertiaryProtocol()),
                    getPriority(t1.getProtocol(), getVPNProperties().getProtocol(),
                            getVPNProperties().getSecondaryProtocol(), getVPNProperties().getTertiaryProtocol())));
            return multiDNS;
        } else {
            // When protocol switching is off, only entries whose protocol matches the primary
            // protocol, ignoring case, are kept. An entry with a null protocol throws here.
            return Linq.stream(multiDNS).where(dns -> dns.getProtocol().equalsIgnoreCase(getVPNProperties().getProtocol().getProtocol())).toList();
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private Queue<Server> buildServerQueueForMultiDedicatedDNS(List<MultipleDedicatedDNS> multiDNS) {
        String timeBefore = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> mSelectedFastestServer = new LinkedList<>();

        if (multiDNS != null) {
            List<MultipleDedicatedDNSRequest.DedicatedDNSRequest> smartDialingDNS = new ArrayList<>();
            for (MultipleDedicatedDNS dns : multiDNS) {
                MultipleDedicatedDNSRequest.DedicatedDNSRequest dnsRequest = new MultipleDedicatedDNSRequest.DedicatedDNSRequest();
                dnsRequest.setHost(dns.getHost());
                dnsRequest.setProtocol(dns.getProtocol());
                smartDialingDNS.add(dnsRequest);

                // IKEV entries need only to be validated; every other protocol also needs at least
                // one configuration. Only the first configuration is used.
                if ((dns.isValidated() && "IKEV".equals(dns.getProtocol())) ||
                        (dns.isValidated() && dns.getConfigurations() != null && !dns.getConfigurations().isEmpty())) {
                    Server server = new Server();
                    if (dns.getConfigurations() != null && !dns.getConfigurations().isEmpty()
                            && dns.getConfigurations().get(0).getConfiguration() != null) {
                        if ("WireGuard".equals(dns.getProtocol())) {
                            server.setWireguardConfiguration(dns.getConfigurations().get(0).getConfiguration());
                        } else {
                            server.setConfiguration(dns.getConfigurations().get(0).getConfiguration());
                            server.setConfigurationVersion(dns.getConfigurations().get(0).getConfigurationVersion());
                        }
                    }
                    server.setHost(dns.getHost());
                    server.setSpeedTestMethod("DedicatedIP");
                    server.setProtocol(dns.getProtocol());
                    server.setServerType(dns.getServerType());
                    // A server is queued only when its protocol is in mProtocolList and supported
                    // on Android, and that protocol's default port is used. If mProtocolList is
                    // still null, the stream call below is made on null.
                    Protocol configProtocol = Linq.stream(mProtocolList).where(p -> p.getProtocol().equals(dns.getProtocol())).firstOrNull();
                    if (configProtocol != null && isAndroidSupportedProtocol(configProtocol.getProtocol())) {
                        server.setPortNumber(String.valueOf(configProtocol.getDefaultPortNumber()));
                        mSelectedFastestServer.add(server);
                    }
                }
            }
            // The result of this conversion is not stored; the callback just returns its input.
            Utils.INSTANCE.objectToString(smartDialingDNS, dnsString -> dnsString);

        }
        String timeAfter = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(timeBefore, timeAfter));
        return mSelectedFastestServer;
    }

    private boolean isValidResellerId(InventoryResponse response) {
        // A reseller id is valid only when present and strictly positive; zero or a negative value
        // is rejected.
        return response != null && response.getBody() != null
                && response.getBody().getResellerId() != null
                && response.getBody().getResellerId() > 0;
    }
}
