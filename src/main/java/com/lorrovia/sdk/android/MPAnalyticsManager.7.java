package com.lorrovia.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings(value = "unused")
class MPAnalyticsManager {

    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    /**
     * Builds and sends the SDK_VPNAttemptFailed event. Nothing is tracked when connectionDetails
     * is null, even if vpnException is set. The exception fields are collected first and then sent
     * with the rest.
     */
    static void trackVpnAttemptFailedEvent(AtomException vpnException, ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties savedVpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (vpnException!=null) {
            jsonObject.put("Sdk_ErrorMessage", vpnException.getMessage());
            jsonObject.put("Sdk_ErrorCode", vpnException.getCode());

            // The instanceof test is already false for null. Inner fields are recorded only when
            // the wrapped cause is itself an AtomException.
            if (vpnException.getException() != null && vpnException.getException() instanceof AtomException) {
                AtomException e = (AtomException) vpnException.getException();
                jsonObject.put("Sdk_InnerExceptionErrorMessage", e.getErrorMessage());
                jsonObject.put("Sdk_InnerExceptionErrorCode", e.getCode());
            }
        }

        if(connectionDetails != null) {
            // The generation time is only meaningful alongside a user id, so both keys are written
            // together or not at all.
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            // getConnectionMethod() must not return null here or this throws. The comparison
            // ignores case, so "manual" also skips the speed-test block.
            if(!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")){
                if(!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }
                // The smart-dialing and optimization flags are reported only for the "Params"
                // connection method.
                if(connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                // The speed-test details are written only when smart dialing is off. With smart
                // dialing on, none of these keys appear.
                if(!connectionDetails.isSmartDialingEnabled()){
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put("Sdk_ServerType", connectionDetails.getServerType());
                    } else {
                        jsonObject.put("Sdk_ServerType", "");
                    }
                    if(!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        jsonObject.put("Sdk_SpeedTestResponse", "");
                    }
                    // This is written without an emptiness check. With org.json, putting a null
                    // value removes the key, so a null server leaves it out.
                    jsonObject.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());
                    }
                    // The speed-test server code is written unconditionally inside this block,
                    // whatever value it holds.
                    jsonObject.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }
            // In this event the total search time is reported for every connection method,
            // including Manual.
            jsonObject.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            } else {
                jsonObject.put("Sdk_ServerAddress", "");
            }
            // The emptiness test reads the shared ConnectionDetails instance, while the value
            // written comes from the connectionDetails argument.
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
            // A dialed port of 0 is treated as no port dialed, so the key is omitted.
            if(connectionDetails.getDialedPort()!=0){
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            }
            jsonObject.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            jsonObject.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());
            // This reads a saved flag through mContext rather than from connectionDetails.
            jsonObject.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));
            jsonObject.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
            jsonObject.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
            if(connectionDetails.getRecommendedProtocol()!=null) {
                jsonObject.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
            }
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    // Names are matched ignoring case, so "TCP" and "tcp" count as the selected
                    // protocol.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }
                // The result is reassigned because applyTimeTakenProperties returns the object to
                // use from here on. Keys put after this point go into the returned object. Timing
                // properties are added only when a dialed protocol is known.
                jsonObject=applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), savedVpnProperties);
            }

            // Channel fields are read only when a channel is set. The id is always written, while
            // empty text fields are skipped.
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

            // The city id is always written when a city is set, and an empty city name is skipped.
            if (connectionDetails.getCity() != null) {
                jsonObject.put("Sdk_CityId", connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                    jsonObject.put("Sdk_CityName", connectionDetails.getCity().getName());
                }
            }

            jsonObject.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());
            jsonObject.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            jsonObject.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());
            jsonObject.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());
            // These helpers write into the same object in this order. A later helper that uses an
            // existing key replaces the earlier value.
            applyServerFilterProperties(connectionDetails, jsonObject);
            applyLastDialedProtocolProperties(connectionDetails, jsonObject);
            applyConnectionTypeProperties(connectionDetails,jsonObject);
            jsonObject.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            jsonObject.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());

            if (connectionDetails.getDisconnectionMethodType() != null) {
                jsonObject.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }

            jsonObject.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            jsonObject.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            jsonObject.put("Sdk_IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());
            jsonObject.put("Sdk_IsOVPNObfuscatedSupported",connectionDetails.isOVPNObfuscatedSupported());
            jsonObject.put("Sdk_IsDialedWithOVPNObfuscatedServer",connectionDetails.isDialedWithOVPNObfuscatedServer());
            jsonObject.put("Sdk_IsDialedWithQuantumResistantServer",connectionDetails.isDialedQuantumResistantServer());
            jsonObject.put("Sdk_IsDialedWithNonNatted",connectionDetails.isDialedWithNonNatted());
            jsonObject.put("Sdk_IPTranslationRequested",connectionDetails.getIPTranslation());

            // Dedicated DNS details are added only for this one connection type.
            if(connectionDetails.getConnectionType()==ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                applyMultipleDedicatedDNSProperties(jsonObject, savedVpnProperties);
            }

            // The "time" key is omitted when getTime() returns an empty string.
            if (!TextUtils.isEmpty(getTime())) {
                jsonObject.put("time",getTime());
            }

            if (!TextUtils.isEmpty(getDate())) {
                jsonObject.put("Sdk_DateOfEvent",getDate());
            }

            // These values come from the saved VPN properties, not from connectionDetails. They
            // are skipped when none are saved.
            if (savedVpnProperties != null) {
                jsonObject.put("Sdk_DialWithQuantumResistantServer", savedVpnProperties.dialWithQuantumResistantServer());
                jsonObject.put("Sdk_IsProtocolSwitchEnabled", savedVpnProperties.isProtocolSwitchEnabled());
                jsonObject.put("Sdk_IsLocalNetworkTrafficAllowed", savedVpnProperties.isAllowedLocalNetworkTraffic());
            }

            // Speed-test request and common parameters are added last, after all the keys above.
            // Any key they share with the ones above is overwritten before the event is sent.
            putSpeedTestRequestResponseInProperties(jsonObject);
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails,jsonObject);
            track("SDK_VPNAttemptFailed", jsonObject);
        }
    }

    /**
     * Builds and sends the SDK_APIError event. The given properties are merged in first, so the
     * error and connection keys written afterward replace any of the same name. Nothing is tracked
     * when connectionDetails is null.
     */
    static void trackApiErrorEvent(ConnectionDetails connectionDetails,JSONObject properties, int errorCode, String errorMsg) throws JSONException {
        JSONObject jsonObject;
        if(properties!=null) {
            jsonObject=getMergedProperties(properties);
        }else {
            jsonObject=new JSONObject();
        }
        // An empty or null message is stored as an empty string, so the key is always present.
        if (!TextUtils.isEmpty(errorMsg)) {
            jsonObject.put("Sdk_ErrorMessage", errorMsg);
        } else {
            jsonObject.put("Sdk_ErrorMessage", "");
        }
        jsonObject.put("Sdk_ErrorCode", errorCode);
        if(connectionDetails!=null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            // Unlike the failed-attempt event, this block writes no empty placeholders, so missing
            // values leave their keys out.
            if(!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")){
                if(!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }
                if(connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                if(!connectionDetails.isSmartDialingEnabled()){
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put("Sdk_ServerType", connectionDetails.getServerType());
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    }

                    // Here the first speed-test server is checked for emptiness, just like servers
                    // 2 and 3.
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer1())) {
                        jsonObject.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        jsonObject.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        jsonObject.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());
                    }
                    jsonObject.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                    // In this event the total search time is sent only for non-manual dials with
                    // smart dialing off.
                    jsonObject.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
                }
            }

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }
            // As in the failed-attempt event, the check reads the shared instance, while the value
            // written comes from the argument.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                jsonObject.put("Sdk_ServerIP", connectionDetails.getServerIP());
            }
            jsonObject.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());
            jsonObject.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());
            jsonObject.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());
            jsonObject.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            jsonObject.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            jsonObject.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            jsonObject.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // A port of 0 means no port was dialed, so the key is left out.
            if(connectionDetails.getDialedPort()!=0){
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            }
            jsonObject.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            jsonObject.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }
            jsonObject.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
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
            jsonObject.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());
            applyServerFilterProperties(connectionDetails, jsonObject);
            applyLastDialedProtocolProperties(connectionDetails, jsonObject);
            applyConnectionTypeProperties(connectionDetails,jsonObject);
            jsonObject.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            jsonObject.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());

            if (connectionDetails.getDisconnectionMethodType() != null) {
                jsonObject.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }

            jsonObject.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            jsonObject.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            // The "time" and date keys are omitted when their getters return empty strings.
            if (!TextUtils.isEmpty(getTime())) {
                jsonObject.put("time",getTime());
            }

            if (!TextUtils.isEmpty(getDate())) {
                jsonObject.put("Sdk_DateOfEvent",getDate());
            }
            // Unlike the failed-attempt event, no timing, DNS or common parameters are added
            // before sending.
            track("SDK_APIError", jsonObject);
        }
    }

}
