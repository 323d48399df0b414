package com.lorrovia.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import com.lorrovia.sdk.android.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

class MPAnalyticsManager {

    /**
     * This holds a Context in a static field, which lint flags as a possible leak. Storing the
     * application context keeps the reference from pinning an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    // Session id of the last cancelled connection that was tracked, so each session is reported once
    private static String previousCancelledSessionId = "";

    /**
     * Builds and sends the resume event from the current connection details. Nothing is built or
     * sent when connectionDetails is null. A JSONException from any put goes to the caller, and
     * then nothing is tracked.
     */
    static void trackVpnResumeEvent(ConnectionDetails connectionDetails,
                                    AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties) throws JSONException {

        JSONObject jsonObject = new JSONObject();

        if (connectionDetails != null) {
            // The time taken to generate the user is sent only together with a non-empty UUID.
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            // Connections whose method is "Manual" skip all speed-test and server-selection keys.
            // getConnectionMethod() must not return null here, or the call throws.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                // The smart-dialing and optimization flags are sent only when the method is
                // "Params". Any other non-manual method leaves them out.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Server type and speed-test results are sent only when smart dialing is off.
                // Empty values are sent as "" so the keys always appear together.
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put("Sdk_ServerType", connectionDetails.getServerType());
                    } else {
                        jsonObject.put("Sdk_ServerType", "");
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put("Sdk_SpeedTestResponse", "");
                    }

                    // This is put without an emptiness check. JSONObject.put removes the key when
                    // the value is null, so a missing first server leaves the key out.
                    jsonObject.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());
                    }

                    jsonObject.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }

            jsonObject.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            } else {
                jsonObject.put("Sdk_ServerAddress", "");
            }

            // The emptiness check reads the shared ConnectionDetails instance, but the value
            // written comes from the parameter. The two can differ when a caller passes another
            // instance.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put("Sdk_ServerIP", connectionDetails.getServerIP());
            } else {
                jsonObject.put("Sdk_ServerIP", "");
            }

            jsonObject.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

            jsonObject.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());
            jsonObject.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());

            jsonObject.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());
            jsonObject.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

            jsonObject.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            jsonObject.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            jsonObject.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            jsonObject.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            jsonObject.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // A dialed port of 0 is treated as unset and left out.
            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            }
            jsonObject.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            jsonObject.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

            jsonObject.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
            }

            // These three flags are left out entirely when no vpnProperties is passed, rather than
            // sent as false.
            if (vpnProperties != null) {
                jsonObject.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                jsonObject.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                jsonObject.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }

            if (connectionDetails.getProtocol() != null) {

                jsonObject.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());

                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    // The comparison ignores case, so "TCP" and "tcp" count as the same protocol.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }

                // The result is assigned back, so any object the helper returns replaces the one
                // being built. The timing keys are added only when a dialed protocol is known.
                jsonObject = applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }

            jsonObject.put("Sdk_TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());

            jsonObject.put("Sdk_IsDisconnectedFromNotification", connectionDetails.isDisconnectedFromNotification());
            // From here on, values come from the shared ConnectionDetails instance rather than
            // from the parameter. A repeated key overwrites the earlier value, so only one
            // Sdk_IsDisconnectedManually reaches the event.
            jsonObject.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());
            jsonObject.put("Sdk_TotalSessionLength", ConnectionDetails.getConnectionDetails().getTotalSessionLength());
            jsonObject.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

            // Channel and city ids are sent whenever the object exists. Their name, slug and code
            // strings are sent only when they are non-empty.
            if (connectionDetails.getChannel() != null) {

                jsonObject.put("Sdk_ChannelId", connectionDetails.getChannel().getId());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName())) {
                    jsonObject.put("Sdk_ChannelName", connectionDetails.getChannel().getName());
                }

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())) {
                    jsonObject.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());
                }

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())) {
                    jsonObject.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());
                }

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode())) {
                    jsonObject.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
                }
            }

            if (connectionDetails.getCity() != null) {

                jsonObject.put("Sdk_CityId", connectionDetails.getCity().getId());

                if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                    jsonObject.put("Sdk_CityName", connectionDetails.getCity().getName());
                }
            }

            jsonObject.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());
            // This reads a persisted flag through the static context. mContext must have been set
            // before any event is tracked.
            jsonObject.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));
            jsonObject.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            jsonObject.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

            jsonObject.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            // These helpers write into the same object in place. Keys they share with earlier puts
            // are overwritten.
            applyServerFilterProperties(connectionDetails, jsonObject);
            applyLastDialedProtocolProperties(connectionDetails, jsonObject);
            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            jsonObject.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());

            if (connectionDetails.getDisconnectionMethodType() != null) {
                jsonObject.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }

            jsonObject.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            jsonObject.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            jsonObject.put("Sdk_IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());
            jsonObject.put("Sdk_IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());
            jsonObject.put("Sdk_IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());
            jsonObject.put("Sdk_IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());
            jsonObject.put("Sdk_IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());
            jsonObject.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

            // Dedicated-DNS keys are added only for this connection type. vpnProperties may be
            // null here, so the helper receives whatever was passed.
            if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                applyMultipleDedicatedDNSProperties(jsonObject, vpnProperties);
            }

            // getTime() and getDate() are each called twice. If the clock crosses a boundary
            // between the two calls, the value checked and the value sent can differ.
            if (!TextUtils.isEmpty(getTime())) {
                jsonObject.put("time", getTime());
            }

            if (!TextUtils.isEmpty(getDate())) {
                jsonObject.put("Sdk_DateOfEvent", getDate());
            }

            // This reads the shared instance. It throws NullPointerException if the pause timer is
            // unset, and the event is then lost.
            jsonObject.put("Sdk_PauseVPNTimer", ConnectionDetails.getConnectionDetails().getPauseVPNTimer().name());
            jsonObject.put("Sdk_IsVPNAutoResumed", ConnectionDetails.getConnectionDetails().isVPNAutoResume());
            putSpeedTestRequestResponseInProperties(jsonObject);

            // The common parameters are added last, so any key they share with the ones above
            // takes their value.
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, jsonObject);

            track("SDK_VPNResume", jsonObject);
        }
    }

    /**
     * Builds and sends the cancelled-connection event. Its properties mostly match the resume
     * event, adding the elapsed time since connect and the caller's atom state. It leaves out the
     * time-taken, session-length, pause and speed-test-request properties, and it sends at most
     * once per session id. Nothing is built or sent when connectionDetails is null.
     */
    static void trackVPNConnectionCancelledEvent(ConnectionDetails connectionDetails, @Nullable String atomState,
                                                 AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties) throws JSONException {

        JSONObject jsonObject = new JSONObject();

        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Speed-test details are sent only when smart dialing is off, with "" standing in
                // for empty values.
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put("Sdk_ServerType", connectionDetails.getServerType());
                    } else {
                        jsonObject.put("Sdk_ServerType", "");
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put("Sdk_SpeedTestResponse", "");
                    }

                    // As in the resume event, a null server removes the key instead of sending an
                    // empty value.
                    jsonObject.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());
                    }

                    jsonObject.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }

            jsonObject.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            } else {
                jsonObject.put("Sdk_ServerAddress", "");
            }

            // The check reads the shared ConnectionDetails instance while the value comes from the
            // parameter, in the same way as the resume event.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put("Sdk_ServerIP", connectionDetails.getServerIP());
            } else {
                jsonObject.put("Sdk_ServerIP", "");
            }

            jsonObject.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

            jsonObject.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());
            jsonObject.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());

            jsonObject.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());
            jsonObject.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

            jsonObject.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            jsonObject.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            jsonObject.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            jsonObject.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            jsonObject.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // A port of 0 means no port was dialed, so the key is omitted.
            if (connectionDetails.getDialedPort() != 0) {
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            }
            jsonObject.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            jsonObject.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

            jsonObject.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
            if (connectionDetails.getRecommendedProtocol() != null) {
                jsonObject.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
            }

            if (vpnProperties != null) {
                jsonObject.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                jsonObject.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                jsonObject.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }

            if (connectionDetails.getProtocol() != null) {

                jsonObject.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());

                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    // The comparison ignores case, the same as in the resume event.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }
            }

            if (connectionDetails.getChannel() != null) {

                jsonObject.put("Sdk_ChannelId", connectionDetails.getChannel().getId());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName())) {
                    jsonObject.put("Sdk_ChannelName", connectionDetails.getChannel().getName());
                }

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())) {
                    jsonObject.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());
                }

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())) {
                    jsonObject.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());
                }

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode())) {
                    jsonObject.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
                }
            }

            if (connectionDetails.getCity() != null) {

                jsonObject.put("Sdk_CityId", connectionDetails.getCity().getId());

                if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                    jsonObject.put("Sdk_CityName", connectionDetails.getCity().getName());
                }
            }

            jsonObject.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());
            jsonObject.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));
            jsonObject.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            jsonObject.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

            // This key appears only in the cancel event. It measures time since connect, not the
            // total session length.
            jsonObject.put("Sdk_TimeElapsedSinceConnect", connectionDetails.getTimeElapsedSinceConnect());
            jsonObject.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            applyServerFilterProperties(connectionDetails, jsonObject);
            applyLastDialedProtocolProperties(connectionDetails, jsonObject);
            applyConnectionTypeProperties(connectionDetails, jsonObject);

            jsonObject.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            jsonObject.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());

            if (connectionDetails.getDisconnectionMethodType() != null) {
                jsonObject.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }

            jsonObject.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            jsonObject.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            jsonObject.put("Sdk_IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());
            jsonObject.put("Sdk_IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());
            jsonObject.put("Sdk_IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());
            jsonObject.put("Sdk_IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());
            jsonObject.put("Sdk_IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());
            jsonObject.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

            if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                applyMultipleDedicatedDNSProperties(jsonObject, vpnProperties);
            }

            // A null or empty state is left out rather than sent as "".
            if (!TextUtils.isEmpty(atomState)) {
                jsonObject.put("Sdk_AtomState", atomState);
            }

            if (!TextUtils.isEmpty(getTime())) {
                jsonObject.put("time", getTime());
            }

            if (!TextUtils.isEmpty(getDate())) {
                jsonObject.put("Sdk_DateOfEvent", getDate());
            }

            // Only the first cancel event of each session id is sent: once the id is stored,
            // further calls with the same id build the properties but never reach track(). The
            // comparison ignores case. Because the field starts as "", an empty session id is
            // treated as already reported. A null session id would throw on the next call.
            if (!previousCancelledSessionId.equalsIgnoreCase(connectionDetails.getSessionId())) {
                previousCancelledSessionId = connectionDetails.getSessionId();

                // The common parameters are applied only for events that will actually be sent.
                AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, jsonObject);

                track("SDK_VPNConnectionCancelled", jsonObject);
            }
        }
    }


}
