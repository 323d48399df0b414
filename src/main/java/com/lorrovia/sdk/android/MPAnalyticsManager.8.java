package com.lorrovia.sdk.android;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class MPAnalyticsManager {

    /**
     * Builds and sends one SDK_APIFailure event. The event is tracked only when connectionDetails
     * is non-null. With null details the merged HTTP properties and the error fields are built but
     * never sent.
     */
    static void trackApiFailureEvent(ConnectionDetails connectionDetails, JSONObject httpParams, int errorCode, String errorMessage) throws JSONException {
        JSONObject jsonObject;
        // When httpParams is present, the merged properties form the base object, and every later
        // put overwrites any key of the same name. Without httpParams the event starts empty.
        if (httpParams != null) {
            jsonObject = getMergedProperties(httpParams);
        } else {
            jsonObject = new JSONObject();
        }
        // Sdk_ErrorMessage is always present. A null or empty message is stored as an empty
        // string, so every failure event carries the key.
        if (!TextUtils.isEmpty(errorMessage)) {
            jsonObject.put("Sdk_ErrorMessage", errorMessage);
        } else {
            jsonObject.put("Sdk_ErrorMessage", "");
        }
        jsonObject.put("Sdk_ErrorCode", errorCode);
        // All connection-specific keys, and the track call itself, sit inside this check.
        if (connectionDetails != null) {
            // The user-generation time is reported only together with a non-empty UUID. An event
            // with no UUID has neither key.
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // getConnectionMethod() must not return null, because equalsIgnoreCase is called on it
            // directly. A "Manual" connection, in any letter case, skips the whole
            // server-selection block, including speed-test and country keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod()))
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }
                // The four smart-dialing and optimization flags are sent only for the "Params"
                // method. Other non-manual methods omit them.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                // The speed-test details are only reported when smart dialing is off. The code and
                // total-time keys are always written inside this branch, even when no fastest
                // server was found.
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put("Sdk_ServerType", connectionDetails.getServerType());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse()))
                        jsonObject.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer1()))
                        jsonObject.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2()))
                        jsonObject.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3()))
                        jsonObject.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());
                    jsonObject.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                    jsonObject.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
                }
            }
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }
            // The emptiness test reads from ConnectionDetails.getConnectionDetails(), while the
            // stored value comes from the connectionDetails argument. Changing either side changes
            // when Sdk_ServerIP appears.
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
            // A dialed port of 0 is treated as "not dialed" and left out. Sdk_ManualPort, in
            // contrast, is always written.
            if (connectionDetails.getDialedPort() != 0)
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            jsonObject.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            jsonObject.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }
            jsonObject.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());
            // Sdk_DialedProtocol requires a protocol object. Selected-protocol keys additionally
            // need a non-empty selected name.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    // The match is case-insensitive. For example, selected "udp" and dialed "UDP"
                    // give true.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else jsonObject.put("Sdk_IsDialedWithSelectedProtocol", false);
                }
            }
            // Sdk_ChannelId is written whenever a channel exists. The name, slug, country and code
            // keys are each dropped when empty.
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
            // Sdk_CityId is written whenever a city exists, and Sdk_CityName only when non-empty.
            if (connectionDetails.getCity() != null) {
                jsonObject.put("Sdk_CityId", connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                    jsonObject.put("Sdk_CityName", connectionDetails.getCity().getName());
                }
            }
            jsonObject.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());
            // These helpers run after the keys above, so any key they write replaces an earlier
            // value with the same name.
            applyServerFilterProperties(connectionDetails, jsonObject);
            applyLastDialedProtocolProperties(connectionDetails, jsonObject);
            applyConnectionTypeProperties(connectionDetails, jsonObject);
            jsonObject.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            jsonObject.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());
            // The disconnection type is sent as its toString() form, and only when set.
            if(connectionDetails.getDisconnectionMethodType() != null)
                jsonObject.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            jsonObject.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            jsonObject.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            // getTime() and getDate() are each called twice, once for the check and once for the
            // value. The stored value is whatever the second call returns.
            if (!TextUtils.isEmpty(getTime()))
                jsonObject.put("time", getTime());
            if (!TextUtils.isEmpty(getDate()))
                jsonObject.put("Sdk_DateOfEvent", getDate());
            track("SDK_APIFailure", jsonObject);
        }
    }

    /**
     * Builds and sends one SDK_APISuccess event. It uses the same property rules as the failure
     * event, without the error message and code. Nothing is tracked when connectionDetails is
     * null.
     */
    static void trackApiSuccessEvent(ConnectionDetails connectionDetails, JSONObject httpParams) throws JSONException {
        JSONObject jsonObject;
        // The merged HTTP properties are the base. Later puts overwrite keys of the same name.
        if (httpParams != null) {
            jsonObject = getMergedProperties(httpParams);
        } else {
            jsonObject = new JSONObject();
        }
        if (connectionDetails != null) {
            // The generation time is sent only alongside a non-empty UUID.
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // getConnectionMethod() must be non-null here. "Manual", compared case-insensitively,
            // skips all server-selection keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod()))
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }
                // Smart-dialing and optimization flags are reported only for the "Params" method.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                // Speed-test results are reported only when smart dialing is disabled. The code
                // and total time are always written inside this branch.
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put("Sdk_ServerType", connectionDetails.getServerType());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse()))
                        jsonObject.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer1()))
                        jsonObject.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2()))
                        jsonObject.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3()))
                        jsonObject.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());
                    jsonObject.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                    jsonObject.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
                }
            }
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }
            // The check uses the ConnectionDetails.getConnectionDetails() instance, but the value
            // comes from the argument.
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
            // A port value of 0 means no dialed port, so the key is omitted.
            if (connectionDetails.getDialedPort() != 0)
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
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
                    // The comparison is case-insensitive. For example, "tcp" and "TCP" count as
                    // dialed with the selected protocol.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else jsonObject.put("Sdk_IsDialedWithSelectedProtocol", false);
                }
            }
            // The channel id is always sent with a channel. Each text field is sent only when
            // non-empty.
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
            // These helpers run after the preceding keys and may overwrite them.
            applyServerFilterProperties(connectionDetails, jsonObject);
            applyLastDialedProtocolProperties(connectionDetails, jsonObject);
            applyConnectionTypeProperties(connectionDetails, jsonObject);
            jsonObject.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            jsonObject.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());
            if(connectionDetails.getDisconnectionMethodType() != null)
                jsonObject.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            jsonObject.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            jsonObject.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            // The time and date are read twice. The stored value comes from the second call.
            if (!TextUtils.isEmpty(getTime()))
                jsonObject.put("time", getTime());
            if (!TextUtils.isEmpty(getDate()))
                jsonObject.put("Sdk_DateOfEvent", getDate());
            track("SDK_APISuccess", jsonObject);
        }
    }

}
