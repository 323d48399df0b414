package com.lorrovia.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.utb.PingsStats;

import org.json.JSONException;
import org.json.JSONObject;

class MPAnalyticsManager {

    /**
     * A static Context outlives any single activity, so the lint warning is suppressed here.
     * Holding an application context keeps this from pinning a screen in memory.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    /*
     * Builds and sends the "VPN unable to browse" analytics event from connection details,
     * timing, VPN and ping data. Nothing is sent when connectionDetails is null.
     */
    static void trackVpnUnableToBrowseEvent(AtomException atomException, ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties, PingsStats pingsStats) throws JSONException {
        JSONObject properties = new JSONObject();
        if(atomException != null) {
            properties.put("Sdk_ErrorMessage", atomException.getMessage());
            properties.put("Sdk_ErrorCode", atomException.getCode());
            // Inner error details are added only when the wrapped exception is itself an
            // AtomException. Any other wrapped type contributes nothing beyond the outer message
            // and code.
            if (atomException.getException() != null && atomException.getException() instanceof AtomException) {
                AtomException innerException = (AtomException) atomException.getException();
                properties.put("Sdk_InnerExceptionErrorMessage", innerException.getErrorMessage());
                properties.put("Sdk_InnerExceptionErrorCode", innerException.getCode());
            }
        }

        // Every property, including the exception fields added above, is sent only from inside
        // this block. A null connectionDetails means no event is tracked at all.
        if(connectionDetails != null){
            // The time taken to generate the user is reported only alongside a non-empty UUID.
            if(!TextUtils.isEmpty(connectionDetails.getUUID())){
                properties.put("Sdk_Uuid", connectionDetails.getUUID());
                properties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // The whole speed-test and selection block is skipped when the connection method is
            // "Manual", compared without regard to case. Those keys are then absent from the
            // event, apart from the fastest-server time re-added below.
            if(!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")){

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    // An empty string is sent instead of leaving the key out, so this key is
                    // always present for non-manual connections. The same applies to server type
                    // and speed-test response below.
                    properties.put("Sdk_SpeedTestMethod", "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                // The smart-dialing and optimization flags are reported only for the "Params"
                // method; other non-manual methods omit them.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Server type, speed-test response and the three fastest servers are reported only
                // when smart dialing is off. With smart dialing on, none of these keys are sent.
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
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        properties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        properties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());
                    }
                    properties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                    properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
                }
            }
            // JSONObject.put replaces an existing key, so this overwrites the value set inside the
            // non-manual branch with the same getter's result; the key is therefore present for
            // every connection method, including "Manual".
            properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }else{
                properties.put("Sdk_ServerAddress", "");
            }
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                properties.put("Sdk_ServerIP", connectionDetails.getServerIP());
            }else{
                properties.put("Sdk_ServerIP", "");
            }
            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                properties.put("Sdk_Psk", connectionDetails.getPSK());
            }
            properties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());
            properties.put("Sdk_IsDialedWithFreeNetwork",connectionDetails.isDialedWithFreeNetwork());
            properties.put("Sdk_IsDialedWithHybridNetwork",connectionDetails.isDialedWithHybridNetwork());
            properties.put("Sdk_IsTrackerBlockerRequested",connectionDetails.isTrackerBlockerRequested());
            properties.put("Sdk_IsAdBlockerRequested",connectionDetails.isAdBlockerRequested());
            properties.put("Sdk_IsDialedWithIP",isDialedWithIP(connectionDetails));
            properties.put("Sdk_IsMultiportEnabled",connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport",connectionDetails.isDialedWithMultiport());
            properties.put("Sdk_IsAutomaticPortEnabled",connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort",connectionDetails.getManualPort());
            // A dialed port of 0 is treated as "not dialed" and leaves the key out, while the
            // manual port is always sent, even when it is 0.
            if(connectionDetails.getDialedPort() != 0){
                properties.put("Sdk_DialedPort",connectionDetails.getDialedPort());
            }
            properties.put("Sdk_IsSplitTunnelingEnabled",connectionDetails.isSplitTunnelingEnabled());
            properties.put("Sdk_IsReverseSplitTunnelingEnabled",connectionDetails.isReverseSplitTunnelingEnabled());
            if(!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())){
                properties.put("Sdk_OVPNConfigVersion",connectionDetails.getOVPNConfigVersion());
            }
            properties.put("Sdk_ConnectionAttempts",connectionDetails.getConnectionAttempts());

            // This reads a saved flag through the static context. The context has to be assigned
            // before this method runs for the lookup to see the stored value.
            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext,"isReconnectingCalled"));
            properties.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
            properties.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
            if(connectionDetails.getRecommendedProtocol() != null){
                properties.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
            }

            // Quantum-resistant, protocol-switch and local-traffic settings come from
            // vpnProperties and are skipped when it is null. The dialed quantum-resistant flag
            // further down still comes from connectionDetails.
            if (vpnProperties != null) {
                properties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                properties.put("Sdk_IsProtocolSwitchEnabled",vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed",vpnProperties.isAllowedLocalNetworkTraffic());
            }
            if(connectionDetails.getProtocol() != null){
                properties.put("Sdk_DialedProtocol",connectionDetails.getProtocol().getName());
                if(!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())){
                    properties.put("Sdk_SelectedProtocol",connectionDetails.getSelectedProtocolName());
                    // The comparison ignores case, so a selected "TCP" and a dialed "tcp" count as
                    // the same protocol. The flag is set only when a selected protocol name
                    // exists.
                    if(connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())){
                        properties.put("Sdk_IsDialedWithSelectedProtocol",true);
                    }else{
                        properties.put("Sdk_IsDialedWithSelectedProtocol",false);
                    }
                }
                // The helper's returned object replaces properties, so every key added after this
                // line goes into whatever object it hands back, not necessarily the one built so
                // far.
                properties = applyTimeTakenProperties(properties, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }

            if(connectionDetails.getChannel() != null){
                properties.put("Sdk_ChannelId", connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName())) {
                    properties.put("Sdk_ChannelName", connectionDetails.getChannel().getName());
                }
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())) {
                    properties.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());
                }

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())) {
                    properties.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());
                }

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode())) {
                    properties.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
                }
            }
            if(connectionDetails.getCity() != null){
                properties.put("Sdk_CityId", connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                    properties.put("Sdk_CityName", connectionDetails.getCity().getName());
                }
            }

            properties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());
            // getTime and getDate are each called twice: once for the empty check and once for the
            // value. If they are computed at call time, the value sent can differ from the one
            // that was checked.
            if (!TextUtils.isEmpty(getTime())) {
                properties.put("time", getTime());
            }
            if (!TextUtils.isEmpty(getDate())) {
                properties.put("Sdk_DateOfEvent", getDate());
            }
            properties.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            properties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());
            properties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            applyServerFilterProperties(connectionDetails, properties);
            applyLastDialedProtocolProperties(connectionDetails, properties);
            applyConnectionTypeProperties(connectionDetails, properties);

            properties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            properties.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());
            if(connectionDetails.getDisconnectionMethodType() != null){
                properties.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }

            // Dedicated-DNS keys are added only for this connection type and are omitted for every
            // other type.
            if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
               applyMultipleDedicatedDNSProperties(properties, vpnProperties);
            }

            // Ping statistics are optional. When pingsStats is null, all of the packet and
            // round-trip keys are omitted rather than sent as zero.
            if(pingsStats != null){
                properties.put("Sdk_PacketsSent", pingsStats.getPacketsSent());
                properties.put("Sdk_PacketsReceived", pingsStats.getPacketsReceived());
                properties.put("Sdk_PacketsLost%", pingsStats.getPacketsLoss());
                properties.put("Sdk_RoundTripTimeMin", pingsStats.getRoundTripTimeMin());
                properties.put("Sdk_RoundTripTimeMax", pingsStats.getRoundTripTimeMax());
                properties.put("Sdk_RoundTripTimeAvg", pingsStats.getRoundTripTimeAvg());
                properties.put("Sdk_StandardDeviation", pingsStats.getStandardDeviation());
                properties.put("Sdk_PingAddress", pingsStats.getPingHost());
                properties.put("Sdk_PingRoute", pingsStats.getPingHostType().toString());
            }

            properties.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            properties.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            properties.put("Sdk_IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());
            properties.put("Sdk_IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());
            properties.put("Sdk_IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());
            properties.put("Sdk_IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());
            properties.put("Sdk_IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());
            properties.put("Sdk_IPTranslationRequested",connectionDetails.getIPTranslation());
            properties.put("Sdk_InternetCheckingAttempts",connectionDetails.getInternetCheckingAttempt());
            // The common parameters are merged last, after every event-specific key. Any key it
            // writes with the same name replaces the value set above.
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails,properties);

            // The event name is fixed. The property set varies with connection method, smart
            // dialing, protocol, channel and city, so downstream consumers must tolerate absent
            // keys.
            track("SDK_VPNUnableToBrowse", properties);
        }
    }

}
