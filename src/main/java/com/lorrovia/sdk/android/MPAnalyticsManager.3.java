package com.lorrovia.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import com.lorrovia.sdk.android.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the analytics property set for VPN disconnect and pause events and hands it to track
 * under a fixed event name; both builders write the same keys, except that the pause event adds
 * Sdk_PauseVPNTimer.
 */
class MPAnalyticsManager {

    /**
     * Static so the static builders can read saved preferences through Common.getSavedBoolean
     * without a Context parameter; it must be set before either builder runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    /**
     * Returns without tracking anything when connectionDetails is null. Any JSONException from put
     * propagates to the caller, and no event is tracked in that case. getConnectionMethod must not
     * be null, because equalsIgnoreCase is called on it directly.
     */
    static void trackVpnDisconnectedEvent(ConnectionDetails connectionDetails, AtomManager.TimeTaken vpnTimeTaken, VPNProperties vpnProperties) throws JSONException {
        JSONObject sdkProperties = new JSONObject();
        // The empty JSONObject is discarded on this path, so nothing is sent for a null input.
        if (connectionDetails == null) {
            return;
        }

        // Adding UUID and time taken to generate
        if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
            sdkProperties.put("Sdk_Uuid", connectionDetails.getUUID());
            sdkProperties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
        }

        // If connection method is not manual dial then adding other properties.
        if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
            // Adding speedtest method, country and smart dialing param for connect with params.

            if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                sdkProperties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
            } else {
                // An empty string is written rather than skipping the key, so every non-manual
                // event carries Sdk_SpeedTestMethod.
                sdkProperties.put("Sdk_SpeedTestMethod", "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                sdkProperties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
            }

            // The smart dialing and optimization flags are only meaningful for the "Params"
            // connection method, matched case-insensitively.
            if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                sdkProperties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());

                sdkProperties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());

                sdkProperties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());

                sdkProperties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
            }
          
            // This branch checks the smart dialing flag for every non-manual method, not only
            // "Params". When smart dialing is enabled, no server type or speed test keys are
            // written.
            if (!connectionDetails.isSmartDialingEnabled()) {
                if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                    sdkProperties.put("Sdk_ServerType", connectionDetails.getServerType());
                } else {
                    // As with the speed test method, an empty value is written so the key is
                    // always present in this branch.
                    sdkProperties.put("Sdk_ServerType", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                    sdkProperties.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                } else {
                    sdkProperties.put("Sdk_SpeedTestResponse", "");
                }
                // Putting speed test result server properties.
                sdkProperties.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                // Servers 2 and 3 are omitted when empty, but server 1 and the speed test code are
                // always put.
                if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                    sdkProperties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                }

                if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                    sdkProperties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());

                }

                // This key is written in the same branch as the speed test servers, so it is
                // absent whenever smart dialing is enabled or the method is manual.
                sdkProperties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
            }
        }

        // Total time taken to find fastest server
        sdkProperties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

        // Putting dialed server address
        if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
            sdkProperties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
        } else {
            // The key is always present and holds an empty string when no server address is known.
            sdkProperties.put("Sdk_ServerAddress", "");
        }

        // Putting dialed server IP
        if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
            sdkProperties.put("Sdk_ServerIP", connectionDetails.getServerIP());
        } else {
            sdkProperties.put("Sdk_ServerIP", "");
        }

        // User type.
        sdkProperties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

        sdkProperties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());

        sdkProperties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());

        sdkProperties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());

        sdkProperties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

        sdkProperties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

        sdkProperties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());

        sdkProperties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());

        sdkProperties.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());

        sdkProperties.put("Sdk_ManualPort", connectionDetails.getManualPort());

        // A dialed port of 0 is treated as "not dialed", so the key is left out instead of
        // reporting port 0.
        if (connectionDetails.getDialedPort() != 0) {
            sdkProperties.put("Sdk_DialedPort", connectionDetails.getDialedPort());
        }

        sdkProperties.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());

        sdkProperties.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());

        if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
            sdkProperties.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
        }

        // Setting connection attempts.
        sdkProperties.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

        // Recommended protocol properties.
        sdkProperties.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
        sdkProperties.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
        // Guards against a null recommended protocol; without it, getProtocol would throw.
        if (connectionDetails.getRecommendedProtocol() != null) {
            sdkProperties.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
        }

        // Putting VPN properties if provided
        if (vpnProperties != null) {

            // The three VPN property keys appear only when the caller passes VPNProperties. With a
            // null argument they are absent, not false.
            sdkProperties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());

            sdkProperties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());

            sdkProperties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
        }

        // Without a dialed protocol, the dialed, selected and time-taken protocol keys are all
        // skipped.
        if (connectionDetails.getProtocol() != null) {
            sdkProperties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
            if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                // Putting selected protocol and whether dialed with same.
                sdkProperties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
              
                // Matching is case-insensitive; for example, a selected name "tcp" against a
                // dialed name "TCP" reports true.
                if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                    sdkProperties.put("Sdk_IsDialedWithSelectedProtocol", true);
                } else {
                    sdkProperties.put("Sdk_IsDialedWithSelectedProtocol", false);
                }
            }

            // applyTimeTakenProperties returns the object that every later put writes to, so the
            // reassignment has to stay.
            sdkProperties = applyTimeTakenProperties(sdkProperties, vpnTimeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
        }

        // Putting total time taken to connect
        sdkProperties.put("Sdk_TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());

        // Putting disconnection type
        sdkProperties.put("Sdk_IsDisconnectedFromNotification", connectionDetails.isDisconnectedFromNotification());

        sdkProperties.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

        sdkProperties.put("Sdk_TotalSessionLength", ConnectionDetails.getConnectionDetails().getTotalSessionLength());

        sdkProperties.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

        // Putting Selected channel properties.
        if (connectionDetails.getChannel() != null) {
            sdkProperties.put("Sdk_ChannelId", connectionDetails.getChannel().getId());
            if (!TextUtils.isEmpty(connectionDetails.getChannel().getName())) {
                sdkProperties.put("Sdk_ChannelName", connectionDetails.getChannel().getName());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())) {
                sdkProperties.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())) {
                sdkProperties.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode())) {
                sdkProperties.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
            }
        }

        // Putting selected City properties.
        if (connectionDetails.getCity() != null) {
            sdkProperties.put("Sdk_CityId", connectionDetails.getCity().getId());
            if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                sdkProperties.put("Sdk_CityName", connectionDetails.getCity().getName());
            }
        }


        sdkProperties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());

        // Reads a persisted flag through the static context rather than a value on
        // connectionDetails.
        sdkProperties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

        sdkProperties.put("Sdk_DialedServer", connectionDetails.getDialedServer());

        sdkProperties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

        sdkProperties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

        // These helpers fill sdkProperties in place; their return values are not used.
        applyServerFilterProperties(connectionDetails, sdkProperties);

        applyLastDialedProtocolProperties(connectionDetails, sdkProperties);

        applyConnectionTypeProperties(connectionDetails, sdkProperties);

        sdkProperties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());

        sdkProperties.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());

        // The disconnection type is sent as its toString text and is omitted when no type is set.
        if (connectionDetails.getDisconnectionMethodType() != null) {
            sdkProperties.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
        }

        sdkProperties.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());

        sdkProperties.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());

        sdkProperties.put("Sdk_IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());

        sdkProperties.put("Sdk_IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());

        sdkProperties.put("Sdk_IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());

        sdkProperties.put("Sdk_IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());

        sdkProperties.put("Sdk_IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());

        sdkProperties.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

        // Dedicated DNS keys are added only for this one connection type, and they read
        // vpnProperties, which may be null here.
        if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
            applyMultipleDedicatedDNSProperties(sdkProperties, vpnProperties);
        }

        // getTime and getDate are each called twice, once for the check and once for the value.
        // The keys are omitted when the result is empty.
        if (!TextUtils.isEmpty(getTime())) {
            sdkProperties.put("time", getTime());
        }

        if (!TextUtils.isEmpty(getDate())) {
            sdkProperties.put("Sdk_DateOfEvent", getDate());
        }

        // Speed test request and response data are added after all connection keys. Any key it
        // puts with a name already used replaces the earlier value.
        putSpeedTestRequestResponseInProperties(sdkProperties);

        // Common parameters are added last, just before tracking. JSONObject.put replaces existing
        // values, so a common key sharing a name with one set above takes precedence.
        AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, sdkProperties);
        // The event name is the only thing distinguishing this payload from the pause payload,
        // apart from the pause timer.
        track("SDK_VPNDisconnected", sdkProperties);
    }

    /**
     * Mirrors trackVpnDisconnectedEvent key for key, adds Sdk_PauseVPNTimer, and sends the result
     * as "SDK_VPNPaused". Changes to the shared keys need to be made in both methods. It has the
     * same null return and JSONException behaviour.
     */
    static void trackVpnPausedEvent(ConnectionDetails connectionDetails, AtomManager.TimeTaken vpnTimeTaken, VPNProperties vpnProperties) throws JSONException {
        JSONObject sdkProperties = new JSONObject();
        if (connectionDetails == null) { return; }

        // Adding UUID and time taken to generate
        if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
            sdkProperties.put("Sdk_Uuid", connectionDetails.getUUID());
            sdkProperties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
        }

        // If connection method is not manual dial then adding other properties.
        if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
            // Adding speedtest method, country and smart dialing param for connect with parameters.
            if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                sdkProperties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
            } else {
                // An empty string keeps the key present for every non-manual method, as in the
                // disconnect event.
                sdkProperties.put("Sdk_SpeedTestMethod", "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                sdkProperties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
            }

            // The smart dialing and optimization flags are written only for "Params", matched
            // case-insensitively.
            if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                sdkProperties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());

                sdkProperties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());

                sdkProperties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());

                sdkProperties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
            }
           
            // This checks the smart dialing flag for all non-manual methods. When smart dialing is
            // enabled, the speed test server keys are absent.
            if (!connectionDetails.isSmartDialingEnabled()) {
                if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                    sdkProperties.put("Sdk_ServerType", connectionDetails.getServerType());
                } else {
                    sdkProperties.put("Sdk_ServerType", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                    sdkProperties.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                } else {
                    sdkProperties.put("Sdk_SpeedTestResponse", "");
                }
                // Putting speed test result server properties.
                sdkProperties.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                    sdkProperties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                }

                if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                    sdkProperties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());

                }

                sdkProperties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
            }
        }

        // Total time taken to find fastest server
        sdkProperties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

        // Putting dialed server address
        if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
            sdkProperties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
        } else {
            sdkProperties.put("Sdk_ServerAddress", "");
        }

        // Putting dialed server IP
        if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
            sdkProperties.put("Sdk_ServerIP", connectionDetails.getServerIP());
        } else {
            sdkProperties.put("Sdk_ServerIP", "");
        }

        // User type.
        sdkProperties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

        sdkProperties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());

        sdkProperties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());

        sdkProperties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());

        sdkProperties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

        sdkProperties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

        sdkProperties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());

        sdkProperties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());

        sdkProperties.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());

        sdkProperties.put("Sdk_ManualPort", connectionDetails.getManualPort());

        // A port of 0 means no dialed port, so the key is omitted.
        if (connectionDetails.getDialedPort() != 0) {
            sdkProperties.put("Sdk_DialedPort", connectionDetails.getDialedPort());
        }

        sdkProperties.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());

        sdkProperties.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());

        if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
            sdkProperties.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
        }

        // Setting connection attempts.
        sdkProperties.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

        // Recommended protocol properties.
        sdkProperties.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
        sdkProperties.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
        if (connectionDetails.getRecommendedProtocol() != null) {
            sdkProperties.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
        }

        // Putting VPN properties if provided
        if (vpnProperties != null) {
            // These keys are absent, not false, when vpnProperties is null.
            sdkProperties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());

            sdkProperties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());

            sdkProperties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
        }

        // A null protocol skips the protocol comparison and the time-taken keys.
        if (connectionDetails.getProtocol() != null) {
            sdkProperties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
            if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                // Putting selected protocol and whether dialed with same.
                sdkProperties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());

                // Case-insensitive match between the selected and dialed protocol names.
                if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                    sdkProperties.put("Sdk_IsDialedWithSelectedProtocol", true);
                } else {
                    sdkProperties.put("Sdk_IsDialedWithSelectedProtocol", false);
                }
            }

            // Later puts must target the object returned here.
            sdkProperties = applyTimeTakenProperties(sdkProperties, vpnTimeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
        }

        // Putting total time taken to connect
        sdkProperties.put("Sdk_TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());

        // Putting disconnection type
        sdkProperties.put("Sdk_IsDisconnectedFromNotification", connectionDetails.isDisconnectedFromNotification());

        sdkProperties.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

        sdkProperties.put("Sdk_TotalSessionLength", ConnectionDetails.getConnectionDetails().getTotalSessionLength());

        sdkProperties.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

        // Putting Selected channel properties.
        if (connectionDetails.getChannel() != null) {
            sdkProperties.put("Sdk_ChannelId", connectionDetails.getChannel().getId());
            if (!TextUtils.isEmpty(connectionDetails.getChannel().getName())) {
                sdkProperties.put("Sdk_ChannelName", connectionDetails.getChannel().getName());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())) {
                sdkProperties.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())) {
                sdkProperties.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode())) { sdkProperties.put("Sdk_CountryCode", connectionDetails.getChannel().getCode()); }
        }

        // Putting selected City properties.
        if (connectionDetails.getCity() != null) {
            sdkProperties.put("Sdk_CityId", connectionDetails.getCity().getId());
            if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                sdkProperties.put("Sdk_CityName", connectionDetails.getCity().getName());
            }
        }

        sdkProperties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());

        // Reads a persisted flag through the static context.
        sdkProperties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

        sdkProperties.put("Sdk_DialedServer", connectionDetails.getDialedServer());

        sdkProperties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

        sdkProperties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

        applyServerFilterProperties(connectionDetails, sdkProperties);

        applyLastDialedProtocolProperties(connectionDetails, sdkProperties);

        applyConnectionTypeProperties(connectionDetails, sdkProperties);

        sdkProperties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());

        sdkProperties.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());

        if (connectionDetails.getDisconnectionMethodType() != null) {
            sdkProperties.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
        }

        sdkProperties.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());

        sdkProperties.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());

        sdkProperties.put("Sdk_IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());

        sdkProperties.put("Sdk_IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());

        sdkProperties.put("Sdk_IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());

        sdkProperties.put("Sdk_IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());

        sdkProperties.put("Sdk_IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());

        sdkProperties.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

        // Only this connection type adds the dedicated DNS keys.
        if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
            applyMultipleDedicatedDNSProperties(sdkProperties, vpnProperties);
        }

        // Both values are omitted when empty; each getter is called twice.
        if (!TextUtils.isEmpty(getTime())) {
            sdkProperties.put("time", getTime());
        }

        if (!TextUtils.isEmpty(getDate())) {
            sdkProperties.put("Sdk_DateOfEvent", getDate());
        }

        // getPauseVPNTimer must not be null here, or name() throws. The enum constant's name is
        // sent, not a duration.
        sdkProperties.put("Sdk_PauseVPNTimer", ConnectionDetails.getConnectionDetails().getPauseVPNTimer().name());

        // Putting speed test API request and response.
        putSpeedTestRequestResponseInProperties(sdkProperties);

        // Common parameters go in last and replace any event key with the same name.
        AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, sdkProperties);
        track("SDK_VPNPaused", sdkProperties);
    }
}
