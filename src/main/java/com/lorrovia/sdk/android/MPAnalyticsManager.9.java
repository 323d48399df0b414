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
     * Holds a Context in a static field; the lint warning is suppressed, so whatever Context is
     * stored here stays reachable for the life of the class.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    /**
     * Builds and sends the "SDK_VPNCancelFailed" event. A null connectionDetails sends nothing,
     * and a null vpnProperties only drops the three VPNProperties keys. A failing put throws
     * JSONException to the caller, and no event is sent.
     */
    static void trackVpnCancelFailedEvent(ConnectionDetails connectionDetails,@Nullable String atomState, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties)  throws JSONException {

        JSONObject params = new JSONObject();

        // Every key, including time and date, is added inside this block, so the event is skipped
        // entirely rather than sent with partial data.
        if(connectionDetails != null){

            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                params.put("Sdk_Uuid", connectionDetails.getUUID());
                params.put("Sdk_TimeTakenToGenerateUser",connectionDetails.getTimeTakenToGenerateUser());
            }

            // getConnectionMethod() is dereferenced without a null check, so a null connection
            // method throws NullPointerException before anything is tracked.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    params.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                }else{
                    // Writes an empty string instead of leaving the key out, so this key is always
                    // present for non-manual methods.
                    params.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    params.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                // The four smart-dialing and optimization flags are reported only for the "Params"
                // method, which is compared case-insensitively.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    params.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    params.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    params.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    params.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Server-type and speed-test keys are sent only when smart dialing is off, and
                // only for non-"Manual" methods. Speed-test server 1 is always written in this
                // branch, even when null or empty, unlike servers 2 and 3.
                if (!connectionDetails.isSmartDialingEnabled()) {

                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        params.put("Sdk_ServerType", connectionDetails.getServerType());
                    } else {
                        params.put("Sdk_ServerType", "");
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        params.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        params.put("Sdk_SpeedTestResponse", "");
                    }

                    params.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        params.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        params.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());
                    }

                    params.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }

            params.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

            if(!TextUtils.isEmpty(connectionDetails.getServerAddress())){
                params.put("Sdk_ServerAddress",connectionDetails.getServerAddress());
            }else{
                params.put("Sdk_ServerAddress","");
            }

            if(!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())){
                // The emptiness check reads the ConnectionDetails singleton, but the value written
                // comes from the connectionDetails argument; the two can differ, so an empty
                // singleton IP blanks the key even when the argument has one.
                params.put("Sdk_ServerIP",connectionDetails.getServerIP());
            }else{
                params.put("Sdk_ServerIP","");
            }

            params.put("Sdk_AtomUserType",connectionDetails.getAtomUserType());
            params.put("Sdk_IsDialedWithFreeNetwork",connectionDetails.isDialedWithFreeNetwork());
            params.put("Sdk_IsDialedWithHybridNetwork",connectionDetails.isDialedWithHybridNetwork());
            params.put("Sdk_IsTrackerBlockerRequested",connectionDetails.isTrackerBlockerRequested());
            params.put("Sdk_IsAdBlockerRequested",connectionDetails.isAdBlockerRequested());
            params.put("Sdk_IsDialedWithIP",isDialedWithIP(connectionDetails));
            params.put("Sdk_IsMultiportEnabled",connectionDetails.isMultiportEnabled());
            params.put("Sdk_IsDialedWithMultiport",connectionDetails.isDialedWithMultiport());
            params.put("Sdk_IsAutomaticPortEnabled",connectionDetails.isAutomaticPortEnabled());
            params.put("Sdk_ManualPort",connectionDetails.getManualPort());

            // A dialed port of 0 is treated as "no port dialed", and the key is left out.
            if(connectionDetails.getDialedPort() != 0){
                params.put("Sdk_DialedPort",connectionDetails.getDialedPort());
            }

            params.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            params.put("Sdk_IsReverseSplitTunnelingEnabled",connectionDetails.isReverseSplitTunnelingEnabled());

            if(!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())){
                params.put("Sdk_OVPNConfigVersion",connectionDetails.getOVPNConfigVersion());
            }
            params.put("Sdk_ConnectionAttempts",connectionDetails.getConnectionAttempts());
            params.put("Sdk_IsRecommendedProtocolEnabled",connectionDetails.isRecommendedProtocolEnabled());
            params.put("Sdk_IsDialedWithRecommendedProtocol",connectionDetails.isDialedWithRecommendedProtocol());
            if(connectionDetails.getRecommendedProtocol() != null) {
                params.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
            }

            if(vpnProperties != null) {
                params.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                params.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                params.put("Sdk_IsLocalNetworkTrafficAllowed",vpnProperties.isAllowedLocalNetworkTraffic());
            }

            if(connectionDetails.getProtocol() != null){
                params.put("Sdk_DialedProtocol",connectionDetails.getProtocol().getName());

                if(!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())){
                    params.put("Sdk_SelectedProtocol",connectionDetails.getSelectedProtocolName());

                    // The selected and dialed protocol names are compared case-insensitively, so
                    // "TCP" and "tcp" count as a match.
                    if(connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())){
                        params.put("Sdk_IsDialedWithSelectedProtocol",true);
                    }else{
                        params.put("Sdk_IsDialedWithSelectedProtocol",false);
                    }
                }
            }

            if(connectionDetails.getChannel() != null){
                params.put("Sdk_ChannelId", connectionDetails.getChannel().getId());
                if(!TextUtils.isEmpty(connectionDetails.getChannel().getName())){
                    params.put("Sdk_ChannelName", connectionDetails.getChannel().getName());
                }
                if(!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())){
                    params.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());
                }

                if(!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())){
                    params.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());
                }
                if(!TextUtils.isEmpty(connectionDetails.getChannel().getCode())){
                    params.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
                }
            }

            if(connectionDetails.getCity() != null){
                params.put("Sdk_CityId",connectionDetails.getCity().getId());
                if(!TextUtils.isEmpty(connectionDetails.getCity().getName())){
                    params.put("Sdk_CityName",connectionDetails.getCity().getName());
                }
            }

            params.put("Sdk_IsReconnecting",connectionDetails.isReconnecting());
            params.put("Sdk_IsOVPNReconnectingCalled",
                    Common.getSavedBoolean(mContext,"isReconnectingCalled"));
            params.put("Sdk_DialedServer",connectionDetails.getDialedServer());
            params.put("Sdk_IsLastConnectionWasUTB",connectionDetails.isLastConnectionWasUTB());
            params.put("Sdk_TimeElapsedSinceConnect",connectionDetails.getTimeElapsedSinceConnect());
            applyServerFilterProperties(connectionDetails, params);
            applyConnectionTypeProperties(connectionDetails, params);
            params.put("Sdk_PreviousSessionID",connectionDetails.getPreviousSessionId());
            params.put("Sdk_IsConnectionOverConnection",connectionDetails.isConnectionOverConnection());
            if(connectionDetails.getDisconnectionMethodType() != null){
                params.put("Sdk_DisconnectionType",connectionDetails.getDisconnectionMethodType().toString());
            }
            params.put("Sdk_IsUseFailoverEnabled",connectionDetails.isUseFailoverEnabled());
            params.put("Sdk_IsAutoRedialEnabled",connectionDetails.isAutoRedialEnabled());
            params.put("Sdk_IsAlwaysOnVPNTriggered",connectionDetails.isAlwaysOnVPNTriggered());
            params.put("Sdk_IsOVPNObfuscatedSupported",connectionDetails.isOVPNObfuscatedSupported());
            params.put("Sdk_IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());
            params.put("Sdk_IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());
            params.put("Sdk_IsDialedWithNonNatted",connectionDetails.isDialedWithNonNatted());

            params.put("Sdk_IPTranslationRequested",connectionDetails.getIPTranslation());

            // Dedicated DNS details are added only for this connection type. vpnProperties may be
            // null here and is passed on as is.
            if(connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS){
                applyMultipleDedicatedDNSProperties(params, vpnProperties);
            }

            if(!TextUtils.isEmpty(atomState)){
                params.put("Sdk_AtomState",atomState);
            }

            // getTime() and getDate() are each called twice, so the value checked and the value
            // stored come from separate calls.
            if(!TextUtils.isEmpty(getTime())){
                params.put("time",getTime());
            }
            if(!TextUtils.isEmpty(getDate())){
                params.put("Sdk_DateOfEvent",getDate());
            }

            // Common parameters are added after the event-specific keys, so any key they share
            // overwrites the value set above.
            AtomAnalytics
                    .INSTANCE
                    .buildCommonParamsFromConnectionDetails(connectionDetails, params);

            track("SDK_VPNCancelFailed", params);
        }
    }

    /**
     * Builds and sends "SDK_RecommendedLocation". connectionDetails must be non-null, since it is
     * dereferenced straight away.
     */
    static void trackRecommendedLocationEvent(ConnectionDetails connectionDetails) throws JSONException {

        JSONObject params = new JSONObject();

        // When no IP-to-location response is available, the user location keys are still sent, as
        // empty strings and false, so the key set stays the same.
        if(connectionDetails.getIp2LocationResponse() != null) {
            params.put("Sdk_UserCity", connectionDetails.getIp2LocationResponse().getCity());
            params.put("Sdk_UserCountry", connectionDetails.getIp2LocationResponse().getCountry());
            params.put("Sdk_UserIsp", connectionDetails.getIp2LocationResponse().getIsp());
            params.put("Sdk_UserCountryISO", connectionDetails.getIp2LocationResponse().getIso2());
            params.put("Sdk_IsUserLatitudeLongitudeFound", connectionDetails.getIp2LocationResponse().isLatLngAvailable());
        }else{
            params.put("Sdk_UserCity", "");
            params.put("Sdk_UserCountry", "");
            params.put("Sdk_UserIsp", "");
            params.put("Sdk_UserCountryISO", "");
            params.put("Sdk_IsUserLatitudeLongitudeFound", false);
        }

        // Any exception while reading the VPN status is printed and ignored. Only Sdk_VpnStatus is
        // lost, and the event is still sent.
        try {

            if(AtomManager.getInstance() != null) {
                params.put("Sdk_VpnStatus", AtomManager.getInstance().getCurrentVpnStatus(AtomManager.getInstance().mContext));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // With no recommended location, both recommended keys are left out. With a location but a
        // null city or country, that key is sent as an empty string.
        if(connectionDetails.getRecommendedLocation() != null){

            if(connectionDetails.getRecommendedLocation().getCity() != null) {
                params.put("Sdk_RecommendedCity", connectionDetails.getRecommendedLocation().getCity().getName());
            }else{
                params.put("Sdk_RecommendedCity", "");
            }

            if(connectionDetails.getRecommendedLocation().getCountry() != null) {
                params.put("Sdk_RecommendedCountry", connectionDetails.getRecommendedLocation().getCountry().getName());
            }else{
                params.put("Sdk_RecommendedCountry", "");
            }
        }

        params.put("Sdk_IsLocationAPISuccess", connectionDetails.isLocationAPISuccess());

        if(!TextUtils.isEmpty(getTime())){
            params.put("time",getTime());
        }
        if(!TextUtils.isEmpty(getDate())){
            params.put("Sdk_DateOfEvent",getDate());
        }

        track("SDK_RecommendedLocation",params);
    }

}
