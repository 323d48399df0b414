package com.lorrovia.sdk.android;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Nested annotation types that name the analytics event property keys and the analytics event names.
class MPAnalyticsManager {

    /**
     * Constants on an annotation type are implicitly public static final, so they can be
     * referenced as EventProperties.X; SOURCE retention means the annotation itself is dropped
     * from the class file, while the compile-time constant strings are inlined into every caller.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface EventProperties {
        /**
         * The key for the bundle identifier carries an "Android" suffix, unlike most keys; every
         * value here is the name recorded with an event, so changing one splits that data from
         * earlier reports.
         */
        String BundleIdentifier = "Sdk_BundleIdentifierAndroid";
        String OperatingSystem = "Sdk_OperatingSystem";
        String DeviceType = "Sdk_DeviceType";
        String DialedProtocol = "Sdk_DialedProtocol";
        String OSVersionAndroid = "Sdk_OSVersionAndroid";
        String SelectedCountry = "Sdk_SelectedCountry";
        String SelectedProtocol = "Sdk_SelectedProtocol";
        String ConnectionMethod = "Sdk_ConnectionMethod";
        String ServerAddress = "Sdk_ServerAddress";
        /**
         * The constant name and its key differ ("SpeedTestServerType" vs "Sdk_ServerType"); keep
         * the string value stable when renaming.
         */
        String SpeedTestServerType = "Sdk_ServerType";
        String ServerIP = "Sdk_ServerIP";
        String SpeedTestMethod = "Sdk_SpeedTestMethod";
        String SpeedTestResponse = "Sdk_SpeedTestResponse";
        /**
         * Three fixed slots for speed test servers; a fourth server would need a new key.
         */
        String SpeedTestServer1 = "Sdk_SpeedTestServer_1";
        String SpeedTestServer2 = "Sdk_SpeedTestServer_2";
        String SpeedTestServer3 = "Sdk_SpeedTestServer_3";
        String SpeedTestServerCode = "Sdk_SpeedTestServerCode";
        String TimeTakenToFindFastestServer = "Sdk_TotalTimeTakenToFindFastestServer";
        String Username = "Sdk_Username";
        String VersionAndroid = "Sdk_VersionAndroid";
        String VpnStatus = "Sdk_VpnStatus";
        String ResellerId = "Sdk_ResellerId";
        String Psk = "Sdk_Psk";
        String OVPNConfigVersion = "Sdk_OVPNConfigVersion";
        String TotalSessionLength = "Sdk_TotalSessionLength";
        String IsDisconnectedManually = "Sdk_IsDisconnectedManually";
        String IsDisconnectedFromNotification = "Sdk_IsDisconnectedFromNotification";
        String IsSplitTunnelingEnabled = "Sdk_IsSplitTunnelingEnabled";
        String IsReverseSplitTunnelingEnabled = "Sdk_IsReverseSplitTunnelingEnabled";
        String IsMultiportEnabled = "Sdk_IsMultiportEnabled";
        String IsAutomaticPortEnabled = "Sdk_IsAutomaticPortEnabled";
        String ManualPort = "Sdk_ManualPort";
        String DialedPort = "Sdk_DialedPort";
        String TotalTimeTakenToConnect = "Sdk_TotalTimeTakenToConnect";
        String ConnectionAttempts = "Sdk_ConnectionAttempts";
        String InternetCheckingAttempts = "Sdk_InternetCheckingAttempts";
        String IsDialedWithSelectedProtocol = "Sdk_IsDialedWithSelectedProtocol";
        String TimeTakenToGenerateUser = "Sdk_TimeTakenToGenerateUser";
        String UUID = "Sdk_Uuid";
        /**
         * VPN error keys omit the "VPN" in their values ("Sdk_ErrorMessage", "Sdk_ErrorCode").
         */
        String VPNErrorMessage = "Sdk_ErrorMessage";
        String VPNErrorCode = "Sdk_ErrorCode";
        String InnerExceptionErrorMessage = "Sdk_InnerExceptionErrorMessage";
        String InnerExceptionErrorCode = "Sdk_InnerExceptionErrorCode";
        String ApiUrl = "Sdk_APIUrl";
        String APIHttpResponseCode = "Sdk_APIHttpResponseCode";
        String APIEndPoint = "Sdk_APIEndPoint";
        String APIHttpRequestHeader = "Sdk_APIHttpRequestHeader";
        String APIHttpRequestMethod = "Sdk_APIHttpRequestMethod";
        String APIHttpRequestBody = "Sdk_APIHttpRequestBody";
        String APIHttpResponse = "Sdk_APIHttpResponse";
        String APIHttpParams = "Sdk_APIHttpParams";
        String IsSmartDialingEnabled = "Sdk_IsSmartDialingEnabled";
        String IsOptimizationEnabled = "Sdk_IsOptimizationEnabled";
        String IsDialedWithSmartDialing = "Sdk_IsDialedWithSmartDialing";
        String IsDialedWithMultiport = "Sdk_IsDialedWithMultiport";
        String IsDialedWithOptimization = "Sdk_IsDialedWithOptimization";
        String IsDialedWithIP = "Sdk_IsDialedWithIP";
        String IsSourceIP = "Sdk_IsSourceIP";
        String SessionId = "Sdk_SessionId";
        String ChannelId = "Sdk_ChannelId";
        String ChannelName = "Sdk_ChannelName";
        String ChannelSlug = "Sdk_ChannelSlug";
        String CountrySlug = "Sdk_CountrySlug";
        /**
         * The constant name and its key differ ("ChannelCode" vs "Sdk_CountryCode"); the string
         * value is what gets reported, so rename the constant freely but keep the value.
         */
        String ChannelCode = "Sdk_CountryCode";
        String CityId = "Sdk_CityId";
        String CityName = "Sdk_CityName";
        String IsReconnecting = "Sdk_IsReconnecting";
        String DateOfEvent = "Sdk_DateOfEvent";
        String DialedServer = "Sdk_DialedServer";
        /**
         * The value reads "Sdk_IsLastConnectionWasUTB" while the constant drops the "Is" prefix;
         * go by the value when matching reported data.
         */
        String LastConnectionWasUTB = "Sdk_IsLastConnectionWasUTB";
        String TimeTakenToConnectServer = "Sdk_TimeTakenToConnectServer";
        String TimeElapsedSinceConnect = "Sdk_TimeElapsedSinceConnect";
        String TimeDifferenceConnectToConnected = "Sdk_TimeDifferenceConnectToConnected";
        String AtomState = "Sdk_AtomState";
        String TimeTakenToCheckInternet = "Sdk_TimeTakenToCheckInternet";
        String TimeTakenToOptimize = "Sdk_TimeTakenToOptimize";
        String TimeTakenToMultiportScan = "Sdk_TimeTakenToMultiportScan";
        String TimeTakenToBuildServerQueue = "Sdk_TimeTakenToBuildServerQueue";
        String TimeTakenToValidateHost = "Sdk_TimeTakenToValidateHost";
        String IsSDKPermissionGranted = "Sdk_IsSDKPermissionGranted";
        String TotalTimeTakenBySDK = "Sdk_TotalTimeTakenBySDK";
        String IsDialedWithRecommendedProtocol = "Sdk_IsDialedWithRecommendedProtocol";
        String IsRecommendedProtocolEnabled = "Sdk_IsRecommendedProtocolEnabled";
        String RecommendedProtocol = "Sdk_RecommendedProtocol";
        String IsProtocolSwitchEnabled = "Sdk_IsProtocolSwitchEnabled";
        String WireGuardClientPublicKey = "Sdk_WireGuardClientPublicKey";
        String WireGuardServerConfiguration = "Sdk_WireGuardServerConfiguration";
        String IsFilterEnabled = "Sdk_IsFilterEnabled";
        String NASIdentifier = "Sdk_NASIdentifier";
        String ProvidedFilters = "Sdk_ProvidedFilters";
        String IsDialedWithFilter = "Sdk_IsDialedWithFilter";
        String ConnectionType = "Sdk_ConnectionType";
        String IsIKSEnabled = "Sdk_IsIKSEnabled";
        /**
         * The value names OVPN explicitly ("Sdk_IsOVPNReconnectingCalled") although the constant
         * does not.
         */
        String IsReconnectingCalled = "Sdk_IsOVPNReconnectingCalled";
        String IsUseFailoverEnabled = "Sdk_IsUseFailoverEnabled";
        String LastDialedProtocol = "Sdk_LastDialedProtocol";
        String IsDialedWithLastDialedProtocol = "Sdk_IsDialedWithLastDialedProtocol";
        String IsDialWithLastDialedProtocolEnabled = "Sdk_IsDialWithLastDialedProtocolEnabled";
        String IsAutoRedialEnabled = "Sdk_IsAutoRedialEnabled";
        String UserCity = "Sdk_UserCity";
        String UserCountry = "Sdk_UserCountry";
        String UserIsp = "Sdk_UserIsp";
        String UserCountryISO = "Sdk_UserCountryISO";
        String IsUserLatitudeLongitudeFound = "Sdk_IsUserLatitudeLongitudeFound";
        String RecommendedCity = "Sdk_RecommendedCity";
        String RecommendedCountry = "Sdk_RecommendedCountry";
        String IsLocationAPISuccess = "Sdk_IsLocationAPISuccess";
        String ConnectionSpeedIperf = "Sdk_ConnectionSpeedIperf";
        String ConnectionSpeedIperfUnit = "Sdk_ConnectionSpeedIperfUnit";
        String ConnectionSpeedIperfServer = "Sdk_ConnectionSpeedIperfServer";
        String ConnectionSpeedIperfPort = "Sdk_ConnectionSpeedIperfPort";
        String TotalTimeTakenToGetConnectionSpeedResponse = "Sdk_TotalTimeTakenToGetConnectionSpeedResponse";
        String TimeTakenToInitiateCOC = "Sdk_TimeTakenToInitiateCOC";
        String PreviousSessionID = "Sdk_PreviousSessionID";
        String DisconnectionType = "Sdk_DisconnectionType";
        String IsConnectionOverConnection = "Sdk_IsConnectionOverConnection";
        String IsAlwaysOnVPNTriggered = "Sdk_IsAlwaysOnVPNTriggered";
        String IsOVPNObfuscatedSupported = "Sdk_IsOVPNObfuscatedSupported";
        String IsDialedWithOVPNObfuscatedServer = "Sdk_IsDialedWithOVPNObfuscatedServer";
        String IsDialedWithQuantumResistantServer = "Sdk_IsDialedWithQuantumResistantServer";
        String DialWithQuantumResistantServer = "Sdk_DialWithQuantumResistantServer";
        String IsDialedWithNonNatted = "Sdk_IsDialedWithNonNatted";
        String IPTranslationRequested = "Sdk_IPTranslationRequested";
        String IsAirplaneModeOn = "Sdk_IsAirplaneModeOn";
        /**
         * The four IsExperimentedProps* constants map to keys that do not follow their names, for
         * example IsExperimentedPropsBaseSpeed reports as "Sdk_BaseSpeed"; check the value, not
         * the name, before reusing one.
         */
        String IsExperimentedPropsAvailable = "Sdk_IsExperimentedPropertiesProvided";
        String IsExperimentedPropsBaseSpeed = "Sdk_BaseSpeed";
        String IsExperimentedPropsUser = "Sdk_IsExperimentedUser";
        String IsExperimentedPropsServerReceived = "Sdk_IsExperimentedServer";
        String IsLocalNetworkTrafficAllowed = "Sdk_IsLocalNetworkTrafficAllowed";
        String ServerGroup = "Sdk_ServerGroup";
        String BaseSpeedSource = "Sdk_BaseSpeedSource";
        String UserProvidedDedicatedDNS = "Sdk_UserProvidedDedicatedDNS";
        String ProcessedDedicatedDNS = "Sdk_ProcessedDedicatedDNS";
        String IsSelectedProtocolAutomatic = "Sdk_IsSelectedProtocolAutomatic";
        String PacketsSent = "Sdk_PacketsSent";
        String PacketsReceived = "Sdk_PacketsReceived";
        /**
         * The key itself contains a percent sign; anything that formats or escapes keys must keep
         * "%" as a literal character.
         */
        String PacketsLostPercentage = "Sdk_PacketsLost%";
        String RoundTripTimeMin = "Sdk_RoundTripTimeMin";
        String RoundTripTimeMax = "Sdk_RoundTripTimeMax";
        String RoundTripTimeAvg = "Sdk_RoundTripTimeAvg";
        String StandardDeviation = "Sdk_StandardDeviation";
        String PingAddress = "Sdk_PingAddress";
        String PingRoute = "Sdk_PingRoute";
        String IsDialedWithFreeNetwork = "Sdk_IsDialedWithFreeNetwork";
        String IsDialedWithHybridNetwork = "Sdk_IsDialedWithHybridNetwork";
        String AtomUserType = "Sdk_AtomUserType";
        String IsTrackerBlockerRequested = "Sdk_IsTrackerBlockerRequested";
        String IsAdBlockerRequested = "Sdk_IsAdBlockerRequested";
        String AtomShieldSocketIP = "Sdk_AtomShieldSocketIP";
        String AtomShieldSocketPort = "Sdk_AtomShieldSocketPort";
        String AtomShieldSocketResponse = "Sdk_AtomShieldSocketResponse";
        String AtomShieldSocketInnerErrorMessage = "Sdk_AtomShieldSocketInnerErrorMessage";
        String AtomShieldSocketErrorMessage = "Sdk_AtomShieldSocketErrorMessage";
        String AtomShieldSocketErrorCode = "Sdk_AtomShieldSocketErrorCode";
        String AtomShieldFeatureTypes = "Sdk_AtomShieldFeatureTypes";
        String IsNetworkAvailable = "Sdk_IsNetworkAvailable";
        String ConnectedNetworks = "Sdk_ConnectedNetworks";
        String PauseVPNTimer = "Sdk_PauseVPNTimer";
        String IsVPNAutoResumed = "Sdk_IsVPNAutoResumed";
        /**
         * This key is a template: the literal "{index}" is meant to be replaced with a number
         * before use, for example "Sdk_DedicatedServer2FromAPI" for index 2, so it must not be
         * sent as is.
         */
        String DedicatedServersFromAPI = "Sdk_DedicatedServer{index}FromAPI";
    }

    /**
     * Holds the event name strings; like EventProperties, the values are compile-time constants
     * inlined at each use site, so changing a value needs callers to be recompiled, not only this
     * file.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Event {
        /**
         * Event names share the "SDK_" prefix, in upper case, while property keys use "Sdk_"; the
         * two families are distinct strings and are not interchangeable.
         */
        String VPN_CONNECT = "SDK_VPNConnect";
        String VPN_CONNECTED = "SDK_VPNConnected";
        String VPN_DISCONNECTED = "SDK_VPNDisconnected";
        String VPN_UNABLE_TO_CONNECT = "SDK_VPNUnableToConnect";
        String VPN_ATTEMPT_FAILED = "SDK_VPNAttemptFailed";
        String VPN_CONNECTION_CANCELLED = "SDK_VPNConnectionCancelled";
        String API_ERROR = "SDK_APIError";
        String API_FAILURE = "SDK_APIFailure";
        String API_SUCCESS = "SDK_APISuccess";
        /**
         * The constant says "access internet" but the event is recorded as
         * "SDK_VPNUnableToBrowse"; reports filter on the value.
         */
        String VPN_UNABLE_TO_ACCESS_INTERNET = "SDK_VPNUnableToBrowse";
        String VPN_CANCEL_FAILED = "SDK_VPNCancelFailed";
        String RECOMMENDED_LOCATION = "SDK_RecommendedLocation";
        String VPN_CONNECTED_SPEED = "SDK_VPNConnectedSpeed";
        String ATOM_SHIELD_SUCCESS = "SDK_AtomShieldSuccess";
        String ATOM_SHIELD_FAILED = "SDK_AtomShieldFailed";
        String PING_STATS = "SDK_PingStats";
        String VPN_PAUSED = "SDK_VPNPaused";
        String VPN_RESUME = "SDK_VPNResume";
    }
}
