/*
 * Builds analytics event payloads for a VPN SDK and sends them through the private track gate.
 * That gate posts to MPValidator only when the AtomManager configuration exists and has analytics
 * enabled. Most track methods copy fields from a ConnectionDetails argument (and sometimes the
 * ConnectionDetails singleton), VPNProperties and timing data into a fresh JSONObject. They then
 * add shared key groups through the apply* helpers, stamp UTC time and date, and for the VPN
 * events let AtomAnalytics add common parameters before sending under an SDK_ event name.
 * getInstance stores the Context that saved-flag, network and saved speed-test reads depend on,
 * and creates the single MixpanelAPI once. Three static session-id fields limit the connect,
 * connection-cancelled and unable-to-connect events to one send per session id.
 */
package com.lorrovia.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.ExperimentProperties;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.common.UtilsKt;
import com.lorrovia.sdk.android.data.model.NetworkData;
import com.lorrovia.sdk.android.shield.model.AtomShieldMPStats;
import com.lorrovia.sdk.android.utb.PingsStats;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static members only: no instance is created anywhere in this file, and every method,
 * field and nested constant set is reached through the class itself. Callers elsewhere in the
 * package drive it by calling getInstance once, then the track methods as connection events occur.
 */
@SuppressWarnings(value = "unused")
class MPAnalyticsManager {

    /**
     * Label prefix passed to Common.printJSON when getProperties logs its result.
     */
    private static final String TAG = "MPAnalyticsManager";
    /**
     * Mixed-case prefix for property keys, used only by getProperties and
     * getVPNConnectedProperties; the other builders spell "Sdk_" literally. Both spellings must
     * stay identical character for character, because for example NAMESPACE_PROPERTIES + "Uuid"
     * has to give the same "Sdk_Uuid" key the literal methods write.
     */
    private static final String NAMESPACE_PROPERTIES = "Sdk_";
    /**
     * Upper-case prefix for event names, used only to build "SDK_VPNConnected" in
     * trackVpnConnectedEvent. That string equals Event.VPN_CONNECTED. The case differs from
     * NAMESPACE_PROPERTIES, so the two prefixes are not interchangeable.
     */
    private static final String NAMESPACE_EVENT = "SDK_";


    /**
     * The one MixpanelAPI shared by the SDK. getInstance creates it on its first call and
     * setInstance can replace it. getMixpanelAPI returns it, and returns null before either has
     * run.
     */
    @SuppressLint("StaticFieldLeak")
    private static MixpanelAPI mixpanelAPI;

    /**
     * Filled once by the static initializer as "Android " plus the matching Build.VERSION_CODES
     * constant name. It stays null when no constant equals the running SDK level, and in that case
     * the put in getProperties leaves the key out, because org.json's put with a null value
     * removes the mapping.
     */
    private static String OPERATING_SYSTEM;


    /**
     * Holds the Context from the most recent getInstance call; every call overwrites it, even when
     * the MixpanelAPI already exists. Until the first call it is null, and the saved-flag, network
     * and saved speed-test reads depend on it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    /**
     * Last session id for which SDK_VPNConnect was sent. Starting from "" means the first call
     * with any non-empty session id passes the inequality test. The only assignment is inside the
     * dedup branch of trackVpnConnectEvent.
     */
    private static String previousConnectSessionId = "";
    /**
     * Last session id for which SDK_VPNUnableToConnect was sent; compared case-insensitively and
     * updated only inside trackVpnUnableToConnectEvent's send branch.
     */
    private static String previousUTCSessionId = "";
    /**
     * Last session id for which SDK_VPNConnectionCancelled was sent; compared case-insensitively
     * and updated only inside trackVPNConnectionCancelledEvent's send branch.
     */
    private static String previousCancelledSessionId = "";

    /*
     * Resolves the Android version code name matching the running SDK level
     * */
    static {
        // getFields returns the public constants of VERSION_CODES. Each one whose value equals
        // SDK_INT overwrites OPERATING_SYSTEM. If two constant names share the running level, the
        // one later in reflection order wins, and Java does not specify that order.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            // -1 never equals a real SDK level, so a field that cannot be read as an int keeps -1
            // and is skipped.
            int fieldValue = -1;
            try {
                // For a static field, Field.getInt ignores its receiver argument, so the throwaway
                // Object only satisfies the signature. A non-int field would raise
                // IllegalArgumentException, which the catch below swallows.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException ignored) {
            }
            // Example: on a device whose SDK_INT is 30, the constant R matches and
            // OPERATING_SYSTEM becomes "Android R".
            if (fieldValue == Build.VERSION.SDK_INT) {
                OPERATING_SYSTEM = "Android " + fieldName;
            }
        }
    }


    /**
     * Single exit point for every event in this class. It sends nothing unless a configuration
     * exists and reports analytics enabled. Any exception, including a null AtomManager instance
     * or a failure inside MPValidator, is swallowed, so a dropped event leaves no trace and never
     * reaches the caller.
     */
    private static void track(String eventName, JSONObject properties) {
        try {
            // AtomManager.getInstance() and getAtomConfiguration() are each called twice; the null
            // test guards only the configuration, and a null manager raises an exception that the
            // catch below absorbs.
            if (AtomManager.getInstance().getAtomConfiguration() != null &&
                    AtomManager.getInstance().getAtomConfiguration().isAnalyticsEnabled()) {
                // MPValidator receives the fully built payload and event name; no further keys are
                // added after this point.
                MPValidator.validateAndPostEvent(eventName, properties);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Replaces the shared instance outright. A later getInstance returns it unchanged, because
     * identify and MPValidator.build run only when the field is null.
     */
    static void setInstance(MixpanelAPI mInstance) {
        mixpanelAPI = mInstance;
    }

    /**
     * Lazily creates the shared MixpanelAPI and returns it. The token argument matters only on the
     * first successful creation; later calls ignore it and just refresh mContext.
     */
    static MixpanelAPI
    getInstance(Context context, String token) {
        // Assigned before the null check, so every caller's Context replaces the previous one even
        // when no new instance is made.
        mContext = context;
        if (mixpanelAPI == null) {
            // Created with the Context and token from this call; the boolean is passed through to
            // the library unchanged.
            mixpanelAPI = MixpanelAPI.getInstance(context, token, false);
            // Sets the distinct id to the fixed literal "1" once, immediately after creation and
            // before any event can be tracked through this instance.
            mixpanelAPI.identify("1");
            // The validator is built with the stored Context only on creation, so it sees the
            // Context of the first caller.
            MPValidator.build(mContext);
        }
        return mixpanelAPI;
    }

    /**
     * Sends SDK_VPNConnected with the broad payload from getVPNConnectedProperties plus
     * AtomAnalytics common parameters. A null connectionDetails sends nothing. There is no
     * per-session dedup, so every call with details posts an event, subject to the track gate.
     */
    static void trackVpnConnectedEvent(ConnectionDetails connectionDetails, AtomManager.TimeTaken mTimeTaken,
                                       VPNProperties vpnProperties) throws JSONException {
        if (connectionDetails != null) {
            // The builder receives the same connectionDetails, timing and VPNProperties, so any
            // null handling for timing or properties happens inside it and its helpers.
            JSONObject jsonObject = getVPNConnectedProperties(connectionDetails, mTimeTaken,
                    vpnProperties);
            // Common parameters are merged into the object after the event-specific keys are in
            // place.
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, jsonObject);
            track(NAMESPACE_EVENT + "VPNConnected", jsonObject);
        }
    }

    /*
     * This method is used to get properties of the events
     * */
    static JSONObject getProperties() {
        // Assembles device, location and connection state into a new object in four guarded
        // sections, so a failure in one section loses only that section's keys. The exception is
        // the device section, where a non-JSON failure returns early. The result is logged before
        // it is returned.
        JSONObject props = new JSONObject();
        // The singleton is captured here for the Username and experiment section, while the device
        // section fetches ConnectionDetails.getConnectionDetails() again on each use.
        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        try {
            // Only JSONException is caught in this section, so any other exception from the
            // AtomManager or location getters propagates out of getProperties.
            if (AtomManager.getInstance().getIp2LocationResponse() != null) {
                IP2LocationResponse ip2LocationResponse = AtomManager.getInstance().getIp2LocationResponse();
                // The five location keys come from the IP-to-location response held by
                // AtomManager; city, country, ISP and ISO code are copied as returned.
                props.put(NAMESPACE_PROPERTIES + "UserCity", ip2LocationResponse.getCity());
                props.put(NAMESPACE_PROPERTIES + "UserCountry", ip2LocationResponse.getCountry());
                props.put(NAMESPACE_PROPERTIES + "UserIsp", ip2LocationResponse.getIsp());
                props.put(NAMESPACE_PROPERTIES + "UserCountryISO", ip2LocationResponse.getIso2());
                props.put(NAMESPACE_PROPERTIES + "IsUserLatitudeLongitudeFound", ip2LocationResponse.isLatLngAvailable());
            } else {
                // With no location response the same five keys are still written, as empty strings
                // and false, so downstream consumers always find them.
                props.put(NAMESPACE_PROPERTIES + "UserCity", "");
                props.put(NAMESPACE_PROPERTIES + "UserCountry", "");
                props.put(NAMESPACE_PROPERTIES + "UserIsp", "");
                props.put(NAMESPACE_PROPERTIES + "UserCountryISO", "");
                props.put(NAMESPACE_PROPERTIES + "IsUserLatitudeLongitudeFound", false);
            }
        } catch (JSONException ignored) {
        }


        try {
            // Both VPN status and airplane mode read AtomManager's own Context field, not
            // mContext. Any exception here is printed and the method continues.
            if (AtomManager.getInstance() != null) {
                props.put(NAMESPACE_PROPERTIES + "VpnStatus",
                        AtomManager.getInstance().getCurrentVpnStatus(AtomManager.getInstance().mContext));
                props.put(NAMESPACE_PROPERTIES + "IsAirplaneModeOn", UtilsKt.isAirplaneModeOn(AtomManager.getInstance().mContext));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            // The inner try catches JSONException, which abandons the rest of this block but keeps
            // going. The outer catch handles anything else and returns early.
            try {
                props.put(NAMESPACE_PROPERTIES + "DeviceType", Common.getDeviceModelAndroid());
                // Without a stored Context the SDK version, bundle identifier and both network
                // keys are skipped, while device type, OS name and OS version are still written.
                if (mContext != null) {
                    props.put(NAMESPACE_PROPERTIES + "VersionAndroid", Common.getSDKVersion());
                    props.put(NAMESPACE_PROPERTIES + "BundleIdentifierAndroid", mContext.getPackageName());
                    // getInternetInfo returns a NetworkData whose connectivity flag and
                    // network-type list become two separate keys.
                    NetworkData networkDetails = Utils.INSTANCE.getInternetInfo(mContext);
                    props.put(NAMESPACE_PROPERTIES + "IsNetworkAvailable", networkDetails.isConnected());
                    props.put(NAMESPACE_PROPERTIES + "ConnectedNetworks", networkDetails.getNetworkTypes());
                }
                // When OPERATING_SYSTEM is null this put removes the key rather than storing null.
                props.put(NAMESPACE_PROPERTIES + "OperatingSystem", OPERATING_SYSTEM);
                props.put(NAMESPACE_PROPERTIES + "OSVersionAndroid", Build.VERSION.RELEASE);

                // ResellerId is written only when positive; an id of 0 or below leaves the key out
                // entirely.
                if (ConnectionDetails.getConnectionDetails().getResellerId() > 0) {
                    props.put(NAMESPACE_PROPERTIES + "ResellerId", ConnectionDetails.getConnectionDetails().getResellerId());
                }
                // Connection method and session id are skipped when null or empty, as
                // TextUtils.isEmpty covers both.
                if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getConnectionMethod())) {
                    props.put(NAMESPACE_PROPERTIES + "ConnectionMethod", ConnectionDetails.getConnectionDetails().getConnectionMethod());
                }
                if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getSessionId())) {
                    props.put(NAMESPACE_PROPERTIES + "SessionId", ConnectionDetails.getConnectionDetails().getSessionId());
                }

            } catch (JSONException ignored) {
            }
        } catch (Exception exception) {
            // Early exit for non-JSON failures in the device section: the partial object is logged
            // and returned without the Username and experiment keys that follow.
            Common.printJSON(TAG + ".getProperties()", props);
            return props;
        }

        try {
            // Uses the singleton captured on entry; when it was null, the whole experiment section
            // is skipped and no defaults are written.
            if (connectionDetails != null) {
                try {
                    if (!TextUtils.isEmpty(connectionDetails.getUsername())) {
                        props.put(NAMESPACE_PROPERTIES + "Username", connectionDetails.getUsername());
                    }

                    // Experiment keys are written only when AtomManager and its VPNProperties both
                    // exist; otherwise none of the six keys appear.
                    if (AtomManager.getInstance() != null
                            && AtomManager.getInstance().getVPNProperties() != null) {
                        ExperimentProperties experimentProperties =
                                AtomManager.getInstance().getVPNProperties().getExperimentProperties();
                        boolean isDefault = false;
                        // With no experiment properties a default ExperimentProperties is used so
                        // the getters below have a value to read, and isDefault records that
                        // substitution.
                        if (experimentProperties == null) {
                            isDefault = true;
                            experimentProperties = new ExperimentProperties();
                        }
                        // An empty base-speed source maps to "Reseller" and any non-empty value to
                        // "PolicyJson". For example, "" gives "Reseller" and "policy" gives
                        // "PolicyJson"; the source text itself is never sent. A null source would
                        // throw here and be absorbed by the outer catch.
                        String baseSpeedSource = experimentProperties.getBaseSpeedSource().isEmpty() ?
                                "Reseller" : "PolicyJson";
                        // Reports false exactly when the default object above was substituted, so
                        // consumers can tell real values from defaults.
                        props.put(NAMESPACE_PROPERTIES + "IsExperimentedPropertiesProvided", !isDefault);
                        props.put(NAMESPACE_PROPERTIES + "BaseSpeed", experimentProperties.getBaseSpeed());
                        props.put(NAMESPACE_PROPERTIES + "IsExperimentedUser", experimentProperties.isExperimentedUser());
                        // Experimented-server flag and server group come from ConnectionDetails,
                        // not from the experiment properties, so they are present whenever this
                        // block runs.
                        props.put(NAMESPACE_PROPERTIES + "IsExperimentedServer", connectionDetails.isExperimentedServer());
                        props.put(NAMESPACE_PROPERTIES + "ServerGroup", connectionDetails.getServerGroup());
                        props.put(NAMESPACE_PROPERTIES + "BaseSpeedSource", baseSpeedSource);
                    }

                } catch (JSONException ignored) {
                }
            }

        } catch (Exception ignored) {
        }
        // Logged through Common.printJSON with the TAG-based label before returning; the
        // early-return path logs the same way.
        Common.printJSON(TAG + ".getProperties()", props);
        return props;
    }

    /**
     * Builds the full connected-state payload shared by SDK_VPNConnected and both AtomShield
     * events. A null connectionDetails yields an empty object rather than null, so callers can
     * still add keys and send. getConnectionMethod() must be non-null because it is dereferenced
     * without a check.
     */
    private static JSONObject getVPNConnectedProperties(
            ConnectionDetails connectionDetails,
            AtomManager.TimeTaken mTimeTaken,
            VPNProperties vpnProperties) throws JSONException {
        // A fresh object per call; the AtomShield methods add their own keys to this same instance
        // afterward.
        JSONObject props = new JSONObject();
        if (connectionDetails != null) {
            // UUID and the time taken to generate the user are paired: both appear only when the
            // UUID is non-empty.
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                props.put(NAMESPACE_PROPERTIES + "Uuid", connectionDetails.getUUID());
                props.put(NAMESPACE_PROPERTIES + "TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // Case-insensitive test: "manual" and "MANUAL" both skip the speed-test and selection
            // block, so manual dials carry none of those keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    // Speed-test method is always present on non-manual dials, falling back to ""
                    // so the key exists even without a method.
                    props.put(NAMESPACE_PROPERTIES + "SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    props.put(NAMESPACE_PROPERTIES + "SpeedTestMethod", "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    props.put(NAMESPACE_PROPERTIES + "SelectedCountry", connectionDetails.getCountry());
                }
                // The four smart-dialing and optimization flags are added only for the "Params"
                // connection method; other non-manual methods omit them.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    props.put(NAMESPACE_PROPERTIES + "IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    props.put(NAMESPACE_PROPERTIES + "IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    props.put(NAMESPACE_PROPERTIES + "IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    props.put(NAMESPACE_PROPERTIES + "IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                // Speed-test details appear only when smart dialing is off, because smart dialing
                // replaces the explicit speed-test result.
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
                    // Server 1 is written unconditionally, while servers 2 and 3 are added only
                    // when non-empty; a null server 1 would be dropped by org.json rather than
                    // stored.
                    props.put(NAMESPACE_PROPERTIES + "SpeedTestServer_1", connectionDetails.getFastestServer1());
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                        props.put(NAMESPACE_PROPERTIES + "SpeedTestServer_2", connectionDetails.getFastestServer2());
                    }
                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                        props.put(NAMESPACE_PROPERTIES + "SpeedTestServer_3", connectionDetails.getFastestServer3());
                    }
                    // The API code of the fastest-server lookup closes the speed-test group.
                    props.put(NAMESPACE_PROPERTIES + "SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }
            // Outside the manual test, so fastest-server time is sent for every connection method.
            props.put(NAMESPACE_PROPERTIES + "TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                props.put(NAMESPACE_PROPERTIES + "ServerAddress", connectionDetails.getServerAddress());
            } else {
                props.put(NAMESPACE_PROPERTIES + "ServerAddress", "");
            }
            // The emptiness test reads the ConnectionDetails singleton while the value comes from
            // the argument. The two agree when the caller passes that singleton; otherwise an
            // empty singleton IP yields "" even if the argument has one.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                props.put(NAMESPACE_PROPERTIES + "ServerIP", connectionDetails.getServerIP());
            } else {
                props.put(NAMESPACE_PROPERTIES + "ServerIP", "");
            }
            // From here on most flags are copied unconditionally, so these keys exist on every
            // connected payload that has details.
            props.put(NAMESPACE_PROPERTIES + "AtomUserType", connectionDetails.getAtomUserType());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());
            props.put(NAMESPACE_PROPERTIES + "IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());
            props.put(NAMESPACE_PROPERTIES + "IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());
            props.put(NAMESPACE_PROPERTIES + "IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            // Derived rather than stored: true when either the dialed server or the server address
            // passes IPv4 validation, computed by isDialedWithIP below.
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithIP", isDialedWithIP(connectionDetails));
            props.put(NAMESPACE_PROPERTIES + "IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            props.put(NAMESPACE_PROPERTIES + "ManualPort", connectionDetails.getManualPort());
            // A dialed port of 0 is treated as unset, and the key is left out.
            if (connectionDetails.getDialedPort() != 0) {
                props.put(NAMESPACE_PROPERTIES + "DialedPort", connectionDetails.getDialedPort());
            }
            props.put(NAMESPACE_PROPERTIES + "IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            props.put(NAMESPACE_PROPERTIES + "IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                props.put(NAMESPACE_PROPERTIES + "OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }
            // Connection attempts count is copied as-is; no adjustment for retries is made here.
            props.put(NAMESPACE_PROPERTIES + "ConnectionAttempts", connectionDetails.getConnectionAttempts());

            props.put(NAMESPACE_PROPERTIES + "TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());
            props.put(NAMESPACE_PROPERTIES + "TimeTakenToConnectServer", connectionDetails.getTimeTakenToConnectServer());
            props.put(NAMESPACE_PROPERTIES + "IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
            if (connectionDetails.getRecommendedProtocol() != null) {
                props.put(NAMESPACE_PROPERTIES + "RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
            }
            // Connect-to-connected gap is total connect time minus server connection,
            // fastest-server search and user generation, rounded by Common. Example: 10.0 total,
            // 6.0 server, 2.5 search and 0.5 generation give 1.0.
            props.put(NAMESPACE_PROPERTIES + "TimeDifferenceConnectToConnected", Common.roundOffDoubleValue((connectionDetails.getTotalTimeTakenToConnect() - (connectionDetails.getTimeTakenToConnectServer()
                    + connectionDetails.getTimeTakenToFindFastestServer()
                    + connectionDetails.getTimeTakenToGenerateUser()))));


            // The dialed-protocol group and the timing keys need a protocol; without one, no
            // Sdk_TimeTaken* or TotalTimeTakenBySDK keys are added.
            if (connectionDetails.getProtocol() != null) {
                props.put(NAMESPACE_PROPERTIES + "DialedProtocol", connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    props.put(NAMESPACE_PROPERTIES + "SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    // Case-insensitive match: selected "tcp" against dialed "TCP" reports true.
                    // The flag is written only when a selected protocol name exists.
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        props.put(NAMESPACE_PROPERTIES + "IsDialedWithSelectedProtocol", true);
                    } else {
                        props.put(NAMESPACE_PROPERTIES + "IsDialedWithSelectedProtocol", false);
                    }
                }
                // applyTimeTakenProperties returns the same object it was given, so the
                // reassignment keeps props pointing at that one instance.
                props = applyTimeTakenProperties(props, mTimeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }
            // Channel id is written whenever a channel exists; name, slug, country slug and code
            // each need to be non-empty.
            if (connectionDetails.getChannel() != null) {
                props.put(NAMESPACE_PROPERTIES + "ChannelId", connectionDetails.getChannel().getId());
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName())) {
                    props.put(NAMESPACE_PROPERTIES + "ChannelName", connectionDetails.getChannel().getName());
                }
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())) {
                    props.put(NAMESPACE_PROPERTIES + "ChannelSlug", connectionDetails.getChannel().getSlug());
                }
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())) {
                    // The channel's country becomes CountrySlug and its code becomes CountryCode,
                    // two different getters on the same channel.
                    props.put(NAMESPACE_PROPERTIES + "CountrySlug", connectionDetails.getChannel().getCountry());
                }
                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode())) {
                    props.put(NAMESPACE_PROPERTIES + "CountryCode", connectionDetails.getChannel().getCode());
                }
            }
            // City id is written whenever a city exists; the name only when non-empty.
            if (connectionDetails.getCity() != null) {
                props.put(NAMESPACE_PROPERTIES + "CityId", connectionDetails.getCity().getId());
                if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                    props.put(NAMESPACE_PROPERTIES + "CityName", connectionDetails.getCity().getName());
                }
            }
            props.put(NAMESPACE_PROPERTIES + "IsReconnecting", connectionDetails.isReconnecting());
            // The reconnecting flag is read through Common.getSavedBoolean with the stored Context
            // under the "isReconnectingCalled" key, so its value depends on getInstance having
            // supplied a Context.
            props.put(NAMESPACE_PROPERTIES + "IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));
            props.put(NAMESPACE_PROPERTIES + "DialedServer", connectionDetails.getDialedServer());
            props.put(NAMESPACE_PROPERTIES + "IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());
            // Read from AtomManager's static field at build time, so it reflects the permission
            // state when the event is assembled.
            props.put(NAMESPACE_PROPERTIES + "IsSDKPermissionGranted", AtomManager.isSDKPermissionGranted);
            props.put(NAMESPACE_PROPERTIES + "IsIKSEnabled", connectionDetails.isIKSEnabled());

            // The three helpers write disjoint keys into props in place; their return values are
            // not needed here.
            applyServerFilterProperties(connectionDetails, props);
            applyLastDialedProtocolProperties(connectionDetails, props);
            applyConnectionTypeProperties(connectionDetails, props);
            // Previous session id is copied as returned; a null value would leave the key out.
            props.put(NAMESPACE_PROPERTIES + "PreviousSessionID", connectionDetails.getPreviousSessionId());
            props.put(NAMESPACE_PROPERTIES + "IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());
            // Disconnection type is written as the enum's toString only when one is set.
            if (connectionDetails.getDisconnectionMethodType() != null) {
                props.put(NAMESPACE_PROPERTIES + "DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }
            props.put(NAMESPACE_PROPERTIES + "IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            props.put(NAMESPACE_PROPERTIES + "IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());

            // The WireGuard test reads the singleton's protocol, not the argument's, comparing its
            // name case-insensitively to "WireGuard".
            if (ConnectionDetails.getConnectionDetails().getProtocol() != null && ConnectionDetails.getConnectionDetails().getProtocol().getName().equalsIgnoreCase("WireGuard")) {
                // With a null vpnProperties the helper's internal catch leaves props unchanged, so
                // no WireGuard keys appear.
                props = applyWireGuardProperties(props, vpnProperties);
            }

            // These six flags and the IP translation value are copied for every connected payload
            // regardless of protocol.
            props.put(NAMESPACE_PROPERTIES + "IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());
            props.put(NAMESPACE_PROPERTIES + "IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());
            props.put(NAMESPACE_PROPERTIES + "IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());
            props.put(NAMESPACE_PROPERTIES + "IPTranslationRequested", connectionDetails.getIPTranslation());
            // Dedicated-DNS keys are added only for the MANUAL_WITH_DEDICATED_DNS connection type.
            if(connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS ){
                props = applyMultipleDedicatedDNSProperties(props, vpnProperties);
            }

            // getTime is evaluated once for the emptiness test and again for the value; it only
            // returns empty when formatting throws, in which case the key is skipped.
            if (!TextUtils.isEmpty(getTime())) {
                props.put("time", getTime());
            }
            // The event date key uses getDate, the same UTC clock as getTime but without the time
            // of day.
            if (!TextUtils.isEmpty(getDate())) {
                props.put(NAMESPACE_PROPERTIES + "DateOfEvent", getDate());
            }

            // These three VPNProperties flags are guarded by a null check, unlike the helpers
            // above, which rely on their own catch blocks.
            if (vpnProperties != null) {
                props.put(NAMESPACE_PROPERTIES + "DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                props.put(NAMESPACE_PROPERTIES + "IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                props.put(NAMESPACE_PROPERTIES + "IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }
            // The saved speed-test request and response are attached last; nothing is added when
            // mContext is null.
            putSpeedTestRequestResponseInProperties(props);
        }

        return props;
    }

    /**
     * Builds the SDK_VPNConnect payload and sends it at most once per session id. Unlike the
     * connected event it has no total connect time or time-difference keys, and no saved
     * speed-test data. It also falls back to the server address when the dialed server is empty.
     */
    static void trackVpnConnectEvent(ConnectionDetails connectionDetails, AtomManager.TimeTaken mTimeTaken, VPNProperties vpnProperties) throws JSONException {

        // Keys here are literal "Sdk_" strings; they must stay spelled exactly like the prefixed
        // keys built in getVPNConnectedProperties.
        JSONObject properties = new JSONObject();

        // Null details send nothing and leave previousConnectSessionId untouched.
        if (connectionDetails != null) {

            // UUID and user-generation time appear together only when a UUID exists.
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                properties.put("Sdk_Uuid", connectionDetails.getUUID());
                properties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // getConnectionMethod() must be non-null; "Manual" in any case skips the selection and
            // speed-test keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    properties.put("Sdk_SpeedTestMethod", "");
                }

                // Without braces only the single following put is conditional, so the selected
                // country is simply omitted when empty.
                if (!TextUtils.isEmpty(connectionDetails.getCountry()))
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());

                // Smart-dialing and optimization flags are reported only for the "Params" method.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {

                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());

                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // The speed-test result group is sent only when smart dialing is disabled.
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

                    // Server 1 is always written; servers 2 and 3 depend on being non-empty.
                    properties.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2()))
                        properties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3()))
                        properties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());

                    properties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }
            // Fastest-server time is reported for every connection method, manual included.
            properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());


            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }else {
                properties.put("Sdk_ServerAddress", "");
            }

            // The emptiness check uses the singleton and the value uses the argument, so both must
            // refer to the same details for the IP to be reported.
            if(!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP()))
                properties.put("Sdk_ServerIP", connectionDetails.getServerIP());
            else
                properties.put("Sdk_ServerIP","");


            // User type, network flags and blocker requests are copied unconditionally once
            // details exist.
            properties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

            properties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());

            properties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());


            properties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());
            properties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

            // Uses the IPv4 test over dialed server and server address.
            properties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            properties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());

            properties.put("Sdk_IsAutomaticPortEnabled",connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort",connectionDetails.getManualPort());

            // Port 0 means no dialed port, so the key is omitted.
            if(connectionDetails.getDialedPort() != 0)
                properties.put("Sdk_DialedPort",connectionDetails.getDialedPort());

            properties.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            properties.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());


            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion()))
                properties.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());

            // Attempts are reported as stored on the details object.
            properties.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

            properties.put("Sdk_IsRecommendedProtocolEnabled",connectionDetails.isRecommendedProtocolEnabled());

            properties.put("Sdk_IsDialedWithRecommendedProtocol",connectionDetails.isDialedWithRecommendedProtocol());

            // Recommended protocol is written via getProtocol() only when a recommendation exists.
            if(connectionDetails.getRecommendedProtocol() != null)
                properties.put("Sdk_RecommendedProtocol",connectionDetails.getRecommendedProtocol().getProtocol());

            // VPNProperties flags appear only when properties were passed; a null argument simply
            // leaves these three keys out.
            if(vpnProperties != null) {
                properties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                properties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }

            // The protocol group and timing keys need a dialed protocol; without one, no timing
            // keys are written.
            if (connectionDetails.getProtocol() != null) {

                properties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());

                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    properties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());

                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }

                // Timing keys and TotalTimeTakenBySDK are added to the same object through the
                // returned reference.
                properties = applyTimeTakenProperties(properties, mTimeTaken, connectionDetails.getProtocol().getName(),vpnProperties);

            }

            // Channel keys follow the same rule as the connected event: id always, the rest only
            // when non-empty.
            if (connectionDetails.getChannel() != null) {

                properties.put("Sdk_ChannelId", connectionDetails.getChannel().getId());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    properties.put("Sdk_ChannelName", connectionDetails.getChannel().getName());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug()))
                    properties.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry()))
                    properties.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode()))
                    properties.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
            }

            if (connectionDetails.getCity() != null) {

                properties.put("Sdk_CityId", connectionDetails.getCity().getId());

                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    properties.put("Sdk_CityName", connectionDetails.getCity().getName());

            }

            // Reconnecting state comes from the details, while the OVPN reconnect flag comes from
            // saved data via mContext.
            properties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());

            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            // When no dialed server is recorded, the server address stands in, so this event
            // always carries a DialedServer value when an address exists.
            if (!TextUtils.isEmpty(connectionDetails.getDialedServer()))
                properties.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            else
                properties.put("Sdk_DialedServer", connectionDetails.getServerAddress());


            properties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

            // Key order inside a JSONObject carries no meaning, so stamping time here rather than
            // last changes nothing.
            if (!TextUtils.isEmpty(getTime()))
                properties.put("time", getTime());

            properties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            // Filter, last-dialed-protocol and connection-type helpers fill shared key groups in
            // place.
            applyServerFilterProperties(connectionDetails, properties);

            applyLastDialedProtocolProperties(connectionDetails, properties);

            applyConnectionTypeProperties(connectionDetails, properties);

            // The previous session id links this connect attempt to the session before it.
            properties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());

            properties.put("Sdk_IsConnectionOverConnection",connectionDetails.isConnectionOverConnection());

            if (connectionDetails.getDisconnectionMethodType() != null)
                properties.put("Sdk_DisconnectionType",connectionDetails.getDisconnectionMethodType().toString());

            properties.put("Sdk_IsUseFailoverEnabled",connectionDetails.isUseFailoverEnabled());

            properties.put("Sdk_IsAutoRedialEnabled",connectionDetails.isAutoRedialEnabled());

            properties.put("Sdk_IsAlwaysOnVPNTriggered",connectionDetails.isAlwaysOnVPNTriggered());

            properties.put("Sdk_IsOVPNObfuscatedSupported",connectionDetails.isOVPNObfuscatedSupported());

            properties.put("Sdk_IsDialedWithOVPNObfuscatedServer",connectionDetails.isDialedWithOVPNObfuscatedServer());

            properties.put("Sdk_IsDialedWithQuantumResistantServer",connectionDetails.isDialedQuantumResistantServer());
            properties.put("Sdk_IsDialedWithNonNatted",connectionDetails.isDialedWithNonNatted());
            properties.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

            // Dedicated-DNS keys only for the MANUAL_WITH_DEDICATED_DNS type; the reassignment
            // keeps the same object.
            if(connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS){
                properties = applyMultipleDedicatedDNSProperties(properties,vpnProperties);
            }

            // The event date is added only when formatting succeeded.
            if(!TextUtils.isEmpty(getDate()))
                properties.put("Sdk_DateOfEvent",getDate());

            // The connect event is sent only once per session
            if(!previousConnectSessionId.equalsIgnoreCase(connectionDetails.getSessionId())){
                // The id is recorded before track runs, so a session counts as sent even when the
                // track gate drops the event because analytics are off. The payload above is built
                // in full even when this branch is skipped.
                previousConnectSessionId = connectionDetails.getSessionId();

                // Common parameters are added only on the path that actually sends.
                AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails,properties);
                // The literal equals Event.VPN_CONNECT; changing one without the other splits the
                // event name.
                track("SDK_VPNConnect",properties);
            }
        }
    }

    /**
     * Two-argument overload of SDK_VPNDisconnected without timing data. Its payload has no
     * Sdk_TimeTaken* or TotalTimeTakenBySDK keys, but adds session length and disconnect-origin
     * flags. It is sent on every call with details, with no dedup.
     */
    static void trackVpnDisconnectedEvent(ConnectionDetails connectionDetails,VPNProperties vpnProperties) throws JSONException {

        JSONObject properties = new JSONObject();

        // A null connectionDetails skips everything, including the send.
        if (connectionDetails != null) {

            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                properties.put("Sdk_Uuid", connectionDetails.getUUID());
                properties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            // "Manual" in any case skips the selection and speed-test keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    properties.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry()))
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());

                // Only the "Params" method carries the smart-dialing and optimization flags.
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {

                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());

                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Speed-test details are reported only when smart dialing is off.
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

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer2()))
                        properties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServer3()))
                        properties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());

                    properties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
                }
            }
            // Fastest-server time is sent for every method.
            properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            } else {
                properties.put("Sdk_ServerAddress", "");
            }

            // Emptiness is tested on the singleton's IP but the argument's IP is written.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP()))
                properties.put("Sdk_ServerIP", connectionDetails.getServerIP());
            else
                properties.put("Sdk_ServerIP", "");

            properties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

            properties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());

            properties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());

            properties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());
            properties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

            // IPv4 detection from dialed server or server address.
            properties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            properties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());

            properties.put("Sdk_IsAutomaticPortEnabled",connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort",connectionDetails.getManualPort());

            // A zero dialed port is left out.
            if(connectionDetails.getDialedPort() != 0)
                properties.put("Sdk_DialedPort",connectionDetails.getDialedPort());

            properties.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            properties.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());

            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion()))
                properties.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());

            properties.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

            properties.put("Sdk_IsRecommendedProtocolEnabled",connectionDetails.isRecommendedProtocolEnabled());

            properties.put("Sdk_IsDialedWithRecommendedProtocol",connectionDetails.isDialedWithRecommendedProtocol());

            // Recommended protocol only when one exists.
            if(connectionDetails.getRecommendedProtocol() != null)
                properties.put("Sdk_RecommendedProtocol",connectionDetails.getRecommendedProtocol().getProtocol());

            // VPNProperties flags only when the argument is non-null.
            if(vpnProperties != null) {
                properties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                properties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }

            // No timing helper here: this overload has no TimeTaken to report.
            if (connectionDetails.getProtocol() != null) {

                properties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());

                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    properties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());

                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }
            }


            // Total connect time is added directly, since the time-difference calculation used for
            // the connected event is not part of this payload.
            properties.put("Sdk_TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());

            // Notification-origin flag comes from the argument, while the manual-disconnect flag
            // and session length come from the singleton.
            properties.put("Sdk_IsDisconnectedFromNotification",connectionDetails.isDisconnectedFromNotification());

            // The same key is written again two lines down from the same source; put replaces the
            // value, so one entry results.
            properties.put("Sdk_IsDisconnectedManually",ConnectionDetails.getConnectionDetails().isDisconnectedManually());

            // Session length is read from the singleton, so it reflects the shared session even if
            // another details object was passed.
            properties.put("Sdk_TotalSessionLength",ConnectionDetails.getConnectionDetails().getTotalSessionLength());

            properties.put("Sdk_IsDisconnectedManually",ConnectionDetails.getConnectionDetails().isDisconnectedManually());

            // Channel keys: id always, other fields only when non-empty.
            if (connectionDetails.getChannel() != null) {

                properties.put("Sdk_ChannelId", connectionDetails.getChannel().getId());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getName()))
                    properties.put("Sdk_ChannelName", connectionDetails.getChannel().getName());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug()))
                    properties.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry()))
                    properties.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());

                if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode()))
                    properties.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
            }

            // City id always when a city exists, name only when non-empty.
            if (connectionDetails.getCity() != null) {

                properties.put("Sdk_CityId", connectionDetails.getCity().getId());

                if (!TextUtils.isEmpty(connectionDetails.getCity().getName()))
                    properties.put("Sdk_CityName", connectionDetails.getCity().getName());

            }

            properties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());

            // Saved reconnect flag read through mContext.
            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            // The dialed server is written as returned, with no address fallback, so a null value
            // leaves the key out.
            properties.put("Sdk_DialedServer", connectionDetails.getDialedServer());

            properties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());


            properties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            // Shared key groups are written in place.
            applyServerFilterProperties(connectionDetails, properties);

            applyLastDialedProtocolProperties(connectionDetails, properties);

            applyConnectionTypeProperties(connectionDetails, properties);

            properties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());

            properties.put("Sdk_IsConnectionOverConnection",connectionDetails.isConnectionOverConnection());

            // Disconnection type appears only when set.
            if (connectionDetails.getDisconnectionMethodType() != null)
                properties.put("Sdk_DisconnectionType",connectionDetails.getDisconnectionMethodType().toString());

            properties.put("Sdk_IsUseFailoverEnabled",connectionDetails.isUseFailoverEnabled());

            properties.put("Sdk_IsAutoRedialEnabled",connectionDetails.isAutoRedialEnabled());

            properties.put("Sdk_IsAlwaysOnVPNTriggered",connectionDetails.isAlwaysOnVPNTriggered());

            properties.put("Sdk_IsOVPNObfuscatedSupported",connectionDetails.isOVPNObfuscatedSupported());

            properties.put("Sdk_IsDialedWithOVPNObfuscatedServer",connectionDetails.isDialedWithOVPNObfuscatedServer());

            properties.put("Sdk_IsDialedWithQuantumResistantServer",connectionDetails.isDialedQuantumResistantServer());

            properties.put("Sdk_IsDialedWithNonNatted",connectionDetails.isDialedWithNonNatted());

            properties.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

            // Dedicated-DNS keys for that connection type only.
            if(connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS){
                // The helper mutates properties in place, so ignoring its return value still keeps
                // the keys.
                applyMultipleDedicatedDNSProperties(properties,vpnProperties);
            }

            if (!TextUtils.isEmpty(getTime()))
                properties.put("time", getTime());

            if(!TextUtils.isEmpty(getDate()))
                properties.put("Sdk_DateOfEvent",getDate());

            // Saved speed-test request and response are attached when a Context is stored.
            putSpeedTestRequestResponseInProperties(properties);

            // Common parameters are added before every send from this overload.
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails,properties);
            // Same event name as the three-argument overload; receivers tell them apart only by
            // the presence of the timing keys.
            track("SDK_VPNDisconnected",properties);
        }
    }

    /**
     * Three-argument SDK_VPNDisconnected variant. It matches the two-argument overload plus the
     * timing group from applyTimeTakenProperties whenever a dialed protocol exists. It returns
     * immediately for null details and otherwise always sends.
     */
    static void trackVpnDisconnectedEvent(ConnectionDetails connectionDetails, AtomManager.TimeTaken vpnTimeTaken, VPNProperties vpnProperties) throws JSONException {
        // The object is created before the null check; on the null path it is discarded unused.
        JSONObject sdkProperties = new JSONObject();
        if (connectionDetails == null) {
            return;
        }

        // Adding UUID and time taken to generate
        if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
            sdkProperties.put("Sdk_Uuid", connectionDetails.getUUID());
            sdkProperties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
        }

        // If connection method is not manual dial then adding other properties.
        if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
            // Adding speedtest method, country and smart dialing param for connect with params.

            if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                sdkProperties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
            } else {
                sdkProperties.put("Sdk_SpeedTestMethod", "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                sdkProperties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
            }

            // "Params" alone carries the smart-dialing and optimization flags.
            if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                sdkProperties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());

                sdkProperties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());

                sdkProperties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());

                sdkProperties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
            }
          
            // Smart dialing disabled is the condition for reporting the speed-test group.
            if (!connectionDetails.isSmartDialingEnabled()) {
                if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                    sdkProperties.put("Sdk_ServerType", connectionDetails.getServerType());
                } else {
                    sdkProperties.put("Sdk_ServerType", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                    sdkProperties.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                } else {
                    sdkProperties.put("Sdk_SpeedTestResponse", "");
                }
                // Putting speed test result server properties.
                sdkProperties.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                    sdkProperties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                }

                if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                    sdkProperties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());

                }

                sdkProperties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
            }
        }

        // Total time taken to find fastest server
        sdkProperties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

        // Putting dialed server address
        if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
            sdkProperties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
        } else {
            sdkProperties.put("Sdk_ServerAddress", "");
        }

        // Putting dialed server IP
        if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
            sdkProperties.put("Sdk_ServerIP", connectionDetails.getServerIP());
        } else {
            sdkProperties.put("Sdk_ServerIP", "");
        }

        // User type.
        sdkProperties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

        sdkProperties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());

        sdkProperties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());

        sdkProperties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());

        sdkProperties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

        // IPv4 detection over dialed server and server address.
        sdkProperties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

        sdkProperties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());

        sdkProperties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());

        sdkProperties.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());

        sdkProperties.put("Sdk_ManualPort", connectionDetails.getManualPort());

        // Dialed port 0 is omitted.
        if (connectionDetails.getDialedPort() != 0) {
            sdkProperties.put("Sdk_DialedPort", connectionDetails.getDialedPort());
        }

        sdkProperties.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());

        sdkProperties.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());

        if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
            sdkProperties.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
        }

        // Setting connection attempts.
        sdkProperties.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

        // Recommended protocol properties.
        sdkProperties.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
        sdkProperties.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
        if (connectionDetails.getRecommendedProtocol() != null) {
            sdkProperties.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
        }

        // Putting VPN properties if provided
        if (vpnProperties != null) {

            sdkProperties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());

            sdkProperties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());

            sdkProperties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
        }

        if (connectionDetails.getProtocol() != null) {
            sdkProperties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
            if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                // Putting selected protocol and whether dialed with same.
                sdkProperties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
              
                if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                    sdkProperties.put("Sdk_IsDialedWithSelectedProtocol", true);
                } else {
                    sdkProperties.put("Sdk_IsDialedWithSelectedProtocol", false);
                }
            }

            // The vpnTimeTaken reference is passed to the helper; a null value makes the helper's
            // first put throw internally, so no timing keys appear.
            sdkProperties = applyTimeTakenProperties(sdkProperties, vpnTimeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
        }

        // Putting total time taken to connect
        sdkProperties.put("Sdk_TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());

        // Putting disconnection type
        sdkProperties.put("Sdk_IsDisconnectedFromNotification", connectionDetails.isDisconnectedFromNotification());

        // Written here and again two puts later with the same singleton value; the later put
        // replaces the earlier one.
        sdkProperties.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

        // Session length from the singleton.
        sdkProperties.put("Sdk_TotalSessionLength", ConnectionDetails.getConnectionDetails().getTotalSessionLength());

        sdkProperties.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

        // Putting Selected channel properties.
        if (connectionDetails.getChannel() != null) {
            sdkProperties.put("Sdk_ChannelId", connectionDetails.getChannel().getId());
            if (!TextUtils.isEmpty(connectionDetails.getChannel().getName())) {
                sdkProperties.put("Sdk_ChannelName", connectionDetails.getChannel().getName());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())) {
                sdkProperties.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())) {
                sdkProperties.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode())) {
                sdkProperties.put("Sdk_CountryCode", connectionDetails.getChannel().getCode());
            }
        }

        // Putting selected City properties.
        if (connectionDetails.getCity() != null) {
            sdkProperties.put("Sdk_CityId", connectionDetails.getCity().getId());
            if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                sdkProperties.put("Sdk_CityName", connectionDetails.getCity().getName());
            }
        }


        sdkProperties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());

        // Saved reconnect flag depends on mContext.
        sdkProperties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

        sdkProperties.put("Sdk_DialedServer", connectionDetails.getDialedServer());

        sdkProperties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

        sdkProperties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

        // Filter, last-dialed-protocol and connection-type groups are added in place.
        applyServerFilterProperties(connectionDetails, sdkProperties);

        applyLastDialedProtocolProperties(connectionDetails, sdkProperties);

        applyConnectionTypeProperties(connectionDetails, sdkProperties);

        sdkProperties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());

        sdkProperties.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());

        if (connectionDetails.getDisconnectionMethodType() != null) {
            sdkProperties.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
        }

        sdkProperties.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());

        sdkProperties.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());

        sdkProperties.put("Sdk_IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());

        sdkProperties.put("Sdk_IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());

        sdkProperties.put("Sdk_IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());

        sdkProperties.put("Sdk_IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());

        sdkProperties.put("Sdk_IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());

        sdkProperties.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

        // Dedicated-DNS keys only for that connection type.
        if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
            applyMultipleDedicatedDNSProperties(sdkProperties, vpnProperties);
        }

        if (!TextUtils.isEmpty(getTime())) {
            sdkProperties.put("time", getTime());
        }

        if (!TextUtils.isEmpty(getDate())) {
            sdkProperties.put("Sdk_DateOfEvent", getDate());
        }

        // Saved speed-test data is attached when a Context exists.
        putSpeedTestRequestResponseInProperties(sdkProperties);

        // Common parameters are added before sending.
        AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, sdkProperties);
        // Sent on every call that has details; there is no session dedup for disconnect events.
        track("SDK_VPNDisconnected", sdkProperties);
    }

    /**
     * Builds SDK_VPNPaused with the same payload as the three-argument disconnect event plus the
     * pause timer name from the singleton. Returns without sending for null details.
     */
    static void trackVpnPausedEvent(ConnectionDetails connectionDetails, AtomManager.TimeTaken vpnTimeTaken, VPNProperties vpnProperties) throws JSONException {
        JSONObject sdkProperties = new JSONObject();
        // A null connectionDetails returns before any key is written.
        if (connectionDetails == null) { return; }

        // Adding UUID and time taken to generate
        if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
            sdkProperties.put("Sdk_Uuid", connectionDetails.getUUID());
            sdkProperties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
        }

        // If connection method is not manual dial then adding other properties.
        if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
            // Adding speedtest method, country and smart dialing param for connect with parameters.
            if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                sdkProperties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
            } else {
                sdkProperties.put("Sdk_SpeedTestMethod", "");
            }

            if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                sdkProperties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
            }

            // Smart-dialing flags only for the "Params" method.
            if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                sdkProperties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());

                sdkProperties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());

                sdkProperties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());

                sdkProperties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
            }
           
            // Speed-test details only with smart dialing off.
            if (!connectionDetails.isSmartDialingEnabled()) {
                if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                    sdkProperties.put("Sdk_ServerType", connectionDetails.getServerType());
                } else {
                    sdkProperties.put("Sdk_ServerType", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                    sdkProperties.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                } else {
                    sdkProperties.put("Sdk_SpeedTestResponse", "");
                }
                // Putting speed test result server properties.
                sdkProperties.put("Sdk_SpeedTestServer_1", connectionDetails.getFastestServer1());

                if (!TextUtils.isEmpty(connectionDetails.getFastestServer2())) {
                    sdkProperties.put("Sdk_SpeedTestServer_2", connectionDetails.getFastestServer2());
                }

                if (!TextUtils.isEmpty(connectionDetails.getFastestServer3())) {
                    sdkProperties.put("Sdk_SpeedTestServer_3", connectionDetails.getFastestServer3());

                }

                sdkProperties.put("Sdk_SpeedTestServerCode", connectionDetails.getFastestServerFindingApiCode());
            }
        }

        // Total time taken to find fastest server
        sdkProperties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

        // Putting dialed server address
        if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
            sdkProperties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
        } else {
            sdkProperties.put("Sdk_ServerAddress", "");
        }

        // Putting dialed server IP
        if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
            sdkProperties.put("Sdk_ServerIP", connectionDetails.getServerIP());
        } else {
            sdkProperties.put("Sdk_ServerIP", "");
        }

        // User type.
        sdkProperties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());

        sdkProperties.put("Sdk_IsDialedWithFreeNetwork", connectionDetails.isDialedWithFreeNetwork());

        sdkProperties.put("Sdk_IsDialedWithHybridNetwork", connectionDetails.isDialedWithHybridNetwork());

        sdkProperties.put("Sdk_IsTrackerBlockerRequested", connectionDetails.isTrackerBlockerRequested());

        sdkProperties.put("Sdk_IsAdBlockerRequested", connectionDetails.isAdBlockerRequested());

        // IPv4 detection from dialed server or server address.
        sdkProperties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

        sdkProperties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());

        sdkProperties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());

        sdkProperties.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());

        sdkProperties.put("Sdk_ManualPort", connectionDetails.getManualPort());

        // Dialed port 0 is omitted.
        if (connectionDetails.getDialedPort() != 0) {
            sdkProperties.put("Sdk_DialedPort", connectionDetails.getDialedPort());
        }

        sdkProperties.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());

        sdkProperties.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());

        if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
            sdkProperties.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
        }

        // Setting connection attempts.
        sdkProperties.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());

        // Recommended protocol properties.
        sdkProperties.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
        sdkProperties.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
        if (connectionDetails.getRecommendedProtocol() != null) {
            sdkProperties.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
        }

        // Putting VPN properties if provided
        if (vpnProperties != null) {
            sdkProperties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());

            sdkProperties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());

            sdkProperties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
        }

        if (connectionDetails.getProtocol() != null) {
            sdkProperties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
            if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                // Putting selected protocol and whether dialed with same.
                sdkProperties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());

                if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                    sdkProperties.put("Sdk_IsDialedWithSelectedProtocol", true);
                } else {
                    sdkProperties.put("Sdk_IsDialedWithSelectedProtocol", false);
                }
            }

            // Timing keys are added only when a protocol exists.
            sdkProperties = applyTimeTakenProperties(sdkProperties, vpnTimeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
        }

        // Putting total time taken to connect
        sdkProperties.put("Sdk_TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());

        // Putting disconnection type
        sdkProperties.put("Sdk_IsDisconnectedFromNotification", connectionDetails.isDisconnectedFromNotification());

        // Repeated below with the same key and source; one entry remains.
        sdkProperties.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

        sdkProperties.put("Sdk_TotalSessionLength", ConnectionDetails.getConnectionDetails().getTotalSessionLength());

        sdkProperties.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

        // Putting Selected channel properties.
        if (connectionDetails.getChannel() != null) {
            sdkProperties.put("Sdk_ChannelId", connectionDetails.getChannel().getId());
            if (!TextUtils.isEmpty(connectionDetails.getChannel().getName())) {
                sdkProperties.put("Sdk_ChannelName", connectionDetails.getChannel().getName());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getSlug())) {
                sdkProperties.put("Sdk_ChannelSlug", connectionDetails.getChannel().getSlug());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getCountry())) {
                sdkProperties.put("Sdk_CountrySlug", connectionDetails.getChannel().getCountry());
            }

            if (!TextUtils.isEmpty(connectionDetails.getChannel().getCode())) { sdkProperties.put("Sdk_CountryCode", connectionDetails.getChannel().getCode()); }
        }

        // Putting selected City properties.
        if (connectionDetails.getCity() != null) {
            sdkProperties.put("Sdk_CityId", connectionDetails.getCity().getId());
            if (!TextUtils.isEmpty(connectionDetails.getCity().getName())) {
                sdkProperties.put("Sdk_CityName", connectionDetails.getCity().getName());
            }
        }

        sdkProperties.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());

        // Saved reconnect flag read via mContext.
        sdkProperties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

        sdkProperties.put("Sdk_DialedServer", connectionDetails.getDialedServer());

        sdkProperties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

        sdkProperties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

        applyServerFilterProperties(connectionDetails, sdkProperties);

        applyLastDialedProtocolProperties(connectionDetails, sdkProperties);

        applyConnectionTypeProperties(connectionDetails, sdkProperties);

        sdkProperties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());

        sdkProperties.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());

        if (connectionDetails.getDisconnectionMethodType() != null) {
            sdkProperties.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
        }

        sdkProperties.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());

        sdkProperties.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());

        sdkProperties.put("Sdk_IsAlwaysOnVPNTriggered", connectionDetails.isAlwaysOnVPNTriggered());

        sdkProperties.put("Sdk_IsOVPNObfuscatedSupported", connectionDetails.isOVPNObfuscatedSupported());

        sdkProperties.put("Sdk_IsDialedWithOVPNObfuscatedServer", connectionDetails.isDialedWithOVPNObfuscatedServer());

        sdkProperties.put("Sdk_IsDialedWithQuantumResistantServer", connectionDetails.isDialedQuantumResistantServer());

        sdkProperties.put("Sdk_IsDialedWithNonNatted", connectionDetails.isDialedWithNonNatted());

        sdkProperties.put("Sdk_IPTranslationRequested", connectionDetails.getIPTranslation());

        // Dedicated-DNS keys only for MANUAL_WITH_DEDICATED_DNS.
        if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
            applyMultipleDedicatedDNSProperties(sdkProperties, vpnProperties);
        }

        if (!TextUtils.isEmpty(getTime())) {
            sdkProperties.put("time", getTime());
        }

        if (!TextUtils.isEmpty(getDate())) {
            sdkProperties.put("Sdk_DateOfEvent", getDate());
        }

        // getPauseVPNTimer() must return a value here, since .name() is called on it directly. The
        // enum constant's name, not its toString, is what is sent.
        sdkProperties.put("Sdk_PauseVPNTimer", ConnectionDetails.getConnectionDetails().getPauseVPNTimer().name());

        // Putting speed test API request and response.
        putSpeedTestRequestResponseInProperties(sdkProperties);

        // Common parameters are added before the send.
        AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, sdkProperties);
        // Sent on every call with details.
        track("SDK_VPNPaused", sdkProperties);
    }

    /**
     * Builds SDK_VPNResume: the disconnect-style payload with timing, the pause timer name and
     * whether the VPN resumed automatically. Sent on every call with non-null details.
     */
    static void trackVpnResumeEvent(ConnectionDetails connectionDetails,
                                    AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties) throws JSONException {

        // A fresh object that is filled in place and reassigned once by the timing helper.
        JSONObject jsonObject = new JSONObject();

        // Null details send nothing.
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            // "Manual" in any case skips selection and speed-test keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                // Smart-dialing flags only for "Params".
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Speed-test group only with smart dialing off.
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

            // The singleton's IP decides emptiness; the argument's IP is written.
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

            // IPv4 detection from dialed server or server address.
            jsonObject.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            jsonObject.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            jsonObject.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            jsonObject.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            jsonObject.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // A zero dialed port is left out.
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

            // VPNProperties flags only when provided.
            if (vpnProperties != null) {
                jsonObject.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                jsonObject.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                jsonObject.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }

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

                // Timing keys need a protocol; without one they are absent.
                jsonObject = applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), vpnProperties);
            }

            jsonObject.put("Sdk_TotalTimeTakenToConnect", connectionDetails.getTotalTimeTakenToConnect());

            jsonObject.put("Sdk_IsDisconnectedFromNotification", connectionDetails.isDisconnectedFromNotification());
            // Written again two lines below from the same singleton getter; one entry remains.
            jsonObject.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());
            jsonObject.put("Sdk_TotalSessionLength", ConnectionDetails.getConnectionDetails().getTotalSessionLength());
            jsonObject.put("Sdk_IsDisconnectedManually", ConnectionDetails.getConnectionDetails().isDisconnectedManually());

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
            // Saved reconnect flag through mContext.
            jsonObject.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));
            jsonObject.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            jsonObject.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

            jsonObject.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            // Shared key groups written in place.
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

            // Dedicated-DNS keys only for that type.
            if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                applyMultipleDedicatedDNSProperties(jsonObject, vpnProperties);
            }

            if (!TextUtils.isEmpty(getTime())) {
                jsonObject.put("time", getTime());
            }

            if (!TextUtils.isEmpty(getDate())) {
                jsonObject.put("Sdk_DateOfEvent", getDate());
            }

            // As in the paused event, the pause timer must be non-null for .name() to succeed.
            jsonObject.put("Sdk_PauseVPNTimer", ConnectionDetails.getConnectionDetails().getPauseVPNTimer().name());
            // The auto-resume flag is read from the singleton, not from the argument.
            jsonObject.put("Sdk_IsVPNAutoResumed", ConnectionDetails.getConnectionDetails().isVPNAutoResume());
            // Saved speed-test data is attached when a Context exists.
            putSpeedTestRequestResponseInProperties(jsonObject);

            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, jsonObject);

            // Common parameters were added just above; the event is sent on every call with
            // details.
            track("SDK_VPNResume", jsonObject);
        }
    }

    /**
     * Builds SDK_VPNConnectionCancelled without timing keys or saved speed-test data. It adds the
     * time elapsed since connect and an optional AtomState, and sends at most once per session id
     * through previousCancelledSessionId.
     */
    static void trackVPNConnectionCancelledEvent(ConnectionDetails connectionDetails, @Nullable String atomState,
                                                 AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties) throws JSONException {

        // Built in full before the dedup check decides whether it is sent.
        JSONObject jsonObject = new JSONObject();

        // Null details send nothing and leave the dedup field unchanged.
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            // "Manual" skips the selection and speed-test keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                // Smart-dialing flags only for "Params".
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Speed-test details only when smart dialing is off.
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

            // Singleton IP for the test, argument IP for the value.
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

            // IPv4 detection from dialed server or server address.
            jsonObject.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            jsonObject.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            jsonObject.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            jsonObject.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            jsonObject.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // A zero dialed port is omitted.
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

            // VPNProperties flags only when provided.
            if (vpnProperties != null) {
                jsonObject.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                jsonObject.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                jsonObject.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }

            // Dialed and selected protocol keys, without the timing group that other events attach
            // here.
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

            jsonObject.put("Sdk_IsReconnecting", connectionDetails.isReconnecting());
            // Saved reconnect flag through mContext.
            jsonObject.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));
            jsonObject.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            jsonObject.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());

            // Elapsed time since the connect call is specific to cancellation-style events.
            jsonObject.put("Sdk_TimeElapsedSinceConnect", connectionDetails.getTimeElapsedSinceConnect());
            jsonObject.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            // Filter, last-dialed-protocol and connection-type keys are added in place.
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

            // Dedicated-DNS keys only for MANUAL_WITH_DEDICATED_DNS.
            if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                applyMultipleDedicatedDNSProperties(jsonObject, vpnProperties);
            }

            // atomState is nullable; TextUtils.isEmpty treats null and "" alike, so the key
            // appears only with real text.
            if (!TextUtils.isEmpty(atomState)) {
                jsonObject.put("Sdk_AtomState", atomState);
            }

            if (!TextUtils.isEmpty(getTime())) {
                jsonObject.put("time", getTime());
            }

            if (!TextUtils.isEmpty(getDate())) {
                jsonObject.put("Sdk_DateOfEvent", getDate());
            }

            // Case-insensitive comparison: a later call whose session id differs only in letter
            // case counts as the same session and is not sent.
            if (!previousCancelledSessionId.equalsIgnoreCase(connectionDetails.getSessionId())) {
                // Recorded before sending, so a dropped send still marks the session as done.
                previousCancelledSessionId = connectionDetails.getSessionId();

                AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, jsonObject);

                // Common parameters were added only on this send path.
                track("SDK_VPNConnectionCancelled", jsonObject);
            }
        }
    }

    /**
     * Builds SDK_VPNUnableToConnect from an optional AtomException and the connection details,
     * with timing keys and saved speed-test data. It sends at most once per session id through
     * previousUTCSessionId.
     */
    static void trackVpnUnableToConnectEvent(AtomException e, ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties) throws JSONException {

        // Error keys may be written even when details are null, but without details nothing is
        // sent.
        JSONObject properties = new JSONObject();

        if (e != null) {
            // The outer message comes from getMessage while the inner one below comes from
            // getErrorMessage, two different accessors on AtomException.
            properties.put("Sdk_ErrorMessage", e.getMessage());
            properties.put("Sdk_ErrorCode", e.getCode());
            // instanceof is already false for null, so inner keys appear only when the wrapped
            // cause is itself an AtomException; other cause types add nothing.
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

            // "Manual" in any case skips the selection and speed-test keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    properties.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                // Smart-dialing flags only for "Params".
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Speed-test group only with smart dialing off.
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
                }


            }

            properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());

            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            } else {
                properties.put("Sdk_ServerAddress", "");
            }

            // Singleton IP for the test, argument IP for the value.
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

            // IPv4 detection over dialed server and server address.
            properties.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));

            properties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            properties.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // Dialed port 0 is left out.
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

            // VPNProperties flags only when provided.
            if (vpnProperties != null) {
                properties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                properties.put("Sdk_IsProtocolSwitchEnabled",vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed",vpnProperties.isAllowedLocalNetworkTraffic());
            }

            if (connectionDetails.getProtocol() != null) {
                properties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());

                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    properties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else
                        properties.put("Sdk_IsDialedWithSelectedProtocol", false);
                }


                // Timing keys are added only when a protocol exists.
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

            // Saved reconnect flag read through mContext.
            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));

            if (!TextUtils.isEmpty(getTime())) {
                properties.put("time", getTime());
            }

            if (!TextUtils.isEmpty(getDate())) {
                properties.put("Sdk_DateOfEvent", getDate());
            }


            properties.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            properties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());
            properties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());
            // Shared key groups added in place.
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

            // Same enum constant as elsewhere, referenced by its fully qualified name.
            if (connectionDetails.getConnectionType() == com.lorrovia.sdk.android.ConnectionType.MANUAL_WITH_DEDICATED_DNS)
                applyMultipleDedicatedDNSProperties(properties, vpnProperties);

            // Saved speed-test request and response are attached before the dedup check.
            putSpeedTestRequestResponseInProperties(properties);

            // Send the event only once per session
            if (!previousUTCSessionId.equalsIgnoreCase(connectionDetails.getSessionId())) {
                // Case-insensitive dedup on session id; recorded before sending.
                previousUTCSessionId = connectionDetails.getSessionId();
                AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, properties);
                // Common parameters were added just above; this send happens once per distinct
                // session id.
                track("SDK_VPNUnableToConnect", properties);
            }
        }
    }

    /*
     * Builds and sends the "VPN unable to browse" analytics event from connection details,
     * timing, VPN and ping data. Nothing is sent when connectionDetails is null.
     */
    static void trackVpnUnableToBrowseEvent(AtomException atomException, ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties, PingsStats pingsStats) throws JSONException {
        // Unlike the unable-to-connect event, this event has no session dedup and no saved
        // speed-test data. It carries ping statistics and the internet-checking attempt count.
        JSONObject properties = new JSONObject();
        if(atomException != null) {
            properties.put("Sdk_ErrorMessage", atomException.getMessage());
            properties.put("Sdk_ErrorCode", atomException.getCode());
            // Inner error keys only when the wrapped cause is an AtomException.
            if (atomException.getException() != null && atomException.getException() instanceof AtomException) {
                AtomException innerException = (AtomException) atomException.getException();
                properties.put("Sdk_InnerExceptionErrorMessage", innerException.getErrorMessage());
                properties.put("Sdk_InnerExceptionErrorCode", innerException.getCode());
            }
        }

        if(connectionDetails != null){
            if(!TextUtils.isEmpty(connectionDetails.getUUID())){
                properties.put("Sdk_Uuid", connectionDetails.getUUID());
                properties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // "Manual" skips the selection and speed-test keys.
            if(!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")){

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    properties.put("Sdk_SpeedTestMethod", "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                // Smart-dialing flags only for "Params".
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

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
                    // Written here inside the speed-test group and again unconditionally two lines
                    // down with the same getter, so one entry remains.
                    properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
                }
            }
            properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }else{
                properties.put("Sdk_ServerAddress", "");
            }
            // Singleton IP for the test, argument IP for the value.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())) {
                properties.put("Sdk_ServerIP", connectionDetails.getServerIP());
            }else{
                properties.put("Sdk_ServerIP", "");
            }
            properties.put("Sdk_AtomUserType", connectionDetails.getAtomUserType());
            properties.put("Sdk_IsDialedWithFreeNetwork",connectionDetails.isDialedWithFreeNetwork());
            properties.put("Sdk_IsDialedWithHybridNetwork",connectionDetails.isDialedWithHybridNetwork());
            properties.put("Sdk_IsTrackerBlockerRequested",connectionDetails.isTrackerBlockerRequested());
            properties.put("Sdk_IsAdBlockerRequested",connectionDetails.isAdBlockerRequested());
            // IPv4 detection from dialed server or server address.
            properties.put("Sdk_IsDialedWithIP",isDialedWithIP(connectionDetails));
            properties.put("Sdk_IsMultiportEnabled",connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport",connectionDetails.isDialedWithMultiport());
            properties.put("Sdk_IsAutomaticPortEnabled",connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort",connectionDetails.getManualPort());
            // A zero dialed port is omitted.
            if(connectionDetails.getDialedPort() != 0){
                properties.put("Sdk_DialedPort",connectionDetails.getDialedPort());
            }
            properties.put("Sdk_IsSplitTunnelingEnabled",connectionDetails.isSplitTunnelingEnabled());
            properties.put("Sdk_IsReverseSplitTunnelingEnabled",connectionDetails.isReverseSplitTunnelingEnabled());
            if(!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())){
                properties.put("Sdk_OVPNConfigVersion",connectionDetails.getOVPNConfigVersion());
            }
            properties.put("Sdk_ConnectionAttempts",connectionDetails.getConnectionAttempts());

            // Saved reconnect flag through mContext, placed earlier here than in other builders;
            // key order has no effect.
            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext,"isReconnectingCalled"));
            properties.put("Sdk_IsRecommendedProtocolEnabled", connectionDetails.isRecommendedProtocolEnabled());
            properties.put("Sdk_IsDialedWithRecommendedProtocol", connectionDetails.isDialedWithRecommendedProtocol());
            if(connectionDetails.getRecommendedProtocol() != null){
                properties.put("Sdk_RecommendedProtocol", connectionDetails.getRecommendedProtocol().getProtocol());
            }

            // VPNProperties flags only when provided.
            if (vpnProperties != null) {
                properties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                properties.put("Sdk_IsProtocolSwitchEnabled",vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed",vpnProperties.isAllowedLocalNetworkTraffic());
            }
            if(connectionDetails.getProtocol() != null){
                properties.put("Sdk_DialedProtocol",connectionDetails.getProtocol().getName());
                if(!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())){
                    properties.put("Sdk_SelectedProtocol",connectionDetails.getSelectedProtocolName());
                    if(connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())){
                        properties.put("Sdk_IsDialedWithSelectedProtocol",true);
                    }else{
                        properties.put("Sdk_IsDialedWithSelectedProtocol",false);
                    }
                }
                // Timing keys need a dialed protocol.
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
            if (!TextUtils.isEmpty(getTime())) {
                properties.put("time", getTime());
            }
            if (!TextUtils.isEmpty(getDate())) {
                properties.put("Sdk_DateOfEvent", getDate());
            }
            properties.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            properties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());
            properties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());

            // Filter, last-dialed-protocol and connection-type groups added in place.
            applyServerFilterProperties(connectionDetails, properties);
            applyLastDialedProtocolProperties(connectionDetails, properties);
            applyConnectionTypeProperties(connectionDetails, properties);

            properties.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            properties.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());
            if(connectionDetails.getDisconnectionMethodType() != null){
                properties.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            }

            // Dedicated-DNS keys only for MANUAL_WITH_DEDICATED_DNS.
            if (connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
               applyMultipleDedicatedDNSProperties(properties, vpnProperties);
            }

            // Ping statistics are optional. When present, getPingHostType() must be non-null
            // because toString is called on it.
            if(pingsStats != null){
                properties.put("Sdk_PacketsSent", pingsStats.getPacketsSent());
                properties.put("Sdk_PacketsReceived", pingsStats.getPacketsReceived());
                // Packet loss is sent under a key that ends in a percent sign, matching
                // EventProperties.PacketsLostPercentage.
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
            // Internet-checking attempts are reported only by this event.
            properties.put("Sdk_InternetCheckingAttempts",connectionDetails.getInternetCheckingAttempt());
            // Common parameters are added before sending.
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails,properties);

            // Sent on every call with details.
            track("SDK_VPNUnableToBrowse", properties);
        }
    }

    /**
     * Builds SDK_VPNAttemptFailed from an optional AtomException, the connection details, timing
     * and saved VPNProperties, and sends it on every call with non-null details.
     */
    static void trackVpnAttemptFailedEvent(AtomException vpnException, ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties savedVpnProperties) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // Error keys are written before the details check and are dropped if details are null.
        if (vpnException!=null) {
            jsonObject.put("Sdk_ErrorMessage", vpnException.getMessage());
            jsonObject.put("Sdk_ErrorCode", vpnException.getCode());

            // Inner error keys only for a wrapped AtomException.
            if (vpnException.getException() != null && vpnException.getException() instanceof AtomException) {
                AtomException e = (AtomException) vpnException.getException();
                jsonObject.put("Sdk_InnerExceptionErrorMessage", e.getErrorMessage());
                jsonObject.put("Sdk_InnerExceptionErrorCode", e.getCode());
            }
        }

        if(connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            // "Manual" skips the selection and speed-test keys.
            if(!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")){
                if(!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    jsonObject.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }
                // Smart-dialing flags only for "Params".
                if(connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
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
            // Singleton IP for the test, argument IP for the value.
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
            // IPv4 detection from dialed server or server address.
            jsonObject.put("Sdk_IsDialedWithIP", isDialedWithIP(connectionDetails));
            jsonObject.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            jsonObject.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            jsonObject.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            jsonObject.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // Dialed port 0 is left out.
            if(connectionDetails.getDialedPort()!=0){
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            }
            jsonObject.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            jsonObject.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }

            jsonObject.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());
            // Saved reconnect flag through mContext.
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
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }
                // Timing keys come from savedVpnProperties and timeTaken when a protocol exists.
                jsonObject=applyTimeTakenProperties(jsonObject, timeTaken, connectionDetails.getProtocol().getName(), savedVpnProperties);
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
            jsonObject.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            jsonObject.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());
            jsonObject.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());
            // Shared key groups added in place.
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

            // Dedicated-DNS keys only for that connection type.
            if(connectionDetails.getConnectionType()==ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                applyMultipleDedicatedDNSProperties(jsonObject, savedVpnProperties);
            }

            if (!TextUtils.isEmpty(getTime())) {
                jsonObject.put("time",getTime());
            }

            if (!TextUtils.isEmpty(getDate())) {
                jsonObject.put("Sdk_DateOfEvent",getDate());
            }

            // VPNProperties flags come last here; order inside the object is irrelevant.
            if (savedVpnProperties != null) {
                jsonObject.put("Sdk_DialWithQuantumResistantServer", savedVpnProperties.dialWithQuantumResistantServer());
                jsonObject.put("Sdk_IsProtocolSwitchEnabled", savedVpnProperties.isProtocolSwitchEnabled());
                jsonObject.put("Sdk_IsLocalNetworkTrafficAllowed", savedVpnProperties.isAllowedLocalNetworkTraffic());
            }

            // Saved speed-test data is attached when a Context exists.
            putSpeedTestRequestResponseInProperties(jsonObject);
            // Common parameters are added before the send.
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails,jsonObject);
            track("SDK_VPNAttemptFailed", jsonObject);
        }
    }

    /**
     * Builds SDK_APIError from the request's HTTP parameters, an error code and message, and the
     * connection details. Unlike the VPN events, empty string fields are left out rather than
     * written as "", and no AtomAnalytics common parameters are added.
     */
    static void trackApiErrorEvent(ConnectionDetails connectionDetails,JSONObject properties, int errorCode, String errorMsg) throws JSONException {
        JSONObject jsonObject;
        // getMergedProperties copies the keys into a new object, so the puts below never modify
        // the caller's properties object.
        if(properties!=null) {
            jsonObject=getMergedProperties(properties);
        }else {
            jsonObject=new JSONObject();
        }
        // The error message key is always present, as "" when the message is null or empty.
        if (!TextUtils.isEmpty(errorMsg)) {
            jsonObject.put("Sdk_ErrorMessage", errorMsg);
        } else {
            jsonObject.put("Sdk_ErrorMessage", "");
        }
        jsonObject.put("Sdk_ErrorCode", errorCode);
        // Without details the merged and error keys are built but nothing is sent.
        if(connectionDetails!=null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }

            if(!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")){
                // No "" fallback here, so an empty speed-test method leaves the key out.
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
                // Speed-test keys only with smart dialing off, each still skipped when empty.
                if(!connectionDetails.isSmartDialingEnabled()){
                    if (!TextUtils.isEmpty(connectionDetails.getServerType())) {
                        jsonObject.put("Sdk_ServerType", connectionDetails.getServerType());
                    }

                    if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingApiResponse())) {
                        jsonObject.put("Sdk_SpeedTestResponse", connectionDetails.getFastestServerFindingApiResponse());
                    }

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
                    // Fastest-server time appears only on non-manual dials without smart dialing.
                    jsonObject.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
                }
            }

            // Server address and IP are omitted when empty; the IP test reads the singleton and
            // the value comes from the argument.
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }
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
            if(connectionDetails.getDialedPort()!=0){
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            }
            jsonObject.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            jsonObject.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }
            jsonObject.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());
            // Protocol keys without timing.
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
            // IKS flag and the shared helpers follow; there are no blocker, reconnect or
            // dedicated-DNS keys in API events.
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
            // Time and date are stamped only when formatting succeeded.
            if (!TextUtils.isEmpty(getTime())) {
                jsonObject.put("time",getTime());
            }

            if (!TextUtils.isEmpty(getDate())) {
                jsonObject.put("Sdk_DateOfEvent",getDate());
            }
            // Sent on every call with details.
            track("SDK_APIError", jsonObject);
        }
    }

    /**
     * Builds SDK_APIFailure with the same key set and null handling as trackApiErrorEvent; only
     * the event name differs.
     */
    static void trackApiFailureEvent(ConnectionDetails connectionDetails, JSONObject httpParams, int errorCode, String errorMessage) throws JSONException {
        JSONObject jsonObject;
        // The HTTP parameters are copied into a new object before anything else is added.
        if (httpParams != null) {
            jsonObject = getMergedProperties(httpParams);
        } else {
            jsonObject = new JSONObject();
        }
        // The error message key is always present, empty when no message is given.
        if (!TextUtils.isEmpty(errorMessage)) {
            jsonObject.put("Sdk_ErrorMessage", errorMessage);
        } else {
            jsonObject.put("Sdk_ErrorMessage", "");
        }
        jsonObject.put("Sdk_ErrorCode", errorCode);
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // "Manual" skips the selection and speed-test keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod()))
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                // Speed-test keys only with smart dialing off; each one is omitted when empty.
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
            // Address and IP are written only when non-empty.
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }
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
            // Dialed port 0 is left out.
            if (connectionDetails.getDialedPort() != 0)
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            jsonObject.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            jsonObject.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }
            jsonObject.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());
            // Protocol keys without timing.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else jsonObject.put("Sdk_IsDialedWithSelectedProtocol", false);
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
            // Filter, last-dialed-protocol and connection-type groups added in place.
            applyServerFilterProperties(connectionDetails, jsonObject);
            applyLastDialedProtocolProperties(connectionDetails, jsonObject);
            applyConnectionTypeProperties(connectionDetails, jsonObject);
            jsonObject.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            jsonObject.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());
            if(connectionDetails.getDisconnectionMethodType() != null)
                jsonObject.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            jsonObject.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            jsonObject.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            if (!TextUtils.isEmpty(getTime()))
                jsonObject.put("time", getTime());
            if (!TextUtils.isEmpty(getDate()))
                jsonObject.put("Sdk_DateOfEvent", getDate());
            // Sent on every call with details, without AtomAnalytics common parameters.
            track("SDK_APIFailure", jsonObject);
        }
    }

    /**
     * Builds SDK_APISuccess: the API event key set without error message or code. It is sent only
     * when details are non-null.
     */
    static void trackApiSuccessEvent(ConnectionDetails connectionDetails, JSONObject httpParams) throws JSONException {
        JSONObject jsonObject;
        // A null httpParams starts from an empty object instead.
        if (httpParams != null) {
            jsonObject = getMergedProperties(httpParams);
        } else {
            jsonObject = new JSONObject();
        }
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                jsonObject.put("Sdk_Uuid", connectionDetails.getUUID());
                jsonObject.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // "Manual" skips the selection and speed-test keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod()))
                    jsonObject.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    jsonObject.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    jsonObject.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    jsonObject.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    jsonObject.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    jsonObject.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                // Speed-test keys only with smart dialing off.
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
            // Address and IP only when non-empty.
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                jsonObject.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            }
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
            // A zero dialed port is omitted.
            if (connectionDetails.getDialedPort() != 0)
                jsonObject.put("Sdk_DialedPort", connectionDetails.getDialedPort());
            jsonObject.put("Sdk_IsSplitTunnelingEnabled", connectionDetails.isSplitTunnelingEnabled());
            jsonObject.put("Sdk_IsReverseSplitTunnelingEnabled", connectionDetails.isReverseSplitTunnelingEnabled());
            if (!TextUtils.isEmpty(connectionDetails.getOVPNConfigVersion())) {
                jsonObject.put("Sdk_OVPNConfigVersion", connectionDetails.getOVPNConfigVersion());
            }
            jsonObject.put("Sdk_ConnectionAttempts", connectionDetails.getConnectionAttempts());
            // Protocol keys without timing.
            if (connectionDetails.getProtocol() != null) {
                jsonObject.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    jsonObject.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        jsonObject.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else jsonObject.put("Sdk_IsDialedWithSelectedProtocol", false);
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
            // Shared key groups added in place.
            applyServerFilterProperties(connectionDetails, jsonObject);
            applyLastDialedProtocolProperties(connectionDetails, jsonObject);
            applyConnectionTypeProperties(connectionDetails, jsonObject);
            jsonObject.put("Sdk_PreviousSessionID", connectionDetails.getPreviousSessionId());
            jsonObject.put("Sdk_IsConnectionOverConnection", connectionDetails.isConnectionOverConnection());
            if(connectionDetails.getDisconnectionMethodType() != null)
                jsonObject.put("Sdk_DisconnectionType", connectionDetails.getDisconnectionMethodType().toString());
            jsonObject.put("Sdk_IsUseFailoverEnabled", connectionDetails.isUseFailoverEnabled());
            jsonObject.put("Sdk_IsAutoRedialEnabled", connectionDetails.isAutoRedialEnabled());
            if (!TextUtils.isEmpty(getTime()))
                jsonObject.put("time", getTime());
            if (!TextUtils.isEmpty(getDate()))
                jsonObject.put("Sdk_DateOfEvent", getDate());
            // Sent on every call with details.
            track("SDK_APISuccess", jsonObject);
        }
    }

    /**
     * Builds SDK_VPNCancelFailed. It shares the cancelled event's elapsed-time and AtomState keys
     * but has no last-dialed-protocol or IKS keys, no timing and no saved speed-test data. There
     * is no session dedup.
     */
    static void trackVpnCancelFailedEvent(ConnectionDetails connectionDetails,@Nullable String atomState, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties)  throws JSONException {

        // Filled in place and sent only inside the details branch.
        JSONObject params = new JSONObject();

        if(connectionDetails != null){

            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                params.put("Sdk_Uuid", connectionDetails.getUUID());
                params.put("Sdk_TimeTakenToGenerateUser",connectionDetails.getTimeTakenToGenerateUser());
            }

            // "Manual" skips the selection and speed-test keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {

                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    params.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                }else{
                    params.put("Sdk_SpeedTestMethod", "");
                }

                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    params.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }

                // Smart-dialing flags only for "Params".
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    params.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    params.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    params.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    params.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }

                // Speed-test group only with smart dialing off.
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

            // Singleton IP for the test, argument IP for the value.
            if(!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getServerIP())){
                params.put("Sdk_ServerIP",connectionDetails.getServerIP());
            }else{
                params.put("Sdk_ServerIP","");
            }

            params.put("Sdk_AtomUserType",connectionDetails.getAtomUserType());
            params.put("Sdk_IsDialedWithFreeNetwork",connectionDetails.isDialedWithFreeNetwork());
            params.put("Sdk_IsDialedWithHybridNetwork",connectionDetails.isDialedWithHybridNetwork());
            params.put("Sdk_IsTrackerBlockerRequested",connectionDetails.isTrackerBlockerRequested());
            params.put("Sdk_IsAdBlockerRequested",connectionDetails.isAdBlockerRequested());
            // IPv4 detection from dialed server or server address.
            params.put("Sdk_IsDialedWithIP",isDialedWithIP(connectionDetails));
            params.put("Sdk_IsMultiportEnabled",connectionDetails.isMultiportEnabled());
            params.put("Sdk_IsDialedWithMultiport",connectionDetails.isDialedWithMultiport());
            params.put("Sdk_IsAutomaticPortEnabled",connectionDetails.isAutomaticPortEnabled());
            params.put("Sdk_ManualPort",connectionDetails.getManualPort());

            // Dialed port 0 is left out.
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

            // VPNProperties flags only when provided.
            if(vpnProperties != null) {
                params.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                params.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                params.put("Sdk_IsLocalNetworkTrafficAllowed",vpnProperties.isAllowedLocalNetworkTraffic());
            }

            // Protocol keys without timing.
            if(connectionDetails.getProtocol() != null){
                params.put("Sdk_DialedProtocol",connectionDetails.getProtocol().getName());

                if(!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())){
                    params.put("Sdk_SelectedProtocol",connectionDetails.getSelectedProtocolName());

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
            // Saved reconnect flag through mContext.
            params.put("Sdk_IsOVPNReconnectingCalled",
                    Common.getSavedBoolean(mContext,"isReconnectingCalled"));
            params.put("Sdk_DialedServer",connectionDetails.getDialedServer());
            params.put("Sdk_IsLastConnectionWasUTB",connectionDetails.isLastConnectionWasUTB());
            // Elapsed time since connect, as in the cancelled event.
            params.put("Sdk_TimeElapsedSinceConnect",connectionDetails.getTimeElapsedSinceConnect());
            // Only the filter and connection-type helpers run here; the last-dialed-protocol group
            // is not part of this payload.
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

            // Dedicated-DNS keys only for MANUAL_WITH_DEDICATED_DNS.
            if(connectionDetails.getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS){
                applyMultipleDedicatedDNSProperties(params, vpnProperties);
            }

            // The AtomState key appears only for non-empty text; null is treated as empty.
            if(!TextUtils.isEmpty(atomState)){
                params.put("Sdk_AtomState",atomState);
            }

            if(!TextUtils.isEmpty(getTime())){
                params.put("time",getTime());
            }
            if(!TextUtils.isEmpty(getDate())){
                params.put("Sdk_DateOfEvent",getDate());
            }

            // Common parameters are added before the send.
            AtomAnalytics
                    .INSTANCE
                    .buildCommonParamsFromConnectionDetails(connectionDetails, params);

            // Sent on every call with details.
            track("SDK_VPNCancelFailed", params);
        }
    }

    /**
     * Builds SDK_RecommendedLocation from the user's location lookup, the recommended city and
     * country and whether the location API succeeded. connectionDetails must be non-null, since it
     * is dereferenced immediately with no guard.
     */
    static void trackRecommendedLocationEvent(ConnectionDetails connectionDetails) throws JSONException {

        JSONObject params = new JSONObject();

        // The location response is read from the details object here, whereas getProperties reads
        // it from AtomManager; both write the same five keys with the same empty defaults.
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

        try {

            // VPN status uses AtomManager's Context; any exception is printed and the event
            // continues without the key.
            if(AtomManager.getInstance() != null) {
                params.put("Sdk_VpnStatus", AtomManager.getInstance().getCurrentVpnStatus(AtomManager.getInstance().mContext));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // With no recommended location neither recommended key is written; with one, a missing
        // city or country becomes "".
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

        // The location-API success flag is always sent.
        params.put("Sdk_IsLocationAPISuccess", connectionDetails.isLocationAPISuccess());

        if(!TextUtils.isEmpty(getTime())){
            params.put("time",getTime());
        }
        if(!TextUtils.isEmpty(getDate())){
            params.put("Sdk_DateOfEvent",getDate());
        }

        // Sent without AtomAnalytics common parameters.
        track("SDK_RecommendedLocation",params);
    }

    /**
     * Builds SDK_VPNConnectedSpeed: the connect-style payload plus speed-measurement results, sent
     * on every call with details. timeTaken must be non-null, because it is read directly near the
     * end.
     */
    static void trackVpnConnectedSpeedEvent(final ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties) throws JSONException {
        JSONObject properties = new JSONObject();
        if (connectionDetails != null) {
            if (!TextUtils.isEmpty(connectionDetails.getUUID())) {
                properties.put("Sdk_Uuid", connectionDetails.getUUID());
                properties.put("Sdk_TimeTakenToGenerateUser", connectionDetails.getTimeTakenToGenerateUser());
            }
            // "Manual" skips the selection and speed-test keys.
            if (!connectionDetails.getConnectionMethod().equalsIgnoreCase("Manual")) {
                if (!TextUtils.isEmpty(connectionDetails.getFastestServerFindingMethod())) {
                    properties.put("Sdk_SpeedTestMethod", connectionDetails.getFastestServerFindingMethod());
                } else {
                    properties.put("Sdk_SpeedTestMethod", "");
                }
                if (!TextUtils.isEmpty(connectionDetails.getCountry())) {
                    properties.put("Sdk_SelectedCountry", connectionDetails.getCountry());
                }
                // Smart-dialing flags only for "Params".
                if (connectionDetails.getConnectionMethod().equalsIgnoreCase("Params")) {
                    properties.put("Sdk_IsSmartDialingEnabled", connectionDetails.isSmartDialingEnabled());
                    properties.put("Sdk_IsDialedWithSmartDialing", connectionDetails.isDialedWithSmartDialing());
                    properties.put("Sdk_IsOptimizationEnabled", connectionDetails.isOptimizationEnabled());
                    properties.put("Sdk_IsDialedWithOptimization", connectionDetails.isDialedWithOptimization());
                }
                // Speed-test group only with smart dialing off.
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
                }
            }
            properties.put("Sdk_TotalTimeTakenToFindFastestServer", connectionDetails.getTimeTakenToFindFastestServer());
            if (!TextUtils.isEmpty(connectionDetails.getServerAddress())) {
                properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
            } else {
                properties.put("Sdk_ServerAddress", "");
            }
            // Singleton IP for the test, argument IP for the value.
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

            // This payload carries no IsDialedWithIP key, unlike the other VPN events.
            properties.put("Sdk_IsMultiportEnabled", connectionDetails.isMultiportEnabled());
            properties.put("Sdk_IsDialedWithMultiport", connectionDetails.isDialedWithMultiport());
            properties.put("Sdk_IsAutomaticPortEnabled", connectionDetails.isAutomaticPortEnabled());
            properties.put("Sdk_ManualPort", connectionDetails.getManualPort());
            // Dialed port 0 is left out.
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
            // VPNProperties flags only when provided.
            if (vpnProperties != null) {
                properties.put("Sdk_DialWithQuantumResistantServer", vpnProperties.dialWithQuantumResistantServer());
                properties.put("Sdk_IsProtocolSwitchEnabled", vpnProperties.isProtocolSwitchEnabled());
                properties.put("Sdk_IsLocalNetworkTrafficAllowed", vpnProperties.isAllowedLocalNetworkTraffic());
            }
            if (connectionDetails.getProtocol() != null) {
                properties.put("Sdk_DialedProtocol", connectionDetails.getProtocol().getName());
                if (!TextUtils.isEmpty(connectionDetails.getSelectedProtocolName())) {
                    properties.put("Sdk_SelectedProtocol", connectionDetails.getSelectedProtocolName());
                    if (connectionDetails.getSelectedProtocolName().equalsIgnoreCase(connectionDetails.getProtocol().getName())) {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", true);
                    } else {
                        properties.put("Sdk_IsDialedWithSelectedProtocol", false);
                    }
                }
                // Timing keys are added when a protocol exists; the helper tolerates a null
                // timeTaken by catching internally.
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
            properties.put("Sdk_IsOVPNReconnectingCalled", Common.getSavedBoolean(mContext, "isReconnectingCalled"));
            // Falls back to the server address when no dialed server is recorded, as the connect
            // event does.
            if (!TextUtils.isEmpty(connectionDetails.getDialedServer())) {
                properties.put("Sdk_DialedServer", connectionDetails.getDialedServer());
            } else {
                properties.put("Sdk_DialedServer", connectionDetails.getServerAddress());
            }
            properties.put("Sdk_IsLastConnectionWasUTB", connectionDetails.isLastConnectionWasUTB());
            properties.put("Sdk_IsIKSEnabled", connectionDetails.isIKSEnabled());
            // The helpers return the same object, so these reassignments leave properties
            // unchanged.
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

            // Measured speed is sent as stored, with the unit fixed to the literal "bits/sec" on
            // the next key.
            properties.put("Sdk_ConnectionSpeedIperf", connectionDetails.getIperfConnectionSpeed());
            properties.put("Sdk_ConnectionSpeedIperfUnit", "bits/sec");
            properties.put("Sdk_ConnectionSpeedIperfServer", connectionDetails.getIperfConnectionServerAddress());
            properties.put("Sdk_ConnectionSpeedIperfPort", connectionDetails.getIperfConnectionPort());
            // Read directly from timeTaken, so a null timeTaken throws here even though the timing
            // helper above would have absorbed it.
            properties.put("Sdk_TotalTimeTakenToGetConnectionSpeedResponse", timeTaken.getTimeTakenToGetConnectionSpeedResponse());

            if (!TextUtils.isEmpty(getTime())) {
                properties.put("time", getTime());
            }
            if (!TextUtils.isEmpty(getDate())) {
                properties.put("Sdk_DateOfEvent", getDate());
            }
            // Common parameters are added before the send.
            AtomAnalytics.INSTANCE.buildCommonParamsFromConnectionDetails(connectionDetails, properties);
            track("SDK_VPNConnectedSpeed", properties);
        }
    }

    /**
     * Sends SDK_AtomShieldSuccess: the connected-state payload plus socket details and feature
     * types from optional stats. Without details the base object is empty, yet the event is still
     * sent, and no AtomAnalytics common parameters are added.
     */
    static void trackAtomShieldSuccess(final ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties, AtomShieldMPStats stats) throws JSONException {
        // Reuses the connected builder, which returns an empty object rather than null for null
        // details.
        JSONObject properties = getVPNConnectedProperties(connectionDetails, timeTaken, vpnProperties);
        if (stats != null) {
            properties.put("Sdk_AtomShieldSocketIP", stats.getSocketIP());
            properties.put("Sdk_AtomShieldSocketPort", stats.getSocketPort());
            properties.put("Sdk_AtomShieldSocketResponse", stats.getSocketResponse());
            // Feature types are converted by Common.getJSONAsTree before being stored.
            properties.put("Sdk_AtomShieldFeatureTypes", Common.getJSONAsTree(stats.getFeatureType()));
        }
        // Sent on every call, gated only by track.
        track("SDK_AtomShieldSuccess", properties);
    }

    /**
     * Sends SDK_AtomShieldFailed: the same base as the success event, with the socket's error
     * message, inner message and code in place of its response.
     */
    static void trackAtomShieldFailed(final ConnectionDetails connectionDetails, AtomManager.TimeTaken timeTaken, VPNProperties vpnProperties, AtomShieldMPStats stats) throws JSONException {
        // Same connected-state base as the success event.
        JSONObject properties = getVPNConnectedProperties(connectionDetails, timeTaken, vpnProperties);
        if (stats != null) {
            properties.put("Sdk_AtomShieldSocketIP", stats.getSocketIP());
            properties.put("Sdk_AtomShieldSocketPort", stats.getSocketPort());
            properties.put("Sdk_AtomShieldSocketInnerErrorMessage", stats.getSocketErrorInnerMessage());
            properties.put("Sdk_AtomShieldSocketErrorMessage", stats.getSocketErrorMessage());
            properties.put("Sdk_AtomShieldSocketErrorCode", stats.getSocketErrorCode());
            // Feature types are converted the same way as in the success event.
            properties.put("Sdk_AtomShieldFeatureTypes", Common.getJSONAsTree(stats.getFeatureType()));
        }
        // Sent on every call, gated only by track.
        track("SDK_AtomShieldFailed", properties);
    }

    /**
     * Sends SDK_PingStats from optional ping statistics and an optional server address. With both
     * inputs null it still sends an empty payload, subject to the track gate.
     */
    static void trackPingStatsEvent(final PingsStats pingsStats, ConnectionDetails connectionDetails) throws JSONException {
        JSONObject properties = new JSONObject();
        // Ping keys mirror those in the unable-to-browse event; getPingHostType() must be non-null
        // when stats are given.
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
            // A null server address makes this put remove the key rather than store null.
            properties.put("Sdk_ServerAddress", connectionDetails.getServerAddress());
        }
        track("SDK_PingStats", properties);
    }

    /**
     * Copies every key of each given object, in order, into one new object; a later object
     * overwrites an earlier one on a shared key. Example: {"a":1,"b":2} then {"b":3} yields
     * {"a":1,"b":3}. Any exception, such as a null element, stops the merge and returns what was
     * copied so far.
     */
    static JSONObject getMergedProperties(JSONObject... objects) {
        JSONObject mergedJSONObject = new JSONObject();
        try {
            // A null varargs array yields an empty object.
            if (objects != null) {
                for (JSONObject jsonObject : objects) {
                    // keys() iterates the current object's names; a null element throws here and
                    // is absorbed by the catch.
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
        // Logged before returning, including on the partial path.
        Common.printJSON("MPAnalyticsManager.getMergedProperties()", mergedJSONObject);
        return mergedJSONObject;
    }

    /**
     * Current instant formatted in UTC as year-month-day, a literal T, then hours, minutes and
     * seconds, with no zone suffix. Returns "" if formatting fails, which makes callers skip their
     * "time" key.
     */
    private static String getTime() {
        try {
            String dateTime;
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe, across callers. Locale.US keeps the digits ASCII whatever the device
            // locale.
            final DateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Formatting in UTC makes the value independent of the device's time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date date = new Date();
            dateTime = dateFormat.format(date);

            return dateTime;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The UTC calendar date only, year-month-day, built the same way as getTime. Returns "" on
     * failure so callers leave out the date key.
     */
    private static String getDate() {
        try {
            String dateTime;
            final DateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.US);
            // Uses UTC, so near midnight the date can differ from the device's local date.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date date = new Date();
            dateTime = dateFormat.format(date);

            return dateTime;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the shared instance, which is null until getInstance or setInstance has run.
     */
    static MixpanelAPI getMixpanelAPI() {
        return mixpanelAPI;
    }

    /**
     * Writes the connection type's toString, or nothing when it is null. Returns the same object
     * so callers may either reassign or ignore the result.
     */
    private static JSONObject applyConnectionTypeProperties(final ConnectionDetails connectionDetails, final JSONObject properties) throws JSONException {
        if (connectionDetails.getConnectionType() != null) {
            properties.put("Sdk_ConnectionType", connectionDetails.getConnectionType().toString());
        }
        return properties;
    }

    /**
     * Writes the four filter keys unconditionally. Provided filters are serialized through
     * Common.getJSON before storage, and the same object is returned.
     */
    private static JSONObject applyServerFilterProperties(final ConnectionDetails connectionDetails, final JSONObject properties) throws JSONException {
        properties.put("Sdk_NASIdentifier", connectionDetails.getNasIdentifier());
        properties.put("Sdk_IsFilterEnabled", connectionDetails.isFilterEnabled());
        properties.put("Sdk_ProvidedFilters", Common.getJSON(connectionDetails.getProvidedFilters()));
        properties.put("Sdk_IsDialedWithFilter", connectionDetails.isFiltered());
        return properties;
    }

    /**
     * Writes the last dialed protocol slug and the two last-dialed-protocol flags in place; a null
     * slug leaves its key out.
     */
    private static JSONObject applyLastDialedProtocolProperties(final ConnectionDetails connectionDetails, final JSONObject properties) throws JSONException {
        properties.put("Sdk_LastDialedProtocol", connectionDetails.getLastDialedProtocolSlug());
        properties.put("Sdk_IsDialedWithLastDialedProtocol", connectionDetails.isDialedWithLastDialedProtocol());
        properties.put("Sdk_IsDialWithLastDialedProtocolEnabled", connectionDetails.isDialWithLastDialedProtocolEnabled());
        return properties;
    }

    /**
     * Adds the six stage timings and a derived total. Internet-check time counts only when
     * checking is enabled in VPNProperties, and multiport-scan time only for a "TCP" dial in any
     * case. Queue-building time is always included, and validate-host, optimize and COC times
     * never are. Any exception keeps the keys already written and returns the object.
     */
    private static JSONObject applyTimeTakenProperties(JSONObject properties, AtomManager.TimeTaken timeTaken, String dialedProtocol, VPNProperties vpnProperties) {
        try {
            // With a null timeTaken this first put throws, so none of the timing keys are written.
            properties.put("Sdk_TimeTakenToCheckInternet", timeTaken.getTimeTakenToCheckInternet());
            properties.put("Sdk_TimeTakenToBuildServerQueue", timeTaken.getTimeTakenToBuildServerQueue());
            properties.put("Sdk_TimeTakenToMultiportScan", timeTaken.getTimeTakenToMultiPortScan());
            properties.put("Sdk_TimeTakenToValidateHost", timeTaken.getTimeTakenToValidateHost());
            properties.put("Sdk_TimeTakenToOptimize", timeTaken.getTimeTakenToOptimize());
            properties.put("Sdk_TimeTakenToInitiateCOC", timeTaken.getTimeTakenToInitiateCOC());
            // The running total starts at zero and gains only the conditional stages below.
            double totalTimeTaken = 0.0;
            // The internet-check stage counts toward the total only when VPNProperties exist and
            // request connectivity checking.
            if (vpnProperties != null && vpnProperties.doCheckInternetConnectivity) {
                totalTimeTaken = timeTaken.getTimeTakenToCheckInternet() + totalTimeTaken;
            }
            // Multiport-scan time counts only when the dialed protocol is named TCP, compared
            // case-insensitively.
            if (!TextUtils.isEmpty(dialedProtocol) && dialedProtocol.equalsIgnoreCase("TCP")) {
                totalTimeTaken = totalTimeTaken + timeTaken.getTimeTakenToMultiPortScan();
            }
            // Example: check 1.2, scan 0.8 and queue 0.5 total 2.5 on a TCP dial with checking
            // enabled. A UDP dial without checking totals just the 0.5 queue time.
            properties.put("Sdk_TotalTimeTakenBySDK", totalTimeTaken + timeTaken.getTimeTakenToBuildServerQueue());
        } catch (Exception e) {
        }
        return properties;
    }

    /**
     * Adds the WireGuard client public key and last server configuration from VPNProperties. A
     * null argument throws inside, is printed, and the object comes back unchanged.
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

    /**
     * Adds whether the protocol was chosen automatically, true when VPNProperties has no protocol,
     * plus the user-provided and processed DNS lists read from the ConnectionDetails singleton. A
     * null vpnProperties stops it before any put.
     */
    private static JSONObject applyMultipleDedicatedDNSProperties(JSONObject properties, VPNProperties vpnProperties) {
        try {
            // A null protocol is what marks the selection as automatic.
            if (vpnProperties.getProtocol() == null) {
                properties.put("Sdk_IsSelectedProtocolAutomatic", true);
            } else {
                properties.put("Sdk_IsSelectedProtocolAutomatic", false);
            }
            // Both DNS lists are read from the singleton's fields, not from any details argument
            // passed to the calling builder.
            properties.put("Sdk_UserProvidedDedicatedDNS", ConnectionDetails.getConnectionDetails().userProvidedDNSList);
            properties.put("Sdk_ProcessedDedicatedDNS", ConnectionDetails.getConnectionDetails().processedDNSList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * True when either the dialed server or the server address is a non-empty string that
     * Common.validateIPv4Address accepts. Two hostnames give false, while a dotted-quad in either
     * field gives true.
     */
    private static boolean isDialedWithIP(final ConnectionDetails connectionDetails) {
        final String dialedServer = connectionDetails.getDialedServer();
        final String serverAddress = connectionDetails.getServerAddress();
        // The dialed server is tested first; the server address is checked only when that test
        // fails.
        return (!TextUtils.isEmpty(dialedServer) && Common.validateIPv4Address(dialedServer)) || (!TextUtils.isEmpty(serverAddress) && Common.validateIPv4Address(serverAddress));
    }

    /**
     * Attaches the speed-test request body and response saved under two keys, parsed back into
     * JSON objects. Nothing is added without a stored Context.
     */
    private static void putSpeedTestRequestResponseInProperties(final JSONObject properties) {
        try {
            // Without a Context neither saved value can be read, so both keys are absent.
            if (mContext != null) {
                // attach the saved speed test request and response
                String savedData = Common.getSaveData(mContext, "key_speed_test_request");
                // The request body is added only when saved text exists; it is parsed into a
                // JSONObject first.
                if (!(savedData == null || savedData.isEmpty())) {
                    // If the saved text is not valid JSON, the parse throws, the catch prints it,
                    // and the response step below never runs.
                    properties.put("Sdk_APIHttpRequestBody", new JSONObject(savedData));
                }
                // The same saved-data lookup under the response key.
                savedData = Common.getSaveData(mContext, "key_speed_test_response");
                if (!(savedData == null || savedData.isEmpty())) {
                    properties.put("Sdk_APIHttpResponse", new JSONObject(savedData));
                } else {
                    // Unlike the request body, the response key is always present once a Context
                    // exists, as "" when nothing was saved.
                    properties.put("Sdk_APIHttpResponse", "");
                }
            }
        } catch (Exception ignored) {
            // Parse or lookup failures are printed and leave the keys added so far in place.
            ignored.printStackTrace();
        }
    }

    /**
     * Source-retention annotation used only as a namespace of key constants. Its members are
     * implicitly public static final compile-time strings, so they can be referenced wherever a
     * constant key is needed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface EventProperties {
        /**
         * Each value starts with the same "Sdk_" spelling used by NAMESPACE_PROPERTIES and the
         * literal keys in the builders.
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
        String SpeedTestServerType = "Sdk_ServerType";
        String ServerIP = "Sdk_ServerIP";
        String SpeedTestMethod = "Sdk_SpeedTestMethod";
        String SpeedTestResponse = "Sdk_SpeedTestResponse";
        String SpeedTestServer1 = "Sdk_SpeedTestServer_1";
        String SpeedTestServer2 = "Sdk_SpeedTestServer_2";
        String SpeedTestServer3 = "Sdk_SpeedTestServer_3";
        String SpeedTestServerCode = "Sdk_SpeedTestServerCode";
        String TimeTakenToFindFastestServer = "Sdk_TotalTimeTakenToFindFastestServer";
        String Username = "Sdk_Username";
        String VersionAndroid = "Sdk_VersionAndroid";
        String VpnStatus = "Sdk_VpnStatus";
        String ResellerId = "Sdk_ResellerId";
        /**
         * Most constant names mirror their key's suffix, but not all: ChannelCode maps to
         * "Sdk_CountryCode", and SpeedTestServerType maps to "Sdk_ServerType".
         */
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
        String ChannelCode = "Sdk_CountryCode";
        String CityId = "Sdk_CityId";
        String CityName = "Sdk_CityName";
        String IsReconnecting = "Sdk_IsReconnecting";
        String DateOfEvent = "Sdk_DateOfEvent";
        String DialedServer = "Sdk_DialedServer";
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
         * IsReconnectingCalled names the "Sdk_IsOVPNReconnectingCalled" key written from the saved
         * "isReconnectingCalled" flag.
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
         * The experiment constants use short names for longer keys, such as
         * IsExperimentedPropsAvailable for "Sdk_IsExperimentedPropertiesProvided".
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
         * The key text ends in a percent sign, matching the packet-loss put in the ping builders.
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
         * The value contains a literal {index} token, so it is a template to be filled in rather
         * than a finished key.
         */
        String DedicatedServersFromAPI = "Sdk_DedicatedServer{index}FromAPI";
    }

    /**
     * Public source-retention annotation listing the event names as constants. The track methods
     * pass matching string literals, so a rename here must be repeated at each track call.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Event {
        /**
         * Equals the literal in trackVpnConnectEvent.
         */
        String VPN_CONNECT = "SDK_VPNConnect";
        /**
         * Equals NAMESPACE_EVENT plus "VPNConnected" as built in trackVpnConnectedEvent.
         */
        String VPN_CONNECTED = "SDK_VPNConnected";
        String VPN_DISCONNECTED = "SDK_VPNDisconnected";
        String VPN_UNABLE_TO_CONNECT = "SDK_VPNUnableToConnect";
        String VPN_ATTEMPT_FAILED = "SDK_VPNAttemptFailed";
        String VPN_CONNECTION_CANCELLED = "SDK_VPNConnectionCancelled";
        String API_ERROR = "SDK_APIError";
        String API_FAILURE = "SDK_APIFailure";
        String API_SUCCESS = "SDK_APISuccess";
        /**
         * The constant name says internet access, while the value is the "SDK_VPNUnableToBrowse"
         * literal used by trackVpnUnableToBrowseEvent.
         */
        String VPN_UNABLE_TO_ACCESS_INTERNET = "SDK_VPNUnableToBrowse";
        String VPN_CANCEL_FAILED = "SDK_VPNCancelFailed";
        String RECOMMENDED_LOCATION = "SDK_RecommendedLocation";
        String VPN_CONNECTED_SPEED = "SDK_VPNConnectedSpeed";
        String ATOM_SHIELD_SUCCESS = "SDK_AtomShieldSuccess";
        String ATOM_SHIELD_FAILED = "SDK_AtomShieldFailed";
        String PING_STATS = "SDK_PingStats";
        /**
         * Paused and resume names equal the literals in trackVpnPausedEvent and
         * trackVpnResumeEvent.
         */
        String VPN_PAUSED = "SDK_VPNPaused";
        String VPN_RESUME = "SDK_VPNResume";
    }

}
