package com.lorrovia.sdk.android;
import android.app.Application;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.delegete.StatusListenerRegistry;
import com.lorrovia.sdk.android.di.AtomController;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.StatusListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONException;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener,
                                                    WireguardStateChangeListener{

    private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<VPNStateListener>());
    private static final List<ConnectedLocationListener> mConnectedLocationListener = new ArrayList<>();

    private static EventListener eventListener;
    public static String PROFILE_NAME = "Atom";
    static String atomState;

    public Context mContext;
    public String vpnState;

    private static AtomManager sInstance;

    private static AtomConfiguration mAtomConfiguration;

    public interface InitializeCallback {
        void onInitialized(AtomManager atomManager);
    }

    /**
     * Returns null until atomInit has finished, because sInstance is assigned only there.
     */
    @Nullable
    public static AtomManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        return null;
    }

    private static Application appInstance;

    public static Application getAppInstance() {
        return appInstance;
    }

    private boolean isPingOptimizationSuccessful;
    private String lastSuccessfulPingTime;
    private PingManager mPingManager;
    private VpnProfileDataSource mDataSource;
    private VpnProfile mIkev2Profile;
    private final VpnType mVpnType;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    List<InventoryDataCenter> mInventoryDataCenterList;
    private static boolean isConnectEventSent = false;
    public static boolean isConnectedEventSent = false;
    private String connectedTime;
    @VisibleForTesting
    private Protocol secondaryProtocol;
    private Protocol tertiaryProtocol;
    protected TimeTaken timeTaken;
    private String vpnType;
    private String mSecretKey;
    OfflineInventoryProvider offlineInventoryProvider;
    private IOpenVPNServiceInternal mOVpnService;
    private AtomController atomController;
    private final StatusListenerRegistry statusListenerRegistry;

    /**
     * Defaults to "OPEN_VPN" while no VPN type has been set.
     */
    private String getCurrentVPNType() {
        if (vpnType != null) {
            return vpnType;
        } else {
            return "OPEN_VPN";
        }
    }

    /**
     * Dispatches one analytics event by name. Each branch sends to MPAnalyticsManager only when
     * analytics is enabled in the configuration, and most persist ConnectionDetails even when the
     * send fails.
     */
    private static void onAnalyticsEventListened(@EventListener.AtomAnalyticsEvent String eventType, @Nullable AtomException exception, ConnectionDetails connectionDetails, TimeTaken timeTaken, VPNProperties vpnProperties) {
        switch (eventType) {
            case "AnalyticsConnectEvent":
                try {
                    // Both timings are reset to 0 at the start of an attempt so the connected
                    // event does not reuse figures from a previous session.
                    ConnectionDetails.getConnectionDetails().setTimeTakenToConnectServer(0);
                    ConnectionDetails.getConnectionDetails().setTotalTimeTakenToConnect(0);
                    // Marks an attempt as in progress; cancel and unable-to-connect reporting
                    // depend on this flag.
                    isConnectEventSent = true;
                    isConnectedEventSent = false;

                    if (mAtomConfiguration.isAnalyticsEnabled()) {
                        MPAnalyticsManager.trackVpnConnectEvent(connectionDetails, timeTaken, vpnProperties);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ConnectionDetails.saveConnectionDetails();
                break;
            case "AnalyticsDisconnectedEvent":
                try {
                    if (sInstance != null) {
                        // Session length and duration are both measured from connectedTime to now,
                        // so they always hold the same value.
                        ConnectionDetails.getConnectionDetails().setTotalSessionLength(Common.getTimesDifferenceInInteger(sInstance.connectedTime, Common.getCurrentTime(Calendar.getInstance())));
                        ConnectionDetails.getConnectionDetails().setSessionDuration(Common.getTimesDifferenceInInteger(sInstance.connectedTime, Common.getCurrentTime(Calendar.getInstance())));
                        // The saved disconnect_event_sent flag suppresses a second disconnected
                        // report for the same session.
                        if (!Common.getSavedBoolean(sInstance.mContext, "disconnect_event_sent")) {
                            if (mAtomConfiguration.isAnalyticsEnabled()) {
                                MPAnalyticsManager.trackVpnDisconnectedEvent(connectionDetails, timeTaken, vpnProperties);
                            }
                        }
                    }
                    ConnectionDetails.saveConnectionDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "AnalyticsConnectedEvent":
                if (sInstance != null) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                        // end_time is written only once per attempt: isConnectedEventSent stays
                        // true until the flags are reset below, so repeat connected events keep
                        // the first end time.
                        if (!TextUtils.isEmpty(Common.getSaveData(sInstance.mContext, "session_id")) && !isConnectedEventSent) {
                            Common.saveData(sInstance.mContext, "end_time", Common.getCurrentTime(Calendar.getInstance()));
                            isConnectedEventSent = true;
                        }
                        String startTime = Common.getSaveData(sInstance.mContext, "start_time");
                        String endTime = Common.getSaveData(sInstance.mContext, "end_time");
                        // If no connected time is stored, both timings are set to 0 rather than
                        // computed from a missing start.
                        if(sInstance.getConnectedTime(sInstance.mContext)!=null) {
                            sInstance.connectedTime = simpleDateFormat.format(sInstance.getConnectedTime(sInstance.mContext));
                                ConnectionDetails.getConnectionDetails().setTimeTakenToConnectServer(Common.getTimesDifferenceInDouble(StatusListener.mConnectToServerStartTime, sInstance.connectedTime));
                                ConnectionDetails.getConnectionDetails().setTotalTimeTakenToConnect(Common.getTimesDifferenceInDouble(startTime, endTime));
                            } else{
                            ConnectionDetails.getConnectionDetails().setTimeTakenToConnectServer(0);
                            ConnectionDetails.getConnectionDetails().setTotalTimeTakenToConnect(0);
                        }
                        if (mAtomConfiguration.isAnalyticsEnabled()) {
                            MPAnalyticsManager.trackVpnConnectedEvent(connectionDetails, timeTaken, vpnProperties);
                        }

                        // Clearing both flags closes the attempt, so a later cancel or
                        // unable-to-connect event is not reported against this connection.
                        isConnectEventSent = false;
                        isConnectedEventSent = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ConnectionDetails.saveConnectionDetails();
                }
                break;
            case "AnalyticsVPNAttemptFailed":
                if (exception != null) {
                    // Validation errors and code 5039 are not reported as failed attempts.
                    if (!(exception instanceof AtomValidationException) && exception.getCode() != 5039) {
                        try {
                            if (mAtomConfiguration.isAnalyticsEnabled()) {
                                MPAnalyticsManager.trackVpnAttemptFailedEvent(exception, connectionDetails, timeTaken, vpnProperties);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        }
                        ConnectionDetails.saveConnectionDetails();

                }
                break;

            case "AnalyticsVPNConnectedSpeed":
                try {
                    if (mAtomConfiguration.isAnalyticsEnabled()) {
                        MPAnalyticsManager.trackVpnConnectedSpeedEvent(connectionDetails, timeTaken, vpnProperties);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "AnalyticsPausedEvent":
                try {
                    if (sInstance != null) {
                        ConnectionDetails.getConnectionDetails().setTotalSessionLength(Common.getTimesDifferenceInInteger(sInstance.connectedTime, Common.getCurrentTime(Calendar.getInstance())));
                        ConnectionDetails.getConnectionDetails().setSessionDuration(Common.getTimesDifferenceInInteger(sInstance.connectedTime, Common.getCurrentTime(Calendar.getInstance())));

                        if (mAtomConfiguration.isAnalyticsEnabled()) {
                            MPAnalyticsManager.trackVpnPausedEvent(connectionDetails, timeTaken, vpnProperties);
                        }

                    }
                    ConnectionDetails.saveConnectionDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "AnalyticsResumeEvent":
                try {
                    if (mAtomConfiguration.isAnalyticsEnabled()) {
                        MPAnalyticsManager.trackVpnResumeEvent(connectionDetails, timeTaken, vpnProperties);
                    }
                    ConnectionDetails.saveConnectionDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "AnalyticsCancelledEvent":
                try {
                    // A cancel is only measured and reported when a connect event started the
                    // attempt; otherwise only the details are saved.
                    if (isConnectEventSent) {
                        // Unlike other branches this reads sInstance without a null check; a null
                        // instance throws here and is swallowed by the catch below, skipping the
                        // report.
                        String startTime = Common.getSaveData(sInstance.mContext, "start_time");
                        String endTime = Common.getCurrentTime(Calendar.getInstance());
                        ConnectionDetails.getConnectionDetails().setTimeElapsedSinceConnect(Common.getTimesDifferenceInDouble(startTime, endTime));
                        if (mAtomConfiguration.isAnalyticsEnabled()) {
                            MPAnalyticsManager.trackVPNConnectionCancelledEvent(connectionDetails, atomState, timeTaken, vpnProperties);
                        }
                        isConnectEventSent = false;
                        isConnectedEventSent = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
                ConnectionDetails.saveConnectionDetails();

                break;
            case "AnalyticsCancelFailedEvent":
                try {
                    if (mAtomConfiguration.isAnalyticsEnabled()) {
                        MPAnalyticsManager.trackVpnCancelFailedEvent(connectionDetails, atomState, timeTaken, vpnProperties);
                    }
                } catch (JSONException e) {
                }
                break;

            case "AnalyticsUnableToConnectEvent":
                if (exception != null) {
                    // Validation errors and codes 5039 and 5034 skip the analytics call, but the
                    // connection details are still saved below.
                    if (!(exception instanceof AtomValidationException) && exception.getCode() != 5039 && exception.getCode() != 5034) {
                        try {
                            // A failure is reported only when a connect event opened the attempt,
                            // except codes 5059 and 5060, which are reported even with no prior
                            // connect event.
                            if (isConnectEventSent || (exception.getCode() == 5059 || exception.getCode() == 5060)) {
                                if (mAtomConfiguration.isAnalyticsEnabled()) {
                                    MPAnalyticsManager.trackVpnUnableToConnectEvent(exception, connectionDetails, timeTaken, vpnProperties);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ConnectionDetails.saveConnectionDetails();
                }
                try {
                    // Compares references with ==, so this branch runs only when vpnType holds the
                    // identical string instance, not merely an equal one.
                    if (sInstance != null && sInstance.vpnType == "OPEN_VPN") {
                        if (sInstance.mOVpnService != null) {
                            sInstance.mOVpnService.stopVPN(false);
                            sInstance.vpnState = "Disconnected";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "AnalyticsUnableToBrowseEvent":
                if (exception != null) {
                    if (!(exception instanceof AtomValidationException) && exception.getCode() != 5039 && exception.getCode() != 5034) {
                        try {
                            if (mAtomConfiguration.isAnalyticsEnabled()) {
                                MPAnalyticsManager.trackVpnUnableToBrowseEvent(exception, connectionDetails, timeTaken, vpnProperties, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ConnectionDetails.saveConnectionDetails();
                }
                break;

            case "AnalyticsRecommendedLocationEvent":
                try {
                    if (mAtomConfiguration.isAnalyticsEnabled()) {
                        MPAnalyticsManager.trackRecommendedLocationEvent(connectionDetails);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private static void loadNativeLib() {
        try {
            System.loadLibrary("Xyz");
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when no data center list is loaded. The optimization time is recorded on both
     * success and error, measured from the moment the ping started.
     */
    private void pingAllDataCenters() {
        if (mInventoryDataCenterList != null) {
            String optimizationTime = Common.getCurrentTime(Calendar.getInstance());
            if (mPingManager == null) {
                mPingManager = new PingManager();
            }

            mPingManager.doPingOnAllDataCenters(getDataCentersHashMap(mInventoryDataCenterList), new PingContract.AllDataCentersPing() {
                @Override
                public void onSuccess(HashMap<Integer, InventoryDataCenter> centersHashMap) {
                    timeTaken.setTimeTakenToOptimize(Common.getTimesDifferenceInDouble(optimizationTime, Common.getCurrentTime(Calendar.getInstance())));
                    if (centersHashMap != null) {
                        try {
                            // The list is replaced rather than updated in place, so it follows the
                            // map's value order and not the order it was loaded in.
                            mInventoryDataCenterList = new ArrayList<>();
                            mInventoryDataCenterList.addAll(centersHashMap.values());
                            isPingOptimizationSuccessful = true;
                            lastSuccessfulPingTime = Common.getCurrentTime(Calendar.getInstance());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onPingError(String error) {
                    timeTaken.setTimeTakenToOptimize(Common.getTimesDifferenceInDouble(optimizationTime, Common.getCurrentTime(Calendar.getInstance())));
                }
            });
        }
    }

    // Falls back to the stored key when it cannot be decrypted.
    private String getDecAtomSecretKey() {
        try {
            return CryptoHelper.decrypt(mSecretKey, Xyz.getDC());
        } catch (Exception e) {
        }
        return mSecretKey;
    }

    /**
     * Null arguments keep the current values instead of clearing them.
     */
    private void setAtomConfiguration(AtomConfiguration atomConfiguration, ApiUrls apiUrls) {
        if (atomConfiguration != null) {
            this.atomConfig = atomConfiguration;
        }
        if (apiUrls != null) {
            this.apiUrlModel = apiUrls;
        }
    }
    private Protocol getLocalSecondaryProtocol() {
        return secondaryProtocol;
    }

    private Protocol getLocalTertiaryProtocol() {
        return tertiaryProtocol;
    }

    /**
     * Order matters: the configuration must be applied before profiles are created, because it can
     * change PROFILE_NAME, which names both profiles. The instance is published only after that,
     * so getInstance stays null during setup.
     */
    private void atomInit(Application application, @Nullable InitializeCallback callback) {
        // Analytics is initialized only when a configuration is present and enables it.
        if (mAtomConfiguration != null) {
            if (mAtomConfiguration.isAnalyticsEnabled()) {
                initializeMP(application);
            }
        }
        applyAtomConfiguration(mAtomConfiguration);
        profileInitialization(application.getBaseContext());
        sInstance = this;
        if(callback!=null) {
            callback.onInitialized(sInstance);
        }
    }

    /**
     * The listeners are attached to the status object before injection, and the remote config is
     * set only when an offline inventory provider has been injected.
     */
    private void initAtomController(Application application) {
        atomController = new AtomController(application);
        initAtomControllerListener(application.getBaseContext());
        AtomController.getComponent(application).injectAtom(this);
        AtomController.mStatus.setStatusListenerRegistry(statusListenerRegistry);
        if (offlineInventoryProvider != null) {
            AtomController.mStatus.setRemoteConfig(offlineInventoryProvider.getRemoteConfig());
        }
        initAccessToken(application);
    }

    /**
     * The access token is requested only in the app's main process, meaning the one whose process
     * name equals the package name, so secondary processes do not request it too.
     */
    private void initAccessToken(@NonNull Application application) {
        String packageName = application.getApplicationContext().getPackageName();
        String byPassPackageName = Utils.INSTANCE.getCurrentProcessName(application.getApplicationContext());
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(byPassPackageName)) {
            if (packageName.equals(byPassPackageName)) {
                getAccessToken(getDecAtomSecretKey());
            }
        }
    }

    private void initAtomControllerListener(Context context) {
        AtomController.mStatus.setVPNStateListeners(mVpnStateListeners);
        AtomController.mStatus.setConnectedLocationListeners(mConnectedLocationListener);
        // Unable-to-connect failures are routed into the redial path with the base context
        // captured here.
        AtomController.mStatus.setUnableToConnectListener((exception, connectionDetails) -> tryRedialing(
                context,
                exception,
                connectionDetails
        ));
        AtomController.mStatus.setAnalyticsEventListener(eventListener);
    }

    /**
     * PROFILE_NAME changes only when the configuration gives a non-empty interface name; otherwise
     * it stays "Atom".
     */
    private void applyAtomConfiguration(@Nullable AtomConfiguration atomConfig) {
        if (atomConfig != null) {
            if (!TextUtils.isEmpty(atomConfig.getVpnInterfaceName()))
                PROFILE_NAME = atomConfig.getVpnInterfaceName();
        }
    }

    /**
     * Loads the OpenVPN profile by name and the IKEv2 profile with id 1, and creates whichever is
     * missing.
     */
    private void profileInitialization(Context baseContext) {
        mContext = baseContext;
        ProfileManager profileManager = getVpnProfileManger(baseContext);
        ovpnProfile = profileManager.getProfileByName(PROFILE_NAME);
        mDataSource = new VpnProfileDataSource(baseContext);
        // If opening the data source fails, the error is only logged and the lookup below still
        // runs.
        try {
            mDataSource.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mIkev2Profile = mDataSource.getVpnProfile(1L);
        if (ovpnProfile == null) {
            applyByPassLocalLANOnOVPN();
            isProfileWriteSuccess(baseContext);
        }
        if (mIkev2Profile == null) {
            mIkev2Profile = new org.strongswan.android.data.VpnProfile();
            mIkev2Profile.setUUID(UUID.randomUUID());
            mIkev2Profile.setName(PROFILE_NAME);
            mIkev2Profile.setVpnType(mVpnType);
            mIkev2Profile.setCertificateAlias(null);
            // This dereferences mAtomConfiguration without a null check, so a missing
            // configuration throws here when the profile has to be created.
            if (mAtomConfiguration.getVpnRemoteIdentifier() != null) {
                mIkev2Profile.setRemoteId(mAtomConfiguration.getVpnRemoteIdentifier());
            } else {
                mIkev2Profile.setRemoteId("remote-gateway.example");
            }
            mIkev2Profile.setGateway("");
            mIkev2Profile.setMTU(null);
            mIkev2Profile.setPort(null);
            // Split tunneling is set before the local-LAN bypass is applied, so the bypass step
            // sees this value.
            mIkev2Profile.setSplitTunneling(2);
            applyByPassLocalLANOnIKEv2();
            try {
                mDataSource.insertProfile(mIkev2Profile);
            } catch (Exception e) {
            } finally {
                // The data source is closed only on this creation path; when the IKEv2 profile
                // already exists it stays open.
                if (mDataSource != null)
                    mDataSource.close();
            }

        }
    }

    /**
     * Tries configureProfile up to 3 times and stops at the first success. If all three attempts
     * fail, the failure is dropped silently.
     */
    private void isProfileWriteSuccess(Context baseContext) {
        for (int attemptCount = 0; attemptCount < 3; attemptCount++) {
            try {
                configureProfile(baseContext);
                break;
            } catch (Exception ignored) {
            }
        }
    }

    private void onRedialing(AtomException exception, ConnectionDetails connectionDetails) {
        // Iterating a synchronizedList needs a lock on the list itself; without it, a listener
        // added or removed during the loop can throw ConcurrentModificationException.
        synchronized (mVpnStateListeners) {
            for (VPNStateListener listener : mVpnStateListeners) {
                // Fires once per registered listener, so with three listeners the attempt-failed
                // event is sent three times, and with none it is not sent at all.
                eventListener.onAnalyticsEvent("AnalyticsVPNAttemptFailed", exception, ConnectionDetails.getConnectionDetails());
                listener.onRedialing(exception, connectionDetails);
            }
        }
    }

}
