package com.lorrovia.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import com.lorrovia.sdk.android.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the property sets for the connect and disconnect analytics events from a
 * ConnectionDetails snapshot and hands them to track(). All state is static, so the session filter
 * below is shared by every caller in the process.
 */
class MPAnalyticsManager {

    /**
     * Held statically so Common.getSavedBoolean can read the reconnect flag; while it is null,
     * whatever getSavedBoolean does with a null context decides the reported value.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext = null;
    /**
     * Starts empty, so the first connect event is sent unless the session id is itself empty (or
     * null, which would throw in equalsIgnoreCase). Only trackVpnConnectEvent updates it.
     */
    private static String previousConnectSessionId = "";

    /**
     * Sends SDK_VPNConnect at most once per distinct session id; all properties are still built on
     * every call, and nothing is sent when connectionDetails is null. A JSONException from any put
     * aborts the event and reaches the caller.
     */
    static void trackVpnConnectEvent(ConnectionDetails connectionDetails, AtomManager.TimeTaken mTimeTaken, VPNProperties vpnProperties) throws JSONException {

        JSONObject properties = new JSONObject();

        if (connectionDetails != null) {

            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                properties.put("Sdk_Uuid", connectionDetails.getUUID());
                properties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // The connection method must be non-null here or this throws. Speed-test and selection
            // keys are reported only for non-"Manual" methods, compared ignoring case.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    // An empty string is written instead of leaving the key out, so the event
                    // always carries this key on non-manual connects.
                    properties.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry()))
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());

                // Smart-dialing and optimization flags are reported only for the "Params" method,
                // but the smart-dialing check below still decides whether speed-test details are
                // added for every non-manual method.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {

                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());

                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // With smart dialing on, the server type and speed-test results are left out
                // entirely rather than sent empty.
                if (!connectionDetails.isSmartDialingEnabled()) {

                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        properties.put("Sdk_ServerType", connectionDetails.getServerType());
                    } else {
                        properties.put("Sdk_ServerType", "");
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        properties.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        properties.put("Sdk_SpeedTestResponse", "");
                    }

                    // Written without an emptiness check, unlike servers 2 and 3. JSONObject.put
                    // removes the key when the value is null, so a null first server also leaves
                    // the key out.
                    properties.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2()))
                        properties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3()))
                        properties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());

                    properties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }
            // Written for every connection method, including "Manual", where no speed test is
            // recorded.
            properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());


            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }else {
                properties.put("Sdk_ServerAddress", "");
            }

            // The emptiness check reads the shared ConnectionDetails instance while the value
            // comes from the argument. The two can differ if the caller passes another object, so
            // the key may be set to that argument's null or empty IP.
            if(!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP()))
                properties.put("Sdk_ServerIP", connectionDetails.getServerIP());
            else
                properties.put("Sdk_ServerIP","");


            properties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

            properties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());

            properties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());


            properties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());
            properties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

            properties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            properties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());

            properties.put("Sdk_IsAutomaticPortEnabled",connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort",connectionDetails.getManualPort());

            // Zero is treated as "no port dialed", so the key is left out rather than sent as 0.
            if(connectionDetails.getDialedPort() != 0)
                properties.put("Sdk_DialedPort",connectionDetails.getDialedPort());

            properties.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            properties.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());


            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion()))
                properties.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());

            properties.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

            properties.put("Sdk_IsRecommendedProtocolEnabled",connectionDetails.isRecommendedProtocolEnabled());

            properties.put("Sdk_IsDialedWithRecommendedProtocol",connectionDetails.isDialedWithRecommendedProtocol());

            // Sends the protocol's getProtocol() value, while the dialed and selected protocols
            // below are reported by name.
            if(connectionDetails.getRecommendedProtocol() != null)
                properties.put("Sdk_RecommendedProtocol",connectionDetails.getRecommendedProtocol().getProtocol());

            // These three keys are present only when VPN properties were supplied; a null
            // vpnProperties is allowed here.
            if(vpnProperties != null) {
                properties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                properties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }

            if (connectionDetails.getProtocol() != null) {

                properties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());

                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    properties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());

                    // Compared ignoring case, so "IKEv2" and "ikev2" count as the same protocol.
                    // The flag is set only when a selected protocol name exists; otherwise the key
                    // is absent.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }

                // Needs the dialed protocol name, so timing properties are added only when a
                // protocol is known. The helper's return value replaces the local object.
                properties = applyTimeTakenProperties(properties, mTimeTaken, connectionDetails.getProtocol().getName(),vpnProperties);

            }

            if (connectionDetails.getChannel() != null) {

                properties.put("Sdk_ChannelId", connectionDetails.getChannel().getId());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    properties.put("Sdk_ChannelName", connectionDetails.getChannel().getName());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug()))
                    properties.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry()))
                    properties.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode()))
                    properties.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
            }

            if (connectionDetails.getCity() != null) {

                properties.put("Sdk_CityId", connectionDetails.getCity().getId());

                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    properties.put("Sdk_CityName", connectionDetails.getCity().getName());

            }

            properties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());

            // Reported from saved preferences through mContext rather than from connectionDetails,
            // so it reflects stored state at the time the event is built.
            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            // Falls back to the server address when no dialed server is recorded. The disconnect
            // event has no such fallback.
            if (!TextUtils.isEmpty(connectionDetails.getDialedServer()))
                properties.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            else
                properties.put("Sdk_DialedServer", connectionDetails.getServerAddress());


            properties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

            // getTime() is called twice, once for the check and once for the value, so the two
            // calls could give different results.
            if (!TextUtils.isEmpty(getTime()))
                properties.put("time", getTime());

            properties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            // The helpers below write into the same object in place, so any key they share with
            // earlier puts overwrites the earlier value.
            applyServerFilterProperties(connectionDetails, properties);

            applyLastDialedProtocolProperties(connectionDetails, properties);

            applyConnectionTypeProperties(connectionDetails, properties);

            properties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());

            properties.put("Sdk_IsConnectionOverConnection",connectionDetails.isConnectionOverConnection());

            if (connectionDetails.getDisconnectionMethodType() != null)
                properties.put("Sdk_DisconnectionType",connectionDetails.getDisconnectionMethodType().toString());

            properties.put("Sdk_IsUseFailoverEnabled",connectionDetails.isUseFailoverEnabled());

            properties.put("Sdk_IsAutoRedialEnabled",connectionDetails.isAutoRedialEnabled());

            properties.put("Sdk_IsAlwaysOnVPNTriggered",connectionDetails.isAlwaysOnVPNTriggered());

            properties.put("Sdk_IsOVPNObfuscatedSupported",connectionDetails.isOVPNObfuscatedSupported());

            properties.put("Sdk_IsDialedWithOVPNObfuscatedServer",connectionDetails.isDialedWithOVPNObfuscatedServer());

            properties.put("Sdk_IsDialedWithQuantumResistantServer",connectionDetails.isDialedQuantumResistantServer());
            properties.put("Sdk_IsDialedWithNonNatted",connectionDetails.isDialedWithNonNatted());
            properties.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

            // Only for the dedicated-DNS manual type. The returned object replaces properties
            // here; the disconnect path discards the return value.
            if(connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS){
                properties = applyMultipleDedicatedDNSProperties(properties,vpnProperties);
            }

            if(!TextUtils.isEmpty(getDate()))
                properties.put("Sdk_DateOfEvent",getDate());

            // The connect event is sent only once per session
            if(!previousConnectSessionId.equalsIgnoreCase(connectionDetails.getSessionId())){
                // Updated before the event is sent. If building the common parameters or tracking
                // fails, this session will not be retried.
                previousConnectSessionId = connectionDetails.getSessionId();

                // The common parameters are added last, so for any key also set above, whatever
                // the builder writes here wins.
                AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails,properties);
                track("SDK_VPNConnect",properties);
            }
        }
    }

    /**
     * Sends SDK_VPNDisconnected on every call, with no once-per-session filter. It reports the
     * same base properties as the connect event plus session length, time to connect and
     * disconnect flags. Nothing is sent for a null connectionDetails.
     */
    static void trackVpnDisconnectedEvent(ConnectionDetails connectionDetails,VPNProperties vpnProperties) throws JSONException {

        JSONObject properties = new JSONObject();

        if (connectionDetails != null) {

            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                properties.put("Sdk_Uuid", connectionDetails.getUUID());
                properties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    properties.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry()))
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {

                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());

                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                if (!connectionDetails.isSmartDialingEnabled()) {

                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        properties.put("Sdk_ServerType", connectionDetails.getServerType());
                    } else {
                        properties.put("Sdk_ServerType", "");
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        properties.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        properties.put("Sdk_SpeedTestResponse", "");
                    }

                    properties.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2()))
                        properties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3()))
                        properties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());

                    properties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }
            properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            } else {
                properties.put("Sdk_ServerAddress", "");
            }

            // As in the connect event, the check reads the shared instance while the value comes
            // from the argument.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP()))
                properties.put("Sdk_ServerIP", connectionDetails.getServerIP());
            else
                properties.put("Sdk_ServerIP", "");

            properties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

            properties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());

            properties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());

            properties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());
            properties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

            properties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            properties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());

            properties.put("Sdk_IsAutomaticPortEnabled",connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort",connectionDetails.getManualPort());

            if(connectionDetails.getDialedPort() != 0)
                properties.put("Sdk_DialedPort",connectionDetails.getDialedPort());

            properties.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            properties.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion()))
                properties.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());

            properties.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

            properties.put("Sdk_IsRecommendedProtocolEnabled",connectionDetails.isRecommendedProtocolEnabled());

            properties.put("Sdk_IsDialedWithRecommendedProtocol",connectionDetails.isDialedWithRecommendedProtocol());

            if(connectionDetails.getRecommendedProtocol() != null)
                properties.put("Sdk_RecommendedProtocol",connectionDetails.getRecommendedProtocol().getProtocol());

            if(vpnProperties != null) {
                properties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                properties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }

            // Unlike the connect event, no time-taken properties are added here.
            if (connectionDetails.getProtocol() != null) {

                properties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());

                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    properties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());

                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }
            }


            properties.put("Sdk_TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());

            properties.put("Sdk_IsDisconnectedFromNotification",connectionDetails.isDisconnectedFromNotification());

            // Read from the shared ConnectionDetails instance, not the argument. The same key is
            // written again two lines below, and the second put simply overwrites the first.
            properties.put("Sdk_IsDisconnectedManually",ConnectionDetails.getConnectionDetails().isDisconnectedManually());

            // Also read from the shared instance rather than the argument.
            properties.put("Sdk_TotalSessionLength",ConnectionDetails.getConnectionDetails().getTotalSessionLength());

            properties.put("Sdk_IsDisconnectedManually",ConnectionDetails.getConnectionDetails().isDisconnectedManually());

            if (connectionDetails.getChannel() != null) {

                properties.put("Sdk_ChannelId", connectionDetails.getChannel().getId());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    properties.put("Sdk_ChannelName", connectionDetails.getChannel().getName());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug()))
                    properties.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry()))
                    properties.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode()))
                    properties.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
            }

            if (connectionDetails.getCity() != null) {

                properties.put("Sdk_CityId", connectionDetails.getCity().getId());

                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    properties.put("Sdk_CityName", connectionDetails.getCity().getName());

            }

            properties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());

            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            // No fallback to the server address here, so a null dialed server leaves the key out
            // of the event.
            properties.put("Sdk_DialedServer", connectionDetails.getDialedServer());

            properties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());


            properties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            applyServerFilterProperties(connectionDetails, properties);

            applyLastDialedProtocolProperties(connectionDetails, properties);

            applyConnectionTypeProperties(connectionDetails, properties);

            properties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());

            properties.put("Sdk_IsConnectionOverConnection",connectionDetails.isConnectionOverConnection());

            if (connectionDetails.getDisconnectionMethodType() != null)
                properties.put("Sdk_DisconnectionType",connectionDetails.getDisconnectionMethodType().toString());

            properties.put("Sdk_IsUseFailoverEnabled",connectionDetails.isUseFailoverEnabled());

            properties.put("Sdk_IsAutoRedialEnabled",connectionDetails.isAutoRedialEnabled());

            properties.put("Sdk_IsAlwaysOnVPNTriggered",connectionDetails.isAlwaysOnVPNTriggered());

            properties.put("Sdk_IsOVPNObfuscatedSupported",connectionDetails.isOVPNObfuscatedSupported());

            properties.put("Sdk_IsDialedWithOVPNObfuscatedServer",connectionDetails.isDialedWithOVPNObfuscatedServer());

            properties.put("Sdk_IsDialedWithQuantumResistantServer",connectionDetails.isDialedQuantumResistantServer());

            properties.put("Sdk_IsDialedWithNonNatted",connectionDetails.isDialedWithNonNatted());

            properties.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

            if(connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS){
                // The returned object is ignored, so only changes made in place to properties
                // reach the event.
                applyMultipleDedicatedDNSProperties(properties,vpnProperties);
            }

            if (!TextUtils.isEmpty(getTime()))
                properties.put("time", getTime());

            if(!TextUtils.isEmpty(getDate()))
                properties.put("Sdk_DateOfEvent",getDate());

            // Runs after the date and time are set and before the common parameters, so the common
            // builder can still overwrite any speed-test key it also writes.
            putSpeedTestRequestResponseInProperties(properties);

            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails,properties);
            track("SDK_VPNDisconnected",properties);
        }
    }

}
