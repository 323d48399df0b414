package com.lorrovia.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import com.lorrovia.core.models.ExperimentProperties;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.common.UtilsKt;
import com.lorrovia.sdk.android.data.model.NetworkData;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

class MPAnalyticsManager {

    private static final String TAG = "MPAnalyticsManager";
    private static final String NAMESPACE_PROPERTIES = "Sdk_";
    private static final String NAMESPACE_EVENT = "SDK_";


    @SuppressLint("StaticFieldLeak")
    private static MixpanelAPI mixpanelAPI;

    private static String OPERATING_SYSTEM;


    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    private static String previousConnectSessionId = "";
    private static String previousUTCSessionId = "";
    private static String previousCancelledSessionId = "";

    /*
     * Resolves the Android version code name matching the running SDK level
     * */
    static {
        // Finds the code-name constant whose value equals the running SDK_INT; when several names
        // share a value, the last one returned by getFields() wins, and if none matches
        // OPERATING_SYSTEM stays null.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                // The constants are static, so the receiver object is ignored; a field that cannot
                // be read keeps -1 and can never match a real SDK level.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException ignored) {
            }
            if (fieldValue == Build.VERSION.SDK_INT) {
                OPERATING_SYSTEM = "Android " + fieldName;
            }
        }
    }


    private static void track(String eventName, JSONObject properties) {
        try {
            // Events are dropped unless a configuration exists and analytics is enabled, and any
            // exception from validation or posting is swallowed, so tracking never throws into the
            // caller.
            if (AtomManager.getInstance().getAtomConfiguration() != null &&
                    AtomManager.getInstance().getAtomConfiguration().isAnalyticsEnabled()) {
                MPValidator.validateAndPostEvent(eventName, properties);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Replaces the cached instance directly, bypassing identify and MPValidator.build; getInstance
     * will then return this instance without building the validator.
     */
    static void setInstance(MixpanelAPI mInstance) {
        mixpanelAPI = mInstance;
    }

    /**
     * Keeps only the latest context on every call, but the Mixpanel instance and the validator are
     * built once, on the first call, with that call's token; tokens passed later are ignored.
     */
    static MixpanelAPI
    getInstance(Context context, String token) {
        mContext = context;
        if (mixpanelAPI == null) {
            mixpanelAPI = MixpanelAPI.getInstance(context, token, false);
            // Every install is identified under the same fixed id, so events are not tied to a
            // per-user distinct id.
            mixpanelAPI.identify("1");
            MPValidator.build(mContext);
        }
        return mixpanelAPI;
    }

    static void trackVpnConnectedEvent(ConnectionDetails connectionDetails, AtomManager.TimeTaken mTimeTaken,
                                       VPNProperties vpnProperties) throws JSONException {
        // A null connectionDetails means nothing is tracked; a JSONException from building the
        // properties goes to the caller, unlike failures inside track.
        if (connectionDetails != null) {
            JSONObject jsonObject = getVPNConnectedProperties(connectionDetails, mTimeTaken,
                    vpnProperties);
            // Common parameters are added after the event-specific ones, so any key they share
            // overwrites the value set here.
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, jsonObject);
            track(NAMESPACE_EVENT + "VPNConnected", jsonObject);
        }
    }

    /*
     * This method is used to get properties of the events
     * */
    static JSONObject getProperties() {
        JSONObject props = new JSONObject();
        // Read once for the username and experiment block; the device block below reads the
        // current details again on each call.
        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        try {
            if (AtomManager.getInstance().getIp2LocationResponse() != null) {
                IP2LocationResponse ip2LocationResponse = AtomManager.getInstance().getIp2LocationResponse();
                props.put(NAMESPACE_PROPERTIES + "UserCity", ip2LocationResponse.getCity());
                props.put(NAMESPACE_PROPERTIES + "UserCountry", ip2LocationResponse.getCountry());
                props.put(NAMESPACE_PROPERTIES + "UserIsp", ip2LocationResponse.getIsp());
                props.put(NAMESPACE_PROPERTIES + "UserCountryISO", ip2LocationResponse.getIso2());
                props.put(NAMESPACE_PROPERTIES + "IsUserLatitudeLongitudeFound", ip2LocationResponse.isLatLngAvailable());
            } else {
                props.put(NAMESPACE_PROPERTIES + "UserCity", "");
                props.put(NAMESPACE_PROPERTIES + "UserCountry", "");
                props.put(NAMESPACE_PROPERTIES + "UserIsp", "");
                props.put(NAMESPACE_PROPERTIES + "UserCountryISO", "");
                props.put(NAMESPACE_PROPERTIES + "IsUserLatitudeLongitudeFound", false);
            }
        } catch (JSONException ignored) {
        }


        try {
            if (AtomManager.getInstance() != null) {
                props.put(NAMESPACE_PROPERTIES + "VpnStatus",
                        AtomManager.getInstance().getCurrentVpnStatus(AtomManager.getInstance().mContext));
                props.put(NAMESPACE_PROPERTIES + "IsAirplaneModeOn", UtilsKt.isAirplaneModeOn(AtomManager.getInstance().mContext));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            try {
                props.put(NAMESPACE_PROPERTIES + "DeviceType", Common.getDeviceModelAndroid());
                // Keys that need a context are skipped until getInstance has stored one.
                if (mContext != null) {
                    props.put(NAMESPACE_PROPERTIES + "VersionAndroid", Common.getSDKVersion());
                    props.put(NAMESPACE_PROPERTIES + "BundleIdentifierAndroid", mContext.getPackageName());
                    NetworkData networkDetails = Utils.INSTANCE.getInternetInfo(mContext);
                    props.put(NAMESPACE_PROPERTIES + "IsNetworkAvailable", networkDetails.isConnected());
                    props.put(NAMESPACE_PROPERTIES + "ConnectedNetworks", networkDetails.getNetworkTypes());
                }
                props.put(NAMESPACE_PROPERTIES + "OperatingSystem", OPERATING_SYSTEM);
                props.put(NAMESPACE_PROPERTIES + "OSVersionAndroid", Build.VERSION.RELEASE);

                // ResellerId is only sent when positive, so zero or an unset id leaves the key
                // out.
                if (ConnectionDetails.getConnectionDetails().getResellerId() > 0) {
                    props.put(NAMESPACE_PROPERTIES + "ResellerId", ConnectionDetails.getConnectionDetails().getResellerId());
                }
                if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getConnectionMethod())) {
                    props.put(NAMESPACE_PROPERTIES + "ConnectionMethod", ConnectionDetails.getConnectionDetails().getConnectionMethod());
                }
                if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getSessionId())) {
                    props.put(NAMESPACE_PROPERTIES + "SessionId", ConnectionDetails.getConnectionDetails().getSessionId());
                }

            } catch (JSONException ignored) {
            }
        } catch (Exception exception) {
            Common.printJSON(TAG + ".getProperties()", props);
            return props;
        }

        try {
            if (connectionDetails != null) {
                try {
                    if (!TextUtils.isEmpty(connectionDetails.getUsername())) {
                        props.put(NAMESPACE_PROPERTIES + "Username", connectionDetails.getUsername());
                    }

                    if (AtomManager.getInstance() != null
                            && AtomManager.getInstance().getVPNProperties() != null) {
                        ExperimentProperties experimentProperties =
                                AtomManager.getInstance().getVPNProperties().getExperimentProperties();
                        boolean isDefault = false;
                        // Without experiment properties a default object is used, so the
                        // experiment keys are always present and the provided flag reports false.
                        if (experimentProperties == null) {
                            isDefault = true;
                            experimentProperties = new ExperimentProperties();
                        }
                        // An empty base-speed source is reported as "Reseller", and any other
                        // value as "PolicyJson".
                        String baseSpeedSource = experimentProperties.getBaseSpeedSource().isEmpty() ?
                                "Reseller" : "PolicyJson";
                        props.put(NAMESPACE_PROPERTIES + "IsExperimentedPropertiesProvided", !isDefault);
                        props.put(NAMESPACE_PROPERTIES + "BaseSpeed", experimentProperties.getBaseSpeed());
                        props.put(NAMESPACE_PROPERTIES + "IsExperimentedUser", experimentProperties.isExperimentedUser());
                        props.put(NAMESPACE_PROPERTIES + "IsExperimentedServer", connectionDetails.isExperimentedServer());
                        props.put(NAMESPACE_PROPERTIES + "ServerGroup", connectionDetails.getServerGroup());
                        props.put(NAMESPACE_PROPERTIES + "BaseSpeedSource", baseSpeedSource);
                    }

                } catch (JSONException ignored) {
                }
            }

        } catch (Exception ignored) {
        }
        Common.printJSON(TAG + ".getProperties()", props);
        return props;
    }

    /**
     * Builds the connected-event properties; when connectionDetails is null the result is empty.
     */
    private static JSONObject getVPNConnectedProperties(
            ConnectionDetails connectionDetails,
            AtomManager.TimeTaken mTimeTaken,
            VPNProperties vpnProperties) throws JSONException {
        JSONObject props = new JSONObject();
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                props.put(NAMESPACE_PROPERTIES + "Uuid", connectionDetails.getUUID());
                props.put(NAMESPACE_PROPERTIES + "TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // Speed-test and smart-dialing details are only sent for non-manual connections; the
            // dialing flags only for "Params". getConnectionMethod must not be null here or this
            // line throws.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    props.put(NAMESPACE_PROPERTIES + "SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    // An empty string is sent instead of leaving the key out, so the property is
                    // always present for non-manual connections.
                    props.put(NAMESPACE_PROPERTIES + "SpeedTestMethod", "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    props.put(NAMESPACE_PROPERTIES + "SelectedCountry", connectionDetails.getCountry());
                }
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    props.put(NAMESPACE_PROPERTIES + "IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    props.put(NAMESPACE_PROPERTIES + "IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    props.put(NAMESPACE_PROPERTIES + "IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    props.put(NAMESPACE_PROPERTIES + "IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                // Server-type and speed-test keys are only sent when smart dialing is off.
                if (!connectionDetails.isSmartDialingEnabled()) {
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        props.put(NAMESPACE_PROPERTIES + "ServerType", connectionDetails.getServerType());
                    } else {
                        props.put(NAMESPACE_PROPERTIES + "ServerType", "");
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        props.put(NAMESPACE_PROPERTIES + "SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    } else {
                        props.put(NAMESPACE_PROPERTIES + "SpeedTestResponse", "");
                    }
                    // Server 1 is always sent, even when empty or null; servers 2 and 3 only when
                    // set.
                    props.put(NAMESPACE_PROPERTIES + "SpeedTestServer_1", connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        props.put(NAMESPACE_PROPERTIES + "SpeedTestServer_2", connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        props.put(NAMESPACE_PROPERTIES + "SpeedTestServer_3", connectionDetails.getFastestServer3());
                    }
                    props.put(NAMESPACE_PROPERTIES + "SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }
            props.put(NAMESPACE_PROPERTIES + "TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                props.put(NAMESPACE_PROPERTIES + "ServerAddress", connectionDetails.getServerAddress());
            } else {
                props.put(NAMESPACE_PROPERTIES + "ServerAddress", "");
            }
            // The emptiness check uses the shared details, but the value comes from the passed-in
            // details; the two can differ.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                props.put(NAMESPACE_PROPERTIES + "ServerIP", connectionDetails.getServerIP());
            } else {
                props.put(NAMESPACE_PROPERTIES + "ServerIP", "");
            }
            props.put(NAMESPACE_PROPERTIES + "AtomUserType", connectionDetails.getAtomUserType());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());
            props.put(NAMESPACE_PROPERTIES + "IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());
            props.put(NAMESPACE_PROPERTIES + "IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());
            props.put(NAMESPACE_PROPERTIES + "IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithIP", isDialedWithIP(connectionDetails));
            props.put(NAMESPACE_PROPERTIES + "IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            props.put(NAMESPACE_PROPERTIES + "ManualPort", connectionDetails.getManualPort());
            // Zero means no port was dialed, so the key is left out.
            if (connectionDetails.getDialedPort() != 0) {
                props.put(NAMESPACE_PROPERTIES + "DialedPort", connectionDetails.getDialedPort());
            }
            props.put(NAMESPACE_PROPERTIES + "IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            props.put(NAMESPACE_PROPERTIES + "IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                props.put(NAMESPACE_PROPERTIES + "OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }
            props.put(NAMESPACE_PROPERTIES + "ConnectionAttempts", connectionDetails.getConnectionAttempts());

            props.put(NAMESPACE_PROPERTIES + "TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());
            props.put(NAMESPACE_PROPERTIES + "TimeTakenToConnectServer", connectionDetails.getTimeTakenToConnectServer());
            props.put(NAMESPACE_PROPERTIES + "IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
            if (connectionDetails.getRecommendedProtocol() != null) {
                props.put(NAMESPACE_PROPERTIES + "RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
            }
            // Time not accounted for by its parts: total minus server-connect, fastest-server
            // search and user generation. For example, 5.0 - (2.0 + 1.5 + 0.5) = 1.0.
            props.put(NAMESPACE_PROPERTIES + "TimeDifferenceConnectToConnected", Common.roundOffDoubleValue((connectionDetails.getTotalTimeTakenToConnect() - (connectionDetails.getTimeTakenToConnectServer()
                    + connectionDetails.getTimeTakenToFindFastestServer()
                    + connectionDetails.getTimeTakenToGenerateUser()))));


            if (connectionDetails.getProtocol() != null) {
                props.put(NAMESPACE_PROPERTIES + "DialedProtocol", connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    props.put(NAMESPACE_PROPERTIES + "SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    // Names are compared ignoring case, so "WireGuard" and "wireguard" count as
                    // the same protocol.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        props.put(NAMESPACE_PROPERTIES + "IsDialedWithSelectedProtocol", true);
                    } else {
                        props.put(NAMESPACE_PROPERTIES + "IsDialedWithSelectedProtocol", false);
                    }
                }
                // The time-taken properties are only applied when a dialed protocol is known, and
                // the returned object replaces props.
                props = applyTimeTakenProperties(props, mTimeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }
            if (connectionDetails.getChannel() != null) {
                props.put(NAMESPACE_PROPERTIES + "ChannelId", connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName())) {
                    props.put(NAMESPACE_PROPERTIES + "ChannelName", connectionDetails.getChannel().getName());
                }
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())) {
                    props.put(NAMESPACE_PROPERTIES + "ChannelSlug", connectionDetails.getChannel().getSlug());
                }
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())) {
                    props.put(NAMESPACE_PROPERTIES + "CountrySlug", connectionDetails.getChannel().getCountry());
                }
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode())) {
                    props.put(NAMESPACE_PROPERTIES + "CountryCode", connectionDetails.getChannel().getCode());
                }
            }
            if (connectionDetails.getCity() != null) {
                props.put(NAMESPACE_PROPERTIES + "CityId", connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                    props.put(NAMESPACE_PROPERTIES + "CityName", connectionDetails.getCity().getName());
                }
            }
            props.put(NAMESPACE_PROPERTIES + "IsReconnecting", connectionDetails.isReconnecting());
            // Reads a stored flag with the static context; if getInstance was never called this
            // context is null.
            props.put(NAMESPACE_PROPERTIES + "IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));
            props.put(NAMESPACE_PROPERTIES + "DialedServer", connectionDetails.getDialedServer());
            props.put(NAMESPACE_PROPERTIES + "IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());
            props.put(NAMESPACE_PROPERTIES + "IsSDKPermissionGranted", AtomManager.isSDKPermissionGranted);
            props.put(NAMESPACE_PROPERTIES + "IsIKSEnabled", connectionDetails.isIKSEnabled());

            applyServerFilterProperties(connectionDetails, props);
            applyLastDialedProtocolProperties(connectionDetails, props);
            applyConnectionTypeProperties(connectionDetails, props);
            props.put(NAMESPACE_PROPERTIES + "PreviousSessionID", connectionDetails.getPreviousSessionId());
            props.put(NAMESPACE_PROPERTIES + "IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());
            if (connectionDetails.getDisconnectionMethodType() != null) {
                props.put(NAMESPACE_PROPERTIES + "DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }
            props.put(NAMESPACE_PROPERTIES + "IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            props.put(NAMESPACE_PROPERTIES + "IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());

            // The check uses the shared connection details, not the passed-in ones, to decide
            // whether to add the WireGuard properties.
            if (ConnectionDetails.getConnectionDetails().getProtocol() != null && ConnectionDetails.getConnectionDetails().getProtocol().getName().equalsIgnoreCase("WireGuard")) {
                props = applyWireGuardProperties(props, vpnProperties);
            }

            props.put(NAMESPACE_PROPERTIES + "IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());
            props.put(NAMESPACE_PROPERTIES + "IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());
            props.put(NAMESPACE_PROPERTIES + "IPTranslationRequested", connectionDetails.getIPTranslation());
            // The dedicated DNS properties are only added for manual connections with dedicated
            // DNS.
            if(connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS ){
                props = applyMultipleDedicatedDNSProperties(props, vpnProperties);
            }

            // "time" has no namespace prefix, unlike the other keys.
            if (!TextUtils.isEmpty(getTime())) {
                props.put("time", getTime());
            }
            if (!TextUtils.isEmpty(getDate())) {
                props.put(NAMESPACE_PROPERTIES + "DateOfEvent", getDate());
            }

            if (vpnProperties != null) {
                props.put(NAMESPACE_PROPERTIES + "DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                props.put(NAMESPACE_PROPERTIES + "IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                props.put(NAMESPACE_PROPERTIES + "IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }
            // Added last, so these keys overwrite any earlier key with the same name.
            putSpeedTestRequestResponseInProperties(props);
        }

        return props;
    }

}
