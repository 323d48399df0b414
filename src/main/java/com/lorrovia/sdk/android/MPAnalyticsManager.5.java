package com.lorrovia.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends the analytics event for a failed VPN connection attempt. Context and the last
 * reported session id are held statically, so they are shared by every caller in the process.
 */
class MPAnalyticsManager {
    /**
     * The stored context is read when the reconnect flag is looked up from saved preferences; it
     * must be set before an event is built, or that lookup runs without a context.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    private static String previousUTCSessionId = "";

    /**
     * Nothing is sent when connectionDetails is null; the exception details gathered first are
     * then discarded. A null exception only omits the error fields.
     */
    static void trackVpnUnableToConnectEvent(AtomException e, ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties) throws JSONException {

        JSONObject properties = new JSONObject();

        if (e != null) {
            properties.put("Sdk_ErrorMessage", e.getMessage());
            properties.put("Sdk_ErrorCode", e.getCode());
            // Only an inner exception that is itself an AtomException adds inner error fields; any
            // other cause is ignored.
            if (e.getException() != null && e.getException() instanceof AtomException) {
                AtomException exception = (AtomException) e.getException();
                properties.put("Sdk_InnerExceptionErrorMessage", exception.getErrorMessage());
                properties.put("Sdk_InnerExceptionErrorCode", exception.getCode());
            }
        }

        if (connectionDetails != null) {

            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                properties.put("Sdk_Uuid", connectionDetails.getUUID());
                properties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            // Speed test and country fields are recorded only for non-manual connections. A null
            // connection method throws here rather than being treated as manual.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    // An empty string is written instead of omitting the key, so these fields are
                    // always present for non-manual attempts.
                    properties.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                // Smart dialing and optimization flags are reported only for the "Params"
                // connection method.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Server type and speed test results are reported only when smart dialing is off.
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

                    // Server 1 is written without an emptiness check, unlike servers 2 and 3,
                    // which are skipped when empty.
                    properties.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        properties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        properties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());
                    }

                    properties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }


            }

            properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            } else {
                properties.put("Sdk_ServerAddress", "");
            }

            // The emptiness check reads the shared instance from
            // ConnectionDetails.getConnectionDetails(), while the value written comes from the
            // argument, so the two may differ if they are not the same object.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                properties.put("Sdk_ServerIP", connectionDetails.getServerIP());
            } else {
                properties.put("Sdk_ServerIP", "");
            }

            properties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

            properties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());

            properties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());

            properties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());

            properties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

            properties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            properties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            properties.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // A dialed port of 0 is treated as unset and omitted.
            if (connectionDetails.getDialedPort() != 0) {
                properties.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            }

            properties.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());

            properties.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                properties.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }

            properties.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

            properties.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());

            properties.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());

            if (connectionDetails.getRecommendedProtocol() != null) {
                properties.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
            }

            if (vpnProperties != null) {
                properties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                properties.put("Sdk_IsProtocolSwitchEnabled",vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed",vpnProperties.isAllowedLocalNetworkTraffic());
            }

            if (connectionDetails.getProtocol() != null) {
                properties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());

                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    properties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    // The selected and dialed protocol names are compared ignoring case, so "TCP"
                    // and "tcp" count as the same protocol.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else
                        properties.put("Sdk_IsDialedWithSelectedProtocol", false);
                }


                // Timing fields depend on the dialed protocol name, so they are added only when a
                // protocol is set; the returned object replaces the one built so far.
                properties = applyTimeTakenProperties(properties, timeTaken, connectionDetails.getProtocol().getName(),vpnProperties);


            }

            if (connectionDetails.getChannel() != null) {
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

            if (connectionDetails.getCity() != null) {
                properties.put("Sdk_CityId", connectionDetails.getCity().getId());

                if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                    properties.put("Sdk_CityName", connectionDetails.getCity().getName());
                }
            }

            properties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());

            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            // getTime() and getDate() are each called twice; if they change between calls, the
            // stored value may differ from the one that was checked.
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

            if (connectionDetails.getDisconnectionMethodType() != null) {
                properties.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }

            properties.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            properties.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            properties.put("Sdk_IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());
            properties.put("Sdk_IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());
            properties.put("Sdk_IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());
            properties.put("Sdk_IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());
            properties.put("Sdk_IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());
            properties.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

            // Dedicated DNS fields are added only for the MANUAL_WITH_DEDICATED_DNS connection
            // type.
            if (connectionDetails.getConnectionType() == com.lorrovia.sdk.android.ConnectionType.MANUAL_WITH_DEDICATED_DNS)
                applyMultipleDedicatedDNSProperties(properties, vpnProperties);

            // Speed test request and response details are added last, after the shared helpers, so
            // any key they share with earlier steps takes these values.
            putSpeedTestRequestResponseInProperties(properties);

            // Send the event only once per session
            if (!previousUTCSessionId.equalsIgnoreCase(connectionDetails.getSessionId())) {
                previousUTCSessionId = connectionDetails.getSessionId();
                AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, properties);
                track("SDK_VPNUnableToConnect", properties);
            }
        }
    }
}
