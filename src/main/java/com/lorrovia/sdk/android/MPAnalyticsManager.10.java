package com.lorrovia.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.shield.model.AtomShieldMPStats;
import com.lorrovia.sdk.android.utb.PingsStats;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds Mixpanel event payloads from connection state and sends them through track(). All members
 * are static, so state is shared process-wide.
 */
class MPAnalyticsManager {

    /**
     * A static Context can outlive an Activity, so the lint warning is suppressed here.
     * Common.getSavedBoolean and the speed test lookups read preferences through this field.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    @SuppressLint("StaticFieldLeak")
    private static MixpanelAPI mixpanelAPI;

    /**
     * Throws JSONException from JSONObject.put. Nothing is tracked when connectionDetails is null,
     * because the event is sent only inside that branch. timeTaken is dereferenced without a check
     * once connectionDetails is non-null, so a null timeTaken throws NullPointerException.
     */
    static void trackVpnConnectedSpeedEvent(final ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties) throws JSONException {
        JSONObject properties = new JSONObject();
        if (connectionDetails != null) {
            // The UUID and the time taken to generate the user are reported together, and only
            // when a UUID exists.
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                properties.put("Sdk_Uuid", connectionDetails.getUUID());
                properties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // getConnectionMethod() must not be null here, or equalsIgnoreCase throws. Speed test
            // and server selection fields apply only to non-"Manual" methods, compared
            // case-insensitively.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    properties.put("Sdk_SpeedTestMethod", "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }
                // The smart dialing and optimization flags are reported only for the "Params"
                // method.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                // The speed test server details are recorded only when smart dialing is off.
                // Missing strings become "" so that the keys are always present in that case.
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
                    // Server 1 is put unconditionally. JSONObject.put with a null value removes
                    // the key, so a null server 1 leaves the key absent. Servers 2 and 3 are added
                    // only when non-empty.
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
            // The emptiness check reads the static ConnectionDetails.getConnectionDetails()
            // instance, but the value put comes from the connectionDetails argument. When they are
            // different objects, the key can receive the argument's value even though the check
            // looked at the other instance.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                properties.put("Sdk_ServerIP", connectionDetails.getServerIP());
            } else {
                properties.put("Sdk_ServerIP", "");
            }
            if (!TextUtils.isEmpty(connectionDetails.getPSK())) {
                properties.put("Sdk_Psk", connectionDetails.getPSK());
            }
            properties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

            properties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());
            properties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());
            properties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());
            properties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

            properties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            properties.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // Zero is treated as "no port dialed", so the key is omitted.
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
                properties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }
            if (connectionDetails.getProtocol() != null) {
                properties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    properties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    // True when the selected protocol name matches the dialed protocol name,
                    // ignoring case. This is only set when a selected name exists.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }
                // Time-taken fields are added only when a protocol is present. Their total depends
                // on the dialed protocol name.
                properties = applyTimeTakenProperties(properties, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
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
            // This reads the saved "isReconnectingCalled" flag through mContext, not from
            // connectionDetails.
            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));
            // Falls back to the server address when no dialed server is recorded, so the key is
            // always filled from one of the two.
            if (!TextUtils.isEmpty(connectionDetails.getDialedServer())) {
                properties.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            } else {
                properties.put("Sdk_DialedServer", connectionDetails.getServerAddress());
            }
            properties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());
            properties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());
            // These helpers mutate and return the same JSONObject. Reassigning properties keeps
            // the call shape uniform.
            properties = applyServerFilterProperties(connectionDetails, properties);
            properties = applyLastDialedProtocolProperties(connectionDetails, properties);
            properties = applyConnectionTypeProperties(connectionDetails, properties);

            properties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            properties.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());
            if (connectionDetails.getDisconnectionMethodType() != null) {
                properties.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }

            properties.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            properties.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());

            properties.put("Sdk_ConnectionSpeedIperf", connectionDetails.getIperfConnectionSpeed());
            // The unit is fixed as bits per second, matching the value from
            // getIperfConnectionSpeed.
            properties.put("Sdk_ConnectionSpeedIperfUnit", "bits/sec");
            properties.put("Sdk_ConnectionSpeedIperfServer", connectionDetails.getIperfConnectionServerAddress());
            properties.put("Sdk_ConnectionSpeedIperfPort", connectionDetails.getIperfConnectionPort());
            properties.put("Sdk_TotalTimeTakenToGetConnectionSpeedResponse", timeTaken.getTimeTakenToGetConnectionSpeedResponse());

            // getTime() returns only the date followed by a literal 'T', with no clock part, for
            // example "2024-01-31T". It returns "" on failure, in which case the key is skipped.
            if (!TextUtils.isEmpty(getTime())) {
                properties.put("time", getTime());
            }
            if (!TextUtils.isEmpty(getDate())) {
                properties.put("Sdk_DateOfEvent", getDate());
            }
            // Common parameters are added last. Any keys they share with the properties above are
            // written after them.
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, properties);
            track("SDK_VPNConnectedSpeed", properties);
        }
    }

    /**
     * getVPNConnectedProperties supplies the base payload. The socket stats are added only when
     * stats is non-null.
     */
    static void trackAtomShieldSuccess(final ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties, AtomShieldMPStats stats) throws JSONException {
        JSONObject properties = getVPNConnectedProperties(connectionDetails, timeTaken, vpnProperties);
        if (stats != null) {
            properties.put("Sdk_AtomShieldSocketIP", stats.getSocketIP());
            properties.put("Sdk_AtomShieldSocketPort", stats.getSocketPort());
            properties.put("Sdk_AtomShieldSocketResponse", stats.getSocketResponse());
            // The feature types are sent as the structure produced by Common.getJSONAsTree, not as
            // a plain string.
            properties.put("Sdk_AtomShieldFeatureTypes", Common.getJSONAsTree(stats.getFeatureType()));
        }
        track("SDK_AtomShieldSuccess", properties);
    }

    /**
     * Same base payload as the success event, but carries the error message, the inner error
     * message and the error code instead of the socket response.
     */
    static void trackAtomShieldFailed(final ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties, AtomShieldMPStats stats) throws JSONException {
        JSONObject properties = getVPNConnectedProperties(connectionDetails, timeTaken, vpnProperties);
        if (stats != null) {
            properties.put("Sdk_AtomShieldSocketIP", stats.getSocketIP());
            properties.put("Sdk_AtomShieldSocketPort", stats.getSocketPort());
            properties.put("Sdk_AtomShieldSocketInnerErrorMessage", stats.getSocketErrorInnerMessage());
            properties.put("Sdk_AtomShieldSocketErrorMessage", stats.getSocketErrorMessage());
            properties.put("Sdk_AtomShieldSocketErrorCode", stats.getSocketErrorCode());
            properties.put("Sdk_AtomShieldFeatureTypes", Common.getJSONAsTree(stats.getFeatureType()));
        }
        track("SDK_AtomShieldFailed", properties);
    }

    /**
     * Sends the event even when both arguments are null, in which case the payload is empty.
     * getPingHostType() must be non-null when pingsStats is given.
     */
    static void trackPingStatsEvent(final PingsStats pingsStats, ConnectionDetails connectionDetails) throws JSONException {
        JSONObject properties = new JSONObject();
        if (pingsStats != null) {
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
        if (connectionDetails != null) {
            properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
        }
        track("SDK_PingStats", properties);
    }

    /**
     * Copies keys from each object in argument order, so later objects overwrite earlier ones on
     * duplicate keys. For example, {a:1} then {a:2} gives {a:2}. A null element throws inside the
     * try. Any exception stops the merge silently and returns whatever was copied so far.
     */
    static JSONObject getMergedProperties(JSONObject... objects) {
        JSONObject mergedJSONObject = new JSONObject();
        try {
            if (objects != null) {
                for (JSONObject jsonObject : objects) {
                    Iterator<String> iterator = jsonObject.keys();
                    if (iterator != null) {
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            mergedJSONObject.put(key, jsonObject.get(key));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // The merged result is logged through Common.printJSON before it is returned.
        Common.printJSON("MPAnalyticsManager.getMergedProperties()", mergedJSONObject);
        return mergedJSONObject;
    }

    /**
     * Formats the current instant in UTC with a US locale, so the output does not depend on the
     * device locale or time zone. It returns "" on any exception.
     */
    private static String getTime() {
        try {
            String dateTime;
            final DateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date date = new Date();
            dateTime = dateFormat.format(date);

            return dateTime;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same as getTime() but without the trailing 'T', for example "2024-01-31" in UTC.
     */
    private static String getDate() {
        try {
            String dateTime;
            final DateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date date = new Date();
            dateTime = dateFormat.format(date);

            return dateTime;
        } catch (Exception e) {
            return "";
        }
    }

    static MixpanelAPI getMixpanelAPI() {
        return mixpanelAPI;
    }

    /**
     * A null connection type leaves the key absent rather than set to null.
     */
    private static JSONObject applyConnectionTypeProperties(final ConnectionDetails connectionDetails, final JSONObject properties) throws JSONException {
        if (connectionDetails.getConnectionType() != null) {
            properties.put("Sdk_ConnectionType", connectionDetails.getConnectionType().toString());
        }
        return properties;
    }

    private static JSONObject applyServerFilterProperties(final ConnectionDetails connectionDetails, final JSONObject properties) throws JSONException {
        properties.put("Sdk_NASIdentifier", connectionDetails.getNasIdentifier());
        properties.put("Sdk_IsFilterEnabled", connectionDetails.isFilterEnabled());
        // Provided filters are serialised through Common.getJSON before they are stored.
        properties.put("Sdk_ProvidedFilters", Common.getJSON(connectionDetails.getProvidedFilters()));
        properties.put("Sdk_IsDialedWithFilter", connectionDetails.isFiltered());
        return properties;
    }

    private static JSONObject applyLastDialedProtocolProperties(final ConnectionDetails connectionDetails, final JSONObject properties) throws JSONException {
        properties.put("Sdk_LastDialedProtocol", connectionDetails.getLastDialedProtocolSlug());
        properties.put("Sdk_IsDialedWithLastDialedProtocol", connectionDetails.isDialedWithLastDialedProtocol());
        properties.put("Sdk_IsDialWithLastDialedProtocolEnabled", connectionDetails.isDialWithLastDialedProtocolEnabled());
        return properties;
    }

    /**
     * The total always includes the server queue build time. The internet check time is added only
     * when doCheckInternetConnectivity is set. The multiport scan time is added only for "TCP",
     * compared case-insensitively. For example, check 1.5 + scan 2.0 + queue 0.5 gives 4.0. Other
     * timings are reported but not summed. Exceptions are swallowed, leaving whatever keys were
     * already written.
     */
    private static JSONObject applyTimeTakenProperties(JSONObject properties, AtomManager.TimeTaken timeTaken, String dialedProtocol, VPNProperties vpnProperties) {
        try {
            properties.put("Sdk_TimeTakenToCheckInternet", timeTaken.getTimeTakenToCheckInternet());
            properties.put("Sdk_TimeTakenToBuildServerQueue", timeTaken.getTimeTakenToBuildServerQueue());
            properties.put("Sdk_TimeTakenToMultiportScan", timeTaken.getTimeTakenToMultiPortScan());
            properties.put("Sdk_TimeTakenToValidateHost", timeTaken.getTimeTakenToValidateHost());
            properties.put("Sdk_TimeTakenToOptimize", timeTaken.getTimeTakenToOptimize());
            properties.put("Sdk_TimeTakenToInitiateCOC", timeTaken.getTimeTakenToInitiateCOC());
            double totalTimeTaken = 0.0;
            // A null vpnProperties skips the internet check term instead of failing.
            if (vpnProperties != null && vpnProperties.doCheckInternetConnectivity) {
                totalTimeTaken = timeTaken.getTimeTakenToCheckInternet() + totalTimeTaken;
            }
            if (!TextUtils.isEmpty(dialedProtocol) && dialedProtocol.equalsIgnoreCase("TCP")) {
                totalTimeTaken = totalTimeTaken + timeTaken.getTimeTakenToMultiPortScan();
            }
            properties.put("Sdk_TotalTimeTakenBySDK", totalTimeTaken + timeTaken.getTimeTakenToBuildServerQueue());
        } catch (Exception e) {
        }
        return properties;
    }

    /**
     * A null vpnProperties throws inside the try, which prints the stack trace and returns
     * properties unchanged.
     */
    private static JSONObject applyWireGuardProperties(JSONObject properties, VPNProperties vpnProperties) {
        try {
            properties.put("Sdk_WireGuardClientPublicKey", vpnProperties.getWireguardPublicKey());
            properties.put("Sdk_WireGuardServerConfiguration", vpnProperties.getLastWireGuardConfiguration());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    private static JSONObject applyMultipleDedicatedDNSProperties(JSONObject properties, VPNProperties vpnProperties) {
        try {
            // A null protocol on VPNProperties is reported as automatic protocol selection.
            if (vpnProperties.getProtocol() == null) {
                properties.put("Sdk_IsSelectedProtocolAutomatic", true);
            } else {
                properties.put("Sdk_IsSelectedProtocolAutomatic", false);
            }
            // The DNS lists come from the shared static ConnectionDetails instance, not from any
            // argument.
            properties.put("Sdk_UserProvidedDedicatedDNS", ConnectionDetails.getConnectionDetails().userProvidedDNSList);
            properties.put("Sdk_ProcessedDedicatedDNS", ConnectionDetails.getConnectionDetails().processedDNSList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * True if either the dialed server or the server address is a valid IPv4 address, according to
     * Common.validateIPv4Address. Empty values are skipped before validation.
     */
    private static boolean isDialedWithIP(final ConnectionDetails connectionDetails) {
        final String dialedServer = connectionDetails.getDialedServer();
        final String serverAddress = connectionDetails.getServerAddress();
        return (!TextUtils.isEmpty(dialedServer) && Common.validateIPv4Address(dialedServer)) || (!TextUtils.isEmpty(serverAddress) && Common.validateIPv4Address(serverAddress));
    }

    /**
     * Does nothing when mContext is null. A saved value that is not valid JSON throws
     * JSONException and is caught. When the request is missing the key is omitted, while a missing
     * response is stored as "".
     */
    private static void putSpeedTestRequestResponseInProperties(final JSONObject properties) {
        try {
            if (mContext != null) {
                // attach the saved speed test request and response
                String savedData = Common.getSaveData(mContext, "key_speed_test_request");
                if (!(savedData == null || savedData.isEmpty())) {
                    properties.put("Sdk_APIHttpRequestBody", new JSONObject(savedData));
                }
                savedData = Common.getSaveData(mContext, "key_speed_test_response");
                if (!(savedData == null || savedData.isEmpty())) {
                    properties.put("Sdk_APIHttpResponse", new JSONObject(savedData));
                } else {
                    properties.put("Sdk_APIHttpResponse", "");
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

}
