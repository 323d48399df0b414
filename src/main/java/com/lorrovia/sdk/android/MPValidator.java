/*
 * Filters analytics events against a shared, static allow-list before sending them. build fills
 * the list either from the JSON saved under "telemetry_events" or, when nothing is saved, from
 * eight built-in VPN lifecycle event names. saveMPEvents writes a new list under that same key,
 * but the in-memory list only picks it up on the next build call. validateAndPostEvent drops any
 * event not in the list, and sends the rest through the tracker from MPAnalyticsManager with the
 * shared properties merged in.
 */
package com.lorrovia.sdk.android;

import android.content.Context;
import android.text.TextUtils;

import com.lorrovia.sdk.android.common.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Validator
 */
class MPValidator {
    /**
     * Starts empty, so every event is dropped until build runs. validateAndPostEvent also copes
     * with it being null.
     */
    private static List<String> allowedEventList = new ArrayList<>();
    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on this would throw
     * UnsupportedOperationException.
     */
    private static final List<String> eventPropertiesForAutomation = Arrays.asList(
            "Sdk_AtomState",
            "Sdk_APIUrl",
            "Sdk_APIHttpResponseCode",
            "Sdk_APIHttpRequestHeader",
            "Sdk_APIHttpRequestMethod",
            "Sdk_AtomUserType",
            "Sdk_CityId",
            "Sdk_CityName",
            "Sdk_ChannelId",
            "Sdk_CountryCode",
            "Sdk_ChannelName",
            "Sdk_ChannelSlug",
            "Sdk_ConnectionSpeedIperfPort",
            "Sdk_ConnectionMethod",
            "Sdk_ConnectionAttempts",
            "Sdk_ConnectionType",
            "Sdk_DeviceType",
            "Sdk_DisconnectionType",
            "Sdk_DialedProtocol",
            "Sdk_DialedServer",
            "Sdk_DialWithQuantumResistantServer",
            "Sdk_IsUserLatitudeLongitudeFound",
            "Sdk_IsDialedWithRecommendedProtocol",
            "Sdk_IsDialedWithSelectedProtocol",
            "Sdk_IsDialedWithOVPNObfuscatedServer",
            "Sdk_IsDialedWithQuantumResistantServer",
            "Sdk_IsDialedWithFreeNetwork",
            "Sdk_IsDialedWithHybridNetwork",
            "Sdk_IsLocalNetworkTrafficAllowed",
            "Sdk_IsIKSEnabled",
            "Sdk_IsAutoRedialEnabled",
            "Sdk_IsDialedWithIP",
            "Sdk_IsOVPNObfuscatedSupported",
            "Sdk_IsDisconnectedManually",
            "Sdk_IsVPNAutoResumed",
            "Sdk_InnerExceptionErrorCode",
            "Sdk_InnerExceptionErrorMessage",
            "Sdk_IsConnectionOverConnection",
            "Sdk_LastDialedProtocol",
            "Sdk_NASIdentifier",
            "Sdk_OSVersionAndroid",
            "Sdk_OperatingSystem",
            "Sdk_PacketsSent",
            "Sdk_PacketsReceived",
            "Sdk_PacketsLost%",
            "Sdk_PingAddress",
            "Sdk_PingRoute",
            "Sdk_Psk",
            "Sdk_ResellerId",
            "Sdk_RecommendedCity",
            "Sdk_RecommendedCountry",
            "Sdk_RecommendedProtocol",
            "Sdk_SelectedCountry",
            "Sdk_SelectedProtocol",
            "Sdk_ServerAddress",
            "Sdk_SpeedTestMethod",
            "Sdk_ServerType",
            "Sdk_SessionId",
            "Sdk_Username",
            "Sdk_UserCity",
            "Sdk_UserCountry",
            "Sdk_UserIsp",
            "Sdk_UserCountryISO",
            "Sdk_TimeElapsedSinceConnect",
            "Sdk_TotalSessionLength",
            "Sdk_TimeTakenToCheckInternet",
            "Sdk_VersionAndroid",
            "Sdk_VpnStatus",
            "Sdk_ErrorCode",
            "Sdk_ErrorMessage",
            "Sdk_PauseVPNTimer",
            "Sdk_IsTrackerBlockerRequested",
            "Sdk_IsAdBlockerRequested",
            "Sdk_AtomShieldSocketIP",
            "Sdk_AtomShieldSocketPort",
            "Sdk_AtomShieldSocketResponse",
            "Sdk_AtomShieldSocketInnerErrorMessage",
            "Sdk_AtomShieldSocketErrorMessage",
            "Sdk_AtomShieldSocketErrorCode",
            "Sdk_AtomShieldFeatureTypes",
            "Sdk_IsAirplaneModeOn",
            "Sdk_IsNetworkAvailable",
            "Sdk_ConnectedNetworks"

    );

    private static void printAutomationLog(String eventName, JSONObject properties) {
    }

    /**
     * Must be called before validateAndPostEvent can pass any event. The fallback branch appends
     * to the current list instead of replacing it. So a second call with nothing saved leaves each
     * default name in the list twice, although contains still matches them.
     */
    public static void build(Context context) {
        String jsonList = Common.getSaveData(context, "telemetry_events");
        // TextUtils.isEmpty is true for both null and "", so a missing or empty saved value falls
        // through to the defaults.
        if (!TextUtils.isEmpty(jsonList))
            allowedEventList = Common.getObjectFromGSON(jsonList, List.class);
        else {
            // The default allow-list covers connect, connected, disconnected, paused, resume,
            // cancelled, attempt-failed and unable-to-connect events.
            allowedEventList.add("SDK_VPNConnect");
            allowedEventList.add("SDK_VPNConnected");
            allowedEventList.add("SDK_VPNDisconnected");
            allowedEventList.add("SDK_VPNPaused");
            allowedEventList.add("SDK_VPNResume");
            allowedEventList.add("SDK_VPNConnectionCancelled");
            allowedEventList.add("SDK_VPNAttemptFailed");
            allowedEventList.add("SDK_VPNUnableToConnect");
        }
    }

    /**
     * The match uses List.contains, which is exact and case-sensitive. For example, with the
     * defaults "SDK_VPNConnected" is tracked but "sdk_vpnconnected" is silently dropped.
     */
    static void validateAndPostEvent(String eventName, JSONObject properties) {
        if (allowedEventList != null && allowedEventList.contains(eventName)) {
            // Any exception from merging or tracking is swallowed, so a failed send never reaches
            // the caller.
            try {
                // With no tracker available, the event is discarded rather than queued.
                if (MPAnalyticsManager.getMixpanelAPI() != null)
                    MPAnalyticsManager.getMixpanelAPI().track(eventName, MPAnalyticsManager.getMergedProperties(MPAnalyticsManager.getProperties(), properties));
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * A null list is ignored, which keeps the previously saved list. Failures to serialize or save
     * are swallowed.
     */
    static void saveMPEvents(Context context, List<String> list) {
        if (list != null) {
            try {
                Common.saveData(context, "telemetry_events", Common.getJSON(list));
            } catch (Exception ignored) {
            }
        }
    }
}
