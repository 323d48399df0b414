package com.lorrovia.sdk.android;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.Location;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.UserType;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.model.multiplededicateddns.MultipleDedicatedDNS;
import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

import java.util.List;

/**
 * The type Connection details.
 */
public class ConnectionDetails {

    /**
     * The username is serialized under the "username" key for both Gson and Moshi.
     */
    @SerializedName("username")
    @Json(name = "username")
    private String username = "";

    @SerializedName("dialingType")
    @Json(name = "dialingType")
    private DialingType dialingType = DialingType.VPN;

    @SerializedName("bandwidth")
    @Json(name = "bandwidth")
    private int bandwidth;

    @SerializedName("session_duration")
    @Json(name = "session_duration")
    private int sessionDuration = 0;

    @SerializedName("country")
    @Json(name = "country")
    private String country = "";

    /**
     * Marked transient, so the JSON mappers skip it; getProtocol still builds a Protocol from it
     * when it is set.
     */
    @SerializedName("protocol")
    @Json(name = "protocol")
    private transient String protocolSlug = "";

    @SerializedName("ip_address")
    @Json(name = "ip_address")
    private String ipAddress = "";

    @SerializedName("device_type")
    @Json(name = "device_type")
    private String deviceType = "";

    @SerializedName("is_experimented_server")
    @Json(name = "is_experimented_server")
    private boolean isExperimentedServer = false;

    private String serverAddress = "";

    private String serverType = "";

    private String fastestServerFindingMethod = "";

    private Protocol protocol;

    private double timeTakenToFindFastestServer = 0;

    private double totalTimeTakenToConnect = 0;

    private String fastestServerFindingApiResponse = "";

    private String connectionMethod = "";

    private String serverIP = "";

    private boolean isDialedWithMultiport = false;

    private int connectionAttempts = 0;

    private String OVPNConfigVersion = "";

    private int dialedPort = 0;

    private boolean isCancelled = false;

    private boolean isDisconnectedManually = false;

    private boolean isLastStateConnected = false;

    private boolean isOptimizationEnabled = false;

    private boolean isDialedWithOptimization = false;

    private Channel channel;

    private com.lorrovia.core.models.City city;

    private String PSK = "";

    private boolean isMultiportEnabled = false;

    private String fastestServer1 = "";

    private String fastestServer2 = "";

    private String fastestServer3 = "";

    /**
     * Stays null until a host list is supplied; callers must handle null.
     */
    private List<MultipleDedicatedDNS> multipleDedicatedHosts = null;

    private String selectedProtocolName = "";

    private int fastestServerFindingApiCode = 0;

    private double timeTakenToGenerateUser = 0;

    private String UUID = "";

    private boolean isSplitTunnelingEnabled = false;

    private boolean isReverseSplitTunnelingEnabled = false;

    private boolean isAutomaticPortEnabled = false;

    private int manualPort = 0;

    private int resellerId = 0;

    private int totalSessionLength;

    private boolean isSmartDialingEnabled = false;

    private boolean isDialedWithSmartDialing = false;

    private String sessionId = "";

    private String previousSessionId = "";

    private boolean isDisconnectedFromNotification = false;

    boolean isReconnecting = false;

    private String dialedServer = "";

    private boolean isLastConnectionWasUTB = false;

    private double timeTakenToConnectServer = 0;

    private double timeElapsedSinceConnect = 0;

    private String nasIdentifier = "";

    /**
     * There is no default list; it stays null until filters are supplied.
     */
    private List<ServerFilter> providedFilters;

    private boolean isFiltered = false;

    private boolean isFilterEnabled = false;

    private ConnectionType connectionType;

    private boolean isIKSEnabled = false;

    private boolean isUseFailoverEnabled;

    private boolean isRecommendedProtocolEnabled = false;

    private boolean isDialedWithRecommendedProtocol = false;

    private Protocol recommendedProtocol;

    private boolean isDialedWithLastDialedProtocol = false;

    private String lastDialedProtocolSlug;

    private boolean isDialWithLastDialedProtocolEnabled = false;

    /**
     * Auto redial is on by default, unlike most of the other feature flags here.
     */
    private boolean isAutoRedialEnabled = true;

    private IP2LocationResponse ip2LocationResponse;

    private Location recommendedLocation;

    private boolean isLocationAPISuccess;

    private String iperfClientIp = "";

    private String iperfPortRange = "";

    private boolean iperfClientStatus = false;

    private String iperfConnectionSpeed = "";

    private String iperfConnectionServerAddress = "";

    private int iperfConnectionPort = 0;

    private DisconnectionMethodType disconnectionMethodType;

    private boolean isConnectionOverConnection = false;

    private boolean isAlwaysOnVPNTriggered = false;

    private boolean isOVPNObfuscatedSupported = false;

    private boolean isDialedWithOVPNObfuscatedServer = false;

    private int ipTranslation = 0;

    private boolean isNonNatted = false;

    private boolean isDialedWithFreeNetwork = false;

    private boolean isDialedWithHybridNetwork = false;

    /**
     * Premium is the default user type; getConnectionDetails overwrites it from the configuration
     * when one exists.
     */
    private UserType atomUserType = UserType.PREMIUM;

    private String serverGroup = "";

    private int internetCheckingAttempt = 0;

    String userProvidedDNSList = "";

    String processedDNSList = "";

    /**
     * The shared instance returned by getConnectionDetails and replaced by setConnectionDetails.
     */
    private static ConnectionDetails connectionDetails;

    private boolean isDialedWithQuantumResistantServer = false;

    private boolean mIsTrackerBlockerRequested = false;

    private boolean mIsAdBlockerRequested = false;

    /**
     * Package-private so instances are normally obtained through getConnectionDetails, which holds
     * the shared copy.
     */
    ConnectionDetails() {
        // For singleton pattern
    }

    private boolean mIsVPNAutoResumed = false;

    private PauseVPNTimer pauseVPNTimer = null;

    /**
     * Gets connection details.
     *
     * @return the connection details
     */
    public static ConnectionDetails getConnectionDetails() {
        // The instance is created lazily on first access, and a persisted copy is restored only
        // when the configuration asks for VPN details to be persisted.
        if (connectionDetails == null) {
            // The fresh instance is assigned before the restore is tried, so a missing, empty or
            // unreadable saved copy still leaves a usable default object.
            connectionDetails = new ConnectionDetails();
            if (AtomManager.getInstance() != null
                    && AtomManager.getInstance().atomConfig != null
                    && AtomManager.getInstance().atomConfig.isPersistVPNDetails()) {
                try {
                    // The saved copy is stored under the "ConnectionDetails" key by
                    // saveConnectionDetails.
                    String data = Common.getSaveData(AtomManager.getAppInstance(), "ConnectionDetails");
                    if (!TextUtils.isEmpty(data)) {
                        // A saved copy is adopted only if its reseller id matches the current one,
                        // so details stored for a different reseller are not restored.
                        ConnectionDetails details = (ConnectionDetails) Common.getObjectFromXStream(data);
                        if (details != null && details.getResellerId() == AtomManager.getInstance().getResellerId()) {
                            // Adopting the restored copy also writes it straight back to storage
                            // through saveConnectionDetails.
                            setConnectionDetails(details);
                        }
                    }
                } catch (Exception ignore) {
                    // ignore if error occurs
                }
            }
        }
        // The user type is refreshed from the current configuration on every call, not only on
        // first creation, so it follows configuration changes even on a restored copy.
        if (AtomManager.getInstance() != null && AtomManager.getInstance().getAtomConfiguration() != null) {
            connectionDetails.setAtomUserType(AtomManager.getInstance().getAtomConfiguration().getSDKUserType());
        }
        return connectionDetails;
    }

    /**
     * Replaces the shared instance and persists it at once, so storage matches what later calls to
     * getConnectionDetails return.
     */
    static void setConnectionDetails(ConnectionDetails connectionDetails) {
        ConnectionDetails.connectionDetails = connectionDetails;
        saveConnectionDetails();
    }

    /**
     * Does nothing unless persisting VPN details is enabled; write failures are swallowed so a
     * storage problem never interrupts the connection flow.
     */
    static void saveConnectionDetails() {
        if (AtomManager.getInstance() != null && AtomManager.getInstance().atomConfig != null && AtomManager.getInstance().atomConfig.isPersistVPNDetails()) {
            try {
                Common.saveData(AtomManager.getAppInstance(), "ConnectionDetails", Common.getJSONByXStream(connectionDetails));
            } catch (Exception ignore) {
                // ignore if error occurs
            }
        }
    }

    /**
     * The last successful protocol slug is stored under its own key, separate from the full
     * details, and is written whether or not persisting VPN details is enabled.
     */
    static void saveLastSuccessfulDialedProtocol(String protocolSlug) {
        if (AtomManager.getInstance() != null) {
            try {
                Common.saveData(AtomManager.getAppInstance(), "LastSuccessfulDialedProtocol",
                        protocolSlug);
            } catch (Exception ignore) {
                // ignore if error occurs
            }
        }
    }

    /**
     * Returns null when there is no manager instance or the read throws.
     */
    static String getLastSuccessfulDialedProtocolFromPreferences() {
        if (AtomManager.getInstance() != null) {
            try {
                return Common.getSaveData(AtomManager.getAppInstance(), "LastSuccessfulDialedProtocol");
            } catch (Exception ignore) {
                // ignore if error occurs
            }
        }
        return null;
    }

    boolean isLastConnectionWasUTB() {
        return isLastConnectionWasUTB;
    }

    /**
     * Sets whether the last connection was UTB.
     *
     * @param UTB whether the last connection was UTB
     */
    public void setLastConnectionWasUTB(boolean UTB) {
        isLastConnectionWasUTB = UTB;
    }

    /**
     * Gets server group.
     *
     * @return the serverGroup
     */
    public String getServerGroup() {
        return serverGroup;
    }

    void setServerGroup(String group) {
        this.serverGroup = group;
    }

    void setPauseVPNTimer(PauseVPNTimer timer) {
        this.pauseVPNTimer = timer;
    }

    /**
     * Returns the Pause VPN timer details
     *
     * @return the pauseVPNTimer details
     */
    public PauseVPNTimer getPauseVPNTimer() {
        return pauseVPNTimer;
    }

    void setIsVPNAutoResume(boolean isVPNAutoResume) {
        mIsVPNAutoResumed = isVPNAutoResume;
    }

    /**
     * Returns if VPN is auto resumed
     *
     * @return <code>true</code> if auto resume is enabled otherwise <code>false</code>
     */
    public boolean isVPNAutoResume() {
        return mIsVPNAutoResumed;
    }

    /**
     * Returns the protocol.
     *
     * @return returns a protocol from <code>Protocol</code> class.
     * @see <code>Protocol</code>
     */
    @Nullable
    public com.lorrovia.core.models.Protocol getProtocol() {
        // The protocol object is built lazily from the slug only when no protocol was set
        // directly; once built it is cached and later slug changes do not affect it.
        if (protocol == null && !TextUtils.isEmpty(protocolSlug)) {
            protocol = new Protocol();
            protocol.setProtocol(protocolSlug);
            protocol.setName(Common.getProtocolName(protocolSlug));
        }
        return protocol;
    }

    /**
     * Set the protocol.
     *
     * @param protocol the protocol
     */
    void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Sets username.
     *
     * @param username the username
     */
    void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets username.
     *
     * @return the username
     */
    @Nullable
    public String getUsername() {
        return username;
    }

    /**
     * Get bandwidth allocation to user.
     *
     * @return the bandwidth limit
     */
    public int getBandwidth() {
        return bandwidth;
    }

    /**
     * get allocated session duration.
     *
     * @return - the session duration length
     */
    public int getSessionDuration() {
        // A session duration of 0 counts as unset; in that case a positive total session length is
        // returned instead. For example, sessionDuration 0 and totalSessionLength 3600 gives 3600,
        // while sessionDuration 1800 gives 1800 whatever the total is.
        if (sessionDuration == 0 && totalSessionLength > 0) {
            /*
             * Fall back to the total session length when no session duration is set
             */
            return totalSessionLength;
        }
        return sessionDuration;
    }

    /**
     * Sets country.
     *
     * @param country the country
     */
    void setCountry(String country) {
        this.country = country;
    }

    /**
     * Gets country.
     *
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * Gets ip address.
     *
     * @return the ip address
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Gets device type.
     *
     * @return the device type
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Sets device type.
     *
     * @param deviceType the device type
     */
    void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Get server address string.
     *
     * @return the server address
     */
    @Nullable
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Sets server address.
     *
     * @param serverAddress the server address
     */
    void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Gets the server type.
     *
     * @return the server type
     */
    public String getServerType() {
        return serverType;
    }

    /**
     * sets the server type.
     *
     * @param serverType the server type
     */
    void setServerType(String serverType) {
        this.serverType = serverType;
    }

    /**
     * Gets the fastest server finding method.
     *
     * @return the fastest server finding method
     */
    public String getFastestServerFindingMethod() {
        return fastestServerFindingMethod;
    }

    /**
     * Sets the fastest server finding method.
     *
     * @param fastestServerFindingMethod the fastest server finding method
     */
    void setFastestServerFindingMethod(String fastestServerFindingMethod) {
        this.fastestServerFindingMethod = fastestServerFindingMethod;
    }

    /**
     * Gets total time taken to connect.
     *
     * @return the total time taken to connect
     */
    public double getTotalTimeTakenToConnect() {
        return totalTimeTakenToConnect;
    }

    /**
     * Sets total time taken to connect.
     *
     * @param totalTimeTakenToConnect the total time taken to connect
     */
    void setTotalTimeTakenToConnect(double totalTimeTakenToConnect) {
        this.totalTimeTakenToConnect = totalTimeTakenToConnect;
    }

    /**
     * Is disconnected manually boolean.
     *
     * @return the boolean
     */
    public boolean isDisconnectedManually() {
        return isDisconnectedManually;
    }

    /**
     * Sets disconnected manually.
     *
     * @param disconnectedManually the disconnected manually
     */
    public void setDisconnectedManually(boolean disconnectedManually) {
        // Marking a manual disconnect also clears the last-connected state; clearing the manual
        // flag leaves that state as it is.
        isDisconnectedManually = disconnectedManually;
        if (disconnectedManually) {
            /*
             * Set last connection state to false if disconnected manually
             */
            setLastStateConnected(false);
        }
    }

    /**
     * Is last state connected boolean.
     *
     * @return the boolean
     */
    public boolean isLastStateConnected() {
        return isLastStateConnected;
    }

    /**
     * Sets last state connected.
     *
     * @param lastStateConnected the last state connected
     */
    public void setLastStateConnected(boolean lastStateConnected) {
        isLastStateConnected = lastStateConnected;
    }

    /**
     * Gets fastest server finding api response.
     *
     * @return the fastest server finding api response
     */
    public String getFastestServerFindingApiResponse() {
        // A null or empty response is returned as "", so callers always get a non-null string.
        if (!TextUtils.isEmpty(fastestServerFindingApiResponse)) {
            return fastestServerFindingApiResponse;
        } else {
            return "";
        }
    }

    /**
     * Sets fastest server finding api response.
     *
     * @param fastestServerFindingApiResponse the fastest server finding api response
     */
    void setFastestServerFindingApiResponse(String fastestServerFindingApiResponse) {
        this.fastestServerFindingApiResponse = fastestServerFindingApiResponse;
    }

    /**
     * Gets connection method.
     *
     * @return the connection method
     */
    public String getConnectionMethod() {

        // A null or empty method is returned as "", so callers always get a non-null string.
        if (!TextUtils.isEmpty(connectionMethod)) {
            return connectionMethod;
        } else {
            return "";
        }
    }

    /**
     * Sets connection method.
     *
     * @param connectionMethod the connection method
     */
    public void setConnectionMethod(String connectionMethod) {
        this.connectionMethod = connectionMethod;
    }

    /**
     * Gets server ip.
     *
     * @return the server ip
     */
    public String getServerIP() {
        // A null server IP is returned as "".
        if (serverIP != null) {
            return serverIP;
        } else {
            return "";
        }
    }

    /**
     * Sets server ip.
     *
     * @param serverIP the server ip
     */
    void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    /**
     * Gets connection attempts.
     *
     * @return the connection attempts
     */
    public int getConnectionAttempts() {
        return connectionAttempts;
    }

    /**
     * Sets connection attempts.
     *
     * @param connectionAttempts the connection attempts
     */
    void setConnectionAttempts(int connectionAttempts) {
        this.connectionAttempts = connectionAttempts;
    }

    /**
     * Gets ovpn config version.
     *
     * @return the ovpn config version
     */
    public String getOVPNConfigVersion() {
        // A null or empty version is returned as "".
        if (!TextUtils.isEmpty(OVPNConfigVersion)) {
            return OVPNConfigVersion;
        } else {
            return "";
        }
    }

    /**
     * Sets ovpn config version.
     *
     * @param OVPNConfigVersion the ovpn config version
     */
    void setOVPNConfigVersion(String OVPNConfigVersion) {
        this.OVPNConfigVersion = OVPNConfigVersion;
    }

    /**
     * Gets time taken to find fastest server.
     *
     * @return the time taken to find fastest server
     */
    public double getTimeTakenToFindFastestServer() {
        return timeTakenToFindFastestServer;
    }

    /**
     * Sets time taken to find fastest server.
     *
     * @param timeTakenToFindFastestServer the time taken to find fastest server
     */
    void setTimeTakenToFindFastestServer(double timeTakenToFindFastestServer) {
        this.timeTakenToFindFastestServer = timeTakenToFindFastestServer;
    }

    /**
     * Gets dialed port.
     *
     * @return the dialed port
     */
    public int getDialedPort() {
        return dialedPort;
    }

    /**
     * Sets dialed port.
     *
     * @param dialedPort the dialed port
     */
    void setDialedPort(int dialedPort) {
        this.dialedPort = dialedPort;
    }

    /**
     * Is cancelled boolean.
     *
     * @return the boolean
     */
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Sets cancelled.
     *
     * @param cancelled the cancelled
     */
    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    /**
     * Sets session duration.
     *
     * @param sessionDuration the session duration
     */
    void setSessionDuration(int sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

    /**
     * Is dialed with multiport boolean.
     *
     * @return the boolean
     */
    public boolean isDialedWithMultiport() {
        return isDialedWithMultiport;
    }

    /**
     * Sets dialed with multiport.
     *
     * @param dialedWithMultiport the dialed with multiport
     */
    void setDialedWithMultiport(boolean dialedWithMultiport) {
        isDialedWithMultiport = dialedWithMultiport;
    }

    /**
     * Is dialed with smart dialing boolean.
     *
     * @return the boolean
     */
    public boolean isDialedWithSmartDialing() {
        return isDialedWithSmartDialing;
    }

    /**
     * Sets dialed with smart dialing.
     *
     * @param dialedWithSmartDialing the dialed with smart dialing
     */
    void setDialedWithSmartDialing(boolean dialedWithSmartDialing) {
        // Smart dialing and optimization dialing are mutually exclusive: turning this on turns
        // optimization off. The call passes false, so it cannot bounce back into this setter.
        isDialedWithSmartDialing = dialedWithSmartDialing;
        if (dialedWithSmartDialing) {
            /*
             * Disable optimization redial on smart dialing
             */
            setDialedWithOptimization(false);
        }
    }

    /**
     * Is dialed with optimization boolean.
     *
     * @return the boolean
     */
    public boolean isDialedWithOptimization() {
        return isDialedWithOptimization;
    }

    /**
     * Sets dialed with optimization.
     *
     * @param dialedWithOptimization the dialed with optimization
     */
    void setDialedWithOptimization(boolean dialedWithOptimization) {
        // Optimization dialing and smart dialing are mutually exclusive: turning this on turns
        // smart dialing off. The call passes false, so the two setters never recurse endlessly.
        isDialedWithOptimization = dialedWithOptimization;
        if (dialedWithOptimization) {
            /*
             * Disable smart dialing redial on optimization
             */
            setDialedWithSmartDialing(false);
        }
    }

    /**
     * Gets channel.
     *
     * @return the channel
     */
    @Nullable
    public Channel getChannel() {
        return channel;
    }

    /**
     * Sets channel.
     *
     * @param channel the channel
     */
    void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Gets city.
     *
     * @return the city
     */
    @Nullable
    public com.lorrovia.core.models.City getCity() {
        return city;
    }

    /**
     * Sets city.
     *
     * @param city the city
     */
    void setCity(com.lorrovia.core.models.City city) {
        this.city = city;
    }

    /**
     * Gets psk.
     *
     * @return the psk
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    String getPSK() {
        return PSK;
    }

    /**
     * Sets psk.
     *
     * @param PSK the psk
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    void setPSK(String PSK) {
        this.PSK = PSK;
    }

    /**
     * Is multiport enabled boolean.
     *
     * @return the boolean
     */
    boolean isMultiportEnabled() {
        return isMultiportEnabled;
    }

    /**
     * Sets multiport enabled.
     *
     * @param multiportEnabled the multiport enabled
     */
    void setMultiportEnabled(boolean multiportEnabled) {
        isMultiportEnabled = multiportEnabled;
    }

    /**
     * Gets fastest server 1.
     *
     * @return the fastest server 1
     */
    String getFastestServer1() {
        return fastestServer1;
    }

    /**
     * Sets fastest server 1.
     *
     * @param fastestServer1 the fastest server 1
     */
    void setFastestServer1(String fastestServer1) {
        this.fastestServer1 = fastestServer1;
    }

    /**
     * Gets fastest server 2.
     *
     * @return the fastest server 2
     */
    String getFastestServer2() {
        return fastestServer2;
    }

    /**
     * Sets fastest server 2.
     *
     * @param fastestServer2 the fastest server 2
     */
    void setFastestServer2(String fastestServer2) {
        this.fastestServer2 = fastestServer2;
    }

    /**
     * Gets fastest server 3.
     *
     * @return the fastest server 3
     */
    String getFastestServer3() {
        return fastestServer3;
    }

    /**
     * Sets fastest server 3.
     *
     * @param fastestServer3 the fastest server 3
     */
    void setFastestServer3(String fastestServer3) {
        this.fastestServer3 = fastestServer3;
    }

    /**
     * Gets the multiple dedicated DNS API response.
     *
     * @return the multiple dedicated DNS API response
     */
    List<MultipleDedicatedDNS> getMultipleDedicatedHostListFromApi() {
        return multipleDedicatedHosts;
    }

    /**
     * Sets the multiple dedicated DNS API response.
     *
     * @param multipleDedicatedDNSList the multiple dedicated DNS list
     */
    void setMultipleDedicatedHostListFromApi(List<MultipleDedicatedDNS> multipleDedicatedDNSList) {
        this.multipleDedicatedHosts = multipleDedicatedDNSList;
    }

    /**
     * Gets selected protocol name.
     *
     * @return the selected protocol name
     */
    String getSelectedProtocolName() {
        return selectedProtocolName;
    }

    /**
     * Sets selected protocol name.
     *
     * @param selectedProtocolName the selected protocol name
     */
    void setSelectedProtocolName(String selectedProtocolName) {
        this.selectedProtocolName = selectedProtocolName;
    }

    /**
     * Gets time taken to generate user.
     *
     * @return the time taken to generate user
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    double getTimeTakenToGenerateUser() {
        return timeTakenToGenerateUser;
    }

    /**
     * Sets time taken to generate user.
     *
     * @param timeTakenToGenerateUser the time taken to generate user
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    void setTimeTakenToGenerateUser(double timeTakenToGenerateUser) {
        this.timeTakenToGenerateUser = timeTakenToGenerateUser;
    }

    /**
     * Gets uuid.
     *
     * @return the uuid
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    String getUUID() {
        return UUID;
    }

    /**
     * Sets uuid.
     *
     * @param UUID the uuid
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    void setUUID(String UUID) {
        this.UUID = UUID;
    }

    /**
     * Is split tunneling enabled boolean.
     *
     * @return the boolean
     */
    public boolean isSplitTunnelingEnabled() {
        return isSplitTunnelingEnabled;
    }

    /**
     * Sets split tunneling enabled.
     *
     * @param splitTunnelingEnabled the split tunneling enabled
     */
    public void setSplitTunnelingEnabled(boolean splitTunnelingEnabled) {
        isSplitTunnelingEnabled = splitTunnelingEnabled;
    }

    /**
     * Is reverse split tunneling enabled boolean.
     *
     * @return the boolean
     */
    public boolean isReverseSplitTunnelingEnabled() {
        return isReverseSplitTunnelingEnabled;
    }

    /**
     * Sets Reverse split tunneling enabled.
     *
     * @param reverseSplitTunnelingEnabled the reverse split tunneling enabled
     */
    public void setReverseSplitTunnelingEnabled(boolean reverseSplitTunnelingEnabled) {
        isReverseSplitTunnelingEnabled = reverseSplitTunnelingEnabled;
    }

    /**
     * Is automatic port enabled boolean
     *
     * @return the boolean
     */
    boolean isAutomaticPortEnabled() {
        return isAutomaticPortEnabled;
    }

    /**
     * Sets automatic port enabled.
     *
     * @param automaticPortEnabled - the automatic port enabled
     */
    void setAutomaticPortEnabled(boolean automaticPortEnabled) {
        isAutomaticPortEnabled = automaticPortEnabled;
    }

    /**
     * Gets manual port.
     *
     * @return the manual port
     */
    int getManualPort() {
        return manualPort;
    }

    /**
     * Sets manual port.
     *
     * @param manualPort the manual port
     */
    void setManualPort(int manualPort) {
        this.manualPort = manualPort;
    }

    /**
     * Gets fastest server finding api code.
     *
     * @return the fastest server finding api code
     */
    int getFastestServerFindingApiCode() {
        return fastestServerFindingApiCode;
    }

    /**
     * Sets fastest server finding api code.
     *
     * @param fastestServerFindingApiCode the fastest server finding api code
     */
    void setFastestServerFindingApiCode(int fastestServerFindingApiCode) {
        this.fastestServerFindingApiCode = fastestServerFindingApiCode;
    }

    /**
     * Gets reseller id.
     *
     * @return the reseller id
     */
    int getResellerId() {
        return resellerId;
    }

    /**
     * Sets reseller id.
     *
     * @param resellerId the reseller id
     */
    void setResellerId(int resellerId) {
        this.resellerId = resellerId;
    }

    /**
     * Gets total session length.
     *
     * @return the total session length
     */
    int getTotalSessionLength() {
        return totalSessionLength;
    }

    /**
     * Sets total session length.
     *
     * @param totalSessionLength the total session length
     */
    void setTotalSessionLength(int totalSessionLength) {
        this.totalSessionLength = totalSessionLength;
    }

    /**
     * Is smart dialing enabled boolean.
     *
     * @return the boolean
     */
    boolean isSmartDialingEnabled() {
        return isSmartDialingEnabled;
    }

    /**
     * Sets smart dialing enabled.
     *
     * @param smartDialingEnabled the smart dialing enabled
     */
    void setSmartDialingEnabled(boolean smartDialingEnabled) {
        isSmartDialingEnabled = smartDialingEnabled;
    }

    /**
     * Is optimization enabled boolean.
     *
     * @return the boolean
     */
    boolean isOptimizationEnabled() {
        return isOptimizationEnabled;
    }

    /**
     * Sets optimization enabled.
     *
     * @param optimizationEnabled the optimization enabled
     */
    void setOptimizationEnabled(boolean optimizationEnabled) {
        isOptimizationEnabled = optimizationEnabled;
    }

    /**
     * Gets session id.
     *
     * @return the session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets session id.
     *
     * @param sessionId the session id
     */
    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Gets previous session id.
     *
     * @return the session id by previous connection
     */
    public String getPreviousSessionId() {
        return previousSessionId;
    }

    /**
     * Sets previous session id.
     *
     * @param previousSessionId by previous connection
     */
    public void setPreviousSessionId(String previousSessionId) {
        this.previousSessionId = previousSessionId;
    }

    /**
     * Is disconnected from notification boolean.
     *
     * @return the boolean
     */
    public boolean isDisconnectedFromNotification() {
        return isDisconnectedFromNotification;
    }

    /**
     * Sets disconnected from notification.
     *
     * @param isDisconnectedFromNotification whether disconnected from the notification
     */
    public void setDisconnectedFromNotification(boolean isDisconnectedFromNotification) {

        this.isDisconnectedFromNotification = isDisconnectedFromNotification;
    }

    /**
     * Is reconnecting boolean.
     *
     * @return the boolean
     */
    boolean isReconnecting() {
        return isReconnecting;
    }

    /**
     * Sets reconnecting.
     *
     * @param reconnecting the reconnecting
     */
    void setReconnecting(boolean reconnecting) {
        isReconnecting = reconnecting;
    }

    /**
     * Gets dialed server.
     *
     * @return the dialed server
     */
    public String getDialedServer() {
        return dialedServer;
    }

    /**
     * Sets dialed server.
     *
     * @param dialedServer the dialed server
     */
    void setDialedServer(String dialedServer) {
        this.dialedServer = dialedServer;
    }

    /**
     * Gets time taken to connect server.
     *
     * @return the time taken to connect server
     */
    public double getTimeTakenToConnectServer() {
        return timeTakenToConnectServer;
    }

    /**
     * Sets time taken to connect server.
     *
     * @param timeTakenToConnectServer the time taken to connect server
     */
    void setTimeTakenToConnectServer(double timeTakenToConnectServer) {
        this.timeTakenToConnectServer = timeTakenToConnectServer;
    }

    /**
     * Gets time elapsed since connect.
     *
     * @return the time elapsed since connect
     */
    public double getTimeElapsedSinceConnect() {
        return timeElapsedSinceConnect;
    }

    /**
     * Sets time elapsed since connect.
     *
     * @param timeElapsedSinceConnect the time elapsed since connect
     */
    void setTimeElapsedSinceConnect(double timeElapsedSinceConnect) {
        this.timeElapsedSinceConnect = timeElapsedSinceConnect;
    }

    /**
     * Is recommended protocol enabled boolean.
     *
     * @return the boolean
     */
    public boolean isRecommendedProtocolEnabled() {
        return isRecommendedProtocolEnabled;
    }

    /**
     * Sets recommended protocol enabled.
     *
     * @param recommendedProtocolEnabled the recommended protocol enabled
     */
    void setRecommendedProtocolEnabled(boolean recommendedProtocolEnabled) {
        isRecommendedProtocolEnabled = recommendedProtocolEnabled;
    }

    /**
     * Is dialed with recommended protocol boolean.
     *
     * @return the boolean
     */
    public boolean isDialedWithRecommendedProtocol() {
        return isDialedWithRecommendedProtocol;
    }

    /**
     * Sets dialed with recommended protocol.
     *
     * @param dialedWithRecommendedProtocol the dialed with recommended protocol
     */
    void setDialedWithRecommendedProtocol(boolean dialedWithRecommendedProtocol) {
        isDialedWithRecommendedProtocol = dialedWithRecommendedProtocol;
    }

    /**
     * Gets recommended protocol.
     *
     * @return the recommended protocol
     */
    public Protocol getRecommendedProtocol() {
        return recommendedProtocol;
    }

    /**
     * Sets recommended protocol.
     *
     * @param recommendedProtocol the recommended protocol
     */
    void setRecommendedProtocol(Protocol recommendedProtocol) {
        this.recommendedProtocol = recommendedProtocol;
    }

    /**
     * Gets nas identifier.
     *
     * @return the nas identifier
     */
    public String getNasIdentifier() {
        return nasIdentifier;
    }

    /**
     * Sets nas identifier.
     *
     * @param nasIdentifier the nas identifier
     */
    void setNasIdentifier(String nasIdentifier) {
        this.nasIdentifier = nasIdentifier;
    }

    /**
     * Gets provided filters.
     *
     * @return the provided filters
     */
    public List<ServerFilter> getProvidedFilters() {
        return providedFilters;
    }

    /**
     * Sets provided filters.
     *
     * @param providedFilters the provided filters
     */
    void setProvidedFilters(List<ServerFilter> providedFilters) {
        this.providedFilters = providedFilters;
    }

    /**
     * Is filtered boolean.
     *
     * @return the boolean
     */
    public boolean isFiltered() {
        return isFiltered;
    }

    /**
     * Sets filtered.
     *
     * @param filtered the filtered
     */
    void setFiltered(boolean filtered) {
        isFiltered = filtered;
    }

    /**
     * Is filter enabled boolean.
     *
     * @return the boolean
     */
    boolean isFilterEnabled() {
        return isFilterEnabled;
    }

    /**
     * Sets filter enabled.
     *
     * @param filterEnabled the filter enabled
     */
    void setFilterEnabled(boolean filterEnabled) {
        isFilterEnabled = filterEnabled;
    }

    /**
     * Gets connection type.
     *
     * @return the connection type
     */
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Sets connection type.
     *
     * @param connectionType the connection type
     */
    void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Is iks enabled boolean.
     *
     * @return the boolean
     */
    public boolean isIKSEnabled() {
        return isIKSEnabled;
    }

    /**
     * Sets iks enabled.
     *
     * @param IKSEnabled the iks enabled
     */
    void setIKSEnabled(boolean IKSEnabled) {
        isIKSEnabled = IKSEnabled;
    }

    /**
     * Is use failover enabled boolean.
     *
     * @return the boolean
     */
    public boolean isUseFailoverEnabled() {
        return isUseFailoverEnabled;
    }

    /**
     * Sets use failover enabled.
     *
     * @param useFailoverEnabled the use failover enabled
     */
    void setUseFailoverEnabled(boolean useFailoverEnabled) {
        isUseFailoverEnabled = useFailoverEnabled;
    }

    /**
     * Is dialed with last dialed protocol boolean.
     *
     * @return the boolean
     */
    public boolean isDialedWithLastDialedProtocol() {
        return isDialedWithLastDialedProtocol;
    }

    /**
     * Sets dialed with last dialed protocol.
     *
     * @param dialedWithLastDialedProtocol the dialed with last dialed protocol
     */
    void setDialedWithLastDialedProtocol(boolean dialedWithLastDialedProtocol) {
        isDialedWithLastDialedProtocol = dialedWithLastDialedProtocol;
    }

    /**
     * Gets last dialed protocol name.
     *
     * @return the last dialed protocol name
     */
    public String getLastDialedProtocolSlug() {
        // When no slug is held in memory, it is loaded from storage and cached. This may still
        // return null if nothing was ever saved.
        if (TextUtils.isEmpty(lastDialedProtocolSlug)) {
            lastDialedProtocolSlug = ConnectionDetails.getLastSuccessfulDialedProtocolFromPreferences();
        }
        return lastDialedProtocolSlug;
    }

    /**
     * Sets last dialed protocol name.
     *
     * @param protocolName the last dialed protocol name
     */
    public void setLastDialedProtocolSlug(String protocolName) {
        // Every assignment is persisted at once under the "LastSuccessfulDialedProtocol" key,
        // including null or empty values.
        this.lastDialedProtocolSlug = protocolName;
        saveLastSuccessfulDialedProtocol(protocolName);
    }

    /**
     * Is dial with last dialed protocol enabled boolean.
     *
     * @return the boolean
     */
    public boolean isDialWithLastDialedProtocolEnabled() {
        return isDialWithLastDialedProtocolEnabled;
    }

    /**
     * Sets dial with last dialed protocol enabled.
     *
     * @param dialWithLastDialedProtocolEnabled the dial with last dialed protocol enabled
     */
    void setDialWithLastDialedProtocolEnabled(boolean dialWithLastDialedProtocolEnabled) {
        isDialWithLastDialedProtocolEnabled = dialWithLastDialedProtocolEnabled;
    }

    /**
     * Is auto redial enabled boolean.
     *
     * @return the boolean
     */
    public boolean isAutoRedialEnabled() {
        return isAutoRedialEnabled;
    }

    /**
     * Sets auto redial enabled.
     *
     * @param autoRedialEnabled the auto redial enabled
     */
    void setAutoRedialEnabled(boolean autoRedialEnabled) {
        isAutoRedialEnabled = autoRedialEnabled;
    }

    /**
     * Gets IP2Location response.
     *
     * @return the {@link IP2LocationResponse}
     */
    IP2LocationResponse getIp2LocationResponse() {
        return ip2LocationResponse;
    }

    /**
     * Sets IP2Location response.
     *
     * @param ip2LocationResponse the {@link IP2LocationResponse}
     */
    void setIp2LocationResponse(IP2LocationResponse ip2LocationResponse) {
        this.ip2LocationResponse = ip2LocationResponse;
    }

    /**
     * Gets recommended location.
     *
     * @return the recommended location
     */
    Location getRecommendedLocation() {
        return recommendedLocation;
    }

    /**
     * Sets recommended location.
     *
     * @param recommendedLocation the recommended location
     */
    void setRecommendedLocation(Location recommendedLocation) {
        this.recommendedLocation = recommendedLocation;
    }

    /**
     * Is location API success boolean.
     *
     * @return the boolean
     */
    boolean isLocationAPISuccess() {
        return isLocationAPISuccess;
    }

    /**
     * Sets location API success.
     *
     * @param locationAPISuccess the location API success
     */
    void setLocationAPISuccess(boolean locationAPISuccess) {
        isLocationAPISuccess = locationAPISuccess;
    }

    /**
     * Gets the IPerf client IP
     *
     * @return details of Iperf client specific to user
     */
    public String getIperfClientIp() {
        return iperfClientIp;
    }

    /**
     * Sets details of Iperf client specific to user
     *
     * @param iperfClientIp the IPerf client IP
     */
    void setIperfClientIp(String iperfClientIp) {
        this.iperfClientIp = iperfClientIp;
    }

    /**
     * Gets the IPerf port range
     *
     * @return the IPerf port range
     */
    public String getIperfPortRange() {
        return iperfPortRange;
    }

    /**
     * Sets the IPerf port range
     *
     * @param iperfPortRange the IPerf port range
     */
    void setIperfPortRange(String iperfPortRange) {
        this.iperfPortRange = iperfPortRange;
    }

    /**
     * Gets the IPerf client status
     *
     * @return the IPerf client status
     */
    public boolean isIperfClientStatus() {
        return iperfClientStatus;
    }

    /**
     * Sets the IPerf client status
     *
     * @param iperfClientStatus the IPerf client status
     */
    void setIperfClientStatus(boolean iperfClientStatus) {
        this.iperfClientStatus = iperfClientStatus;
    }

    /**
     * Gets connection speed received from IPerf server
     *
     * @return connection speed received from IPerf server
     */
    public String getIperfConnectionSpeed() {
        return iperfConnectionSpeed;
    }

    /**
     * Sets connection speed received from IPerf server
     *
     * @param iperfConnectionSpeed connection speed received from IPerf server
     */
    void setIperfConnectionSpeed(String iperfConnectionSpeed) {
        this.iperfConnectionSpeed = iperfConnectionSpeed;
    }

    /**
     * Gets connection server IP received from Iperf server
     *
     * @return connection server ip
     */
    public String getIperfConnectionServerAddress() {
        return iperfConnectionServerAddress;
    }

    /**
     * Sets connection server IP received from Iperf server
     *
     * @param iperfConnectionServerAddress connection server ip
     */
    void setIperfConnectionServerAddress(String iperfConnectionServerAddress) {
        this.iperfConnectionServerAddress = iperfConnectionServerAddress;
    }

    /**
     * Gets port used received from Iper server
     *
     * @return connection port number
     */
    public int getIperfConnectionPort() {
        return iperfConnectionPort;
    }

    /**
     * Sets port used received from Iper server
     *
     * @param iperfConnectionPort connection port number
     */
    void setIperfConnectionPort(int iperfConnectionPort) {
        this.iperfConnectionPort = iperfConnectionPort;
    }

    /**
     * how connection disconnected if the user has been disconnected manually
     */
    public DisconnectionMethodType getDisconnectionMethodType() {
        // When nothing has been set, the type defaults to ManualDisconnected and that value is
        // cached for later calls.
        if (disconnectionMethodType == null) {
            if (isConnectionOverConnection) {
                disconnectionMethodType = DisconnectionMethodType.ManualDisconnected;
            }
            disconnectionMethodType = DisconnectionMethodType.ManualDisconnected;
        }
        return disconnectionMethodType;
    }

    /**
     * disconnected method stored
     */
    public void setDisconnectionMethodType(DisconnectionMethodType disconnectionMethodType) {
        this.disconnectionMethodType = disconnectionMethodType;
    }

    /**
     * usage for connection over connection
     *
     * @return true if condition suffices
     */
    public boolean isConnectionOverConnection() {
        return isConnectionOverConnection;
    }

    /**
     * connection over connection happening
     */
    void setConnectionOverConnection(boolean connectionOverConnection) {
        isConnectionOverConnection = connectionOverConnection;
    }

    /**
     * Gets whether the Always-on VPN was triggered
     */
    public boolean isAlwaysOnVPNTriggered() {
        return isAlwaysOnVPNTriggered;
    }

    /**
     * Sets Always Connected mode is active or not.
     *
     * @param alwaysOnVPNTriggered whether the Always-on VPN was triggered
     */
    public void setAlwaysOnVPNTriggered(boolean alwaysOnVPNTriggered) {
        this.isAlwaysOnVPNTriggered = alwaysOnVPNTriggered;
    }

    /**
     * Gets the VPN Dialing Type
     */
    public DialingType getDialingType() {
        // A null dialing type, for example one read back from storage, is reported as VPN.
        if (dialingType != null) return dialingType;
        else return DialingType.VPN;
    }

    /**
     * Set the VPN Dialing Type Type
     *
     * @param dialingType the dialing type
     */
    public void setDialingType(DialingType dialingType) {
        this.dialingType = dialingType;
    }

    /**
     * Gets is Use UDP Over TCP Option enabled or disabled
     */
    public boolean isOVPNObfuscatedSupported() {
        return isOVPNObfuscatedSupported;
    }

    /**
     * Set is Use UDP Over TCP Option enabled or disabled
     *
     * @param OVPNObfuscatedSupported whether the option is enabled
     */
    public void setOVPNObfuscatedSupported(boolean OVPNObfuscatedSupported) {
        isOVPNObfuscatedSupported = OVPNObfuscatedSupported;
    }

    /**
     * Gets is last dialed server is of UDP Over TCP Option enabled or disabled
     */
    public boolean isDialedWithOVPNObfuscatedServer() {
        return isDialedWithOVPNObfuscatedServer;
    }

    /**
     * Set is last dialed server is of UDP Over TCP Option enabled or disabled
     *
     * @param dialedWithOVPNObfuscatedServer whether the last dialed server is obfuscated
     */
    public void setDialedWithOVPNObfuscatedServer(boolean dialedWithOVPNObfuscatedServer) {
        isDialedWithOVPNObfuscatedServer = dialedWithOVPNObfuscatedServer;
    }

    public boolean isExperimentedServer() {
        return isExperimentedServer;
    }

    public void setExperimentedServer(boolean experimentedServer) {
        isExperimentedServer = experimentedServer;
    }

    /**
     * Get the number of times Internet Connectivity has been done in the current session
     */
    public int getInternetCheckingAttempt() {
        return internetCheckingAttempt;
    }

    /**
     * Sets the number of times Internet Connectivity has been done in the current session
     *
     * @param internetCheckingAttempt the number of attempts
     */
    public void setInternetCheckingAttempt(int internetCheckingAttempt) {
        this.internetCheckingAttempt = internetCheckingAttempt;
    }

    /**
     * The value set here is read back through isDialedQuantumResistantServer.
     */
    void setDialedWithQuantumServer(boolean isDialedWithQuantumResistantServer) {
        this.isDialedWithQuantumResistantServer = isDialedWithQuantumResistantServer;
    }

    /**
     * Sets the IP translation
     *
     * @param IPTranslation the IP translation
     */
    public void setIpTranslation(int IPTranslation) {
        this.ipTranslation = IPTranslation;
    }

    /**
     * Returns the IP translation
     *
     * @return the IP translation
     */
    public int getIPTranslation() {
        return ipTranslation;
    }

    /**
     * Is dialed with quantum resistant server boolean.
     *
     * @return true if dialed with a quantum resistant server otherwise false
     */
    public boolean isDialedQuantumResistantServer() {
        return isDialedWithQuantumResistantServer;
    }

    /**
     * The value set here is read back through isDialedWithNonNatted.
     */
    public void setDialedWithNonNatted(boolean isNonNatted) {
        this.isNonNatted = isNonNatted;
    }

    public boolean isDialedWithNonNatted() {
        return isNonNatted;
    }

    public boolean isDialedWithFreeNetwork() {
        return isDialedWithFreeNetwork;
    }

    public void setDialedWithFreeNetwork(boolean isDialedWithFreeNetwork) {
        this.isDialedWithFreeNetwork = isDialedWithFreeNetwork;
    }

    public boolean isDialedWithHybridNetwork() {
        return isDialedWithHybridNetwork;
    }

    public void setDialedWithHybridNetwork(boolean isDialedWithHybridNetwork) {
        this.isDialedWithHybridNetwork = isDialedWithHybridNetwork;
    }

    public UserType getAtomUserType() {
        return atomUserType;
    }

    public void setAtomUserType(UserType atomUserType) {
        this.atomUserType = atomUserType;
    }

    /**
     * Gets tracker blocker requested
     *
     * @return <code>true if tracker blocker is requested</code> otherwise <code>false</code>
     */
    public boolean isTrackerBlockerRequested() {
        return mIsTrackerBlockerRequested;
    }

    /**
     * Sets tracker blocker requested
     *
     * @param requested whether tracker blocker is requested
     */
    void setTrackerBlockerRequested(boolean requested) {
        mIsTrackerBlockerRequested = requested;
    }

    /**
     * Gets ad blocker requested
     *
     * @return <code>true if ad blocker is requested</code> otherwise <code>false</code>
     */
    public boolean isAdBlockerRequested() {
        return mIsAdBlockerRequested;
    }

    /**
     * Sets ad blocker requested
     *
     * @param requested whether ad blocker is requested
     */
    void setAdBlockerRequested(boolean requested) {
        mIsAdBlockerRequested = requested;
    }
}
