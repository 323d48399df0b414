package com.lorrovia.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.netguard.IKSManager;
import com.lorrovia.sdk.android.common.AtomPreferences;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.common.UtilsKt;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.delegete.AtomCallback;
import com.lorrovia.sdk.android.delegete.StatusListenerRegistry;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetAvailabilityChecker;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.shield.states.AtomShieldFeature;
import com.lorrovia.sdk.android.state.PauseVPNServiceState;
import com.lorrovia.sdk.android.state.StatusListenerState;
import com.lorrovia.sdk.android.utb.PingsStats;
import com.lorrovia.sdk.android.utb.UtbListener;
import com.lorrovia.sdk.android.utb.UtbManager;
import com.lorrovia.sdk.android.wireguard.WireguardGlobalController;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import com.silencedut.taskscheduler.TaskScheduler;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;
import org.json.JSONException;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {
    public static boolean isSDKPermissionGranted = false;
    final String LOCAL_DATA_FILENAME = "localdata.json";
    final String REMOTE_CONFIG_FILENAME = "remoteconfig.json";

    private static Application appInstance;

    private static AtomManager sInstance;

    private static EventListener eventListener;
    private static AtomConfiguration mAtomConfiguration;

    private String lastSessionId = "";
    private long lastTimeInMs = 0;
    private String initiatingCOCTime = "";

    public interface InitializeCallback {
        void onInitialized(AtomManager manager);
    }

    /**
     * This overload does not check for an existing instance, so every call builds a new manager
     * and runs all constructor side effects again. The callback is null, so nothing is notified.
     */
    @Deprecated
    public static synchronized AtomManager initialize(@NonNull Application context,
                                                      @NonNull String secretKey) throws AtomException {
        Preconditions.Conditions.checkNotEmpty(secretKey, "secretKey", 5001);
        loadNativeLib();
        return new AtomManager(context, new AtomConfiguration.Builder(secretKey).build(), null);
    }

    public static synchronized void initialize(@NonNull Application context, @NonNull String secretKey, InitializeCallback callback) throws AtomValidationException {
        Preconditions.Conditions.checkNotNull(context, "application", 5073);
        Preconditions.Conditions.checkNotEmpty(secretKey, "secretKey", 5001);
        loadNativeLib();
        // When an instance already exists, no new manager is built and the secret key passed here
        // is ignored. A non-null callback gets the existing instance right away.
        if (sInstance != null) {
            if (callback != null) {
                callback.onInitialized(sInstance);
            }
        } else {
            new AtomManager(context, new AtomConfiguration.Builder(secretKey).build(), callback);
        }
    }

    public static synchronized void initialize(@NonNull Application context, @NonNull AtomConfiguration atomConfig, InitializeCallback callback) throws AtomValidationException {
        Preconditions.Conditions.checkNotNull(context, "application", 5073);
        Preconditions.Conditions.checkNotNull(atomConfig, "atomConfig", 5067);
        Preconditions.Conditions.checkNotEmpty(atomConfig.getSecretKey(), "secretKey", 5001);
        loadNativeLib();

        // As in the secret-key overload, an existing instance wins and atomConfig is not applied
        // to it.
        if (sInstance != null) {
            if (callback != null) {
                callback.onInitialized(sInstance);
            }
        } else {
            // UtbManager is initialized here, before the constructor calls
            // UtbManager.getInstance().setUtbListener. The secret-key overloads skip this step.
            UtbManager.initialize();
            new AtomManager(context, atomConfig, callback);
        }

    }

    /**
     * Order matters here. Preferences are set up before the notification config is persisted. The
     * offline provider exists before its background task and before the policy read. The
     * configuration is stored before atomInit and before resellerId is checked.
     */
    private AtomManager(@NonNull Application context, @NonNull AtomConfiguration atomConfig, @Nullable InitializeCallback callback) {
        initializeCoreManager(context);
        AtomPreferences.INSTANCE.init(context);
        timeTaken = new TimeTaken();
        appInstance = context;
        context.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // This counts started but not yet stopped activities. The value 1 marks the app
                // entering the foreground, and 0 marks it leaving.
                numOfRunningActivities++;
                if (numOfRunningActivities == 1) {
                    boolean permissionGranted = isSDKPermissionGranted;
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                numOfRunningActivities--;
                if (numOfRunningActivities == 0) {
                    boolean permissionGranted = isSDKPermissionGranted;
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });


        persistAtomNotificationConfig(atomConfig);
        offlineInventoryProvider = new OfflineInventoryProvider(this);
        // The local data file is parsed on a TaskScheduler thread, so the constructor may return
        // before it is processed.
        TaskScheduler.execute(()-> offlineInventoryProvider.processLocalFile(context,"localdata.json"));
        InternetAvailabilityChecker.init(context);
        mInternetAvailabilityChecker = InternetAvailabilityChecker.getInstance();
        Common.setDeviceType(getDeviceType(context));

        // The listener is static and created only once. Its lambda captures the first manager
        // built, so later managers report analytics through that first instance's timeTaken and
        // vpnProperties.
        if (eventListener == null) {
            eventListener = (event, atomException, connectionDetails) -> {
                if (event.equalsIgnoreCase("AnalyticsConnectedEvent")) {
                    Runnable uuidTask = () -> generateUserFromUUID();
                    // User generation from the UUID is deferred by 3000 ms after the
                    // analytics-connected event. It runs on mHandler's looper.
                    mHandler.postDelayed(uuidTask, 3000); // ---- wait for 3000 mSecs
                }

                onAnalyticsEventListened(event, atomException, connectionDetails, timeTaken, vpnProperties);
            };
        }


        // The policy file is read synchronously on the constructor's thread.
        this.policyJson = offlineInventoryProvider.getPolicyJsonFromLocal(context.getApplicationContext(), "policy.json");

        mApiUrls = ApiUrls.getInstance(context.getApplicationContext());
        // If encryption throws, the plain secret key is kept so that setup can continue.
        try {
            mSecretKey = CryptoHelper.encrypt(atomConfig.getSecretKey(), Xyz.getDC());
        } catch (Exception e) {
            mSecretKey = atomConfig.getSecretKey();
        }

        mAtomConfiguration = atomConfig;
        setAtomConfiguration(atomConfig, mApiUrls);
        atomInit(context, callback);
        initAtomController(context);

        // resellerId is only non-zero if setAtomConfiguration or atomInit set it, since the field
        // defaults to 0. Only a positive id triggers the three remote fetches and marks the
        // reseller as validated on launch.
        if (resellerId > 0) {
            isResellerValidatedOnLaunch = true;
            getLocalDataFromS3Url(this.resellerId);
            getRemoteConfigFromS3(this.resellerId);
            getPolicyJson(this.resellerId);
        }

        getApiUrlsFromS3Url(context);

        // A "cancelPermission" local broadcast is handled as a user-cancelled disconnect.
        LocalBroadcastManager.getInstance(context.getBaseContext()).registerReceiver(mCancelPermissionDialog, new IntentFilter("cancelPermission"));

        getVPNProperties();
        getConnectionDetails();

        Intent intent_openvpn_service = new Intent(context, OpenVPNService.class);
        intent_openvpn_service.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts OpenVPNService if needed. mOVpnService stays null until
        // onServiceConnected runs, and becomes null again on disconnect, so callers must expect
        // null.
        context.bindService(intent_openvpn_service, mConnection, Context.BIND_AUTO_CREATE);

        // The traffic monitor starts from the VPN status as it is at construction time.
        trafficMonitor.init(getCurrentVpnStatus(context));
        IKSManager.getInstance(getContext()).setAtomConfiguration(atomConfig);

        wireguardGlobalController = new WireguardGlobalController(context);
        wireguardGlobalController.initialize();
        UtbManager.getInstance().setUtbListener(utbListener);

        attachAtomShieldListener();
    }

    @Inject
    TrafficMonitor trafficMonitor;

    OfflineInventoryProvider offlineInventoryProvider;

    InternetAvailabilityChecker mInternetAvailabilityChecker;
    @VisibleForTesting(otherwise = 3)
    private ApiUrls mApiUrls;

    private String mSecretKey = "";

    public VPNProperties vpnProperties;

    private boolean isUserGenerationNeeded = false;
    public WireguardGlobalController wireguardGlobalController = null;

    private int resellerId;

    private String connectedTime = "";

    private final VpnType mVpnType = VpnType.IKEV2_EAP;

    private IOpenVPNServiceInternal mOVpnService;

    private VpnStateService mIkevStateService;

    protected TimeTaken timeTaken;
    /**
     * The UDP scan port starts at 53 until a scan changes it.
     */
    private int updScannedPort = 53;
    private String isMultiPortEnabledFromProtocol = "0";
    private final HashMap<String, VPNCredentials> credentialsHashMap = new HashMap<>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the manager, so that
     * thread must have one.
     */
    private final Handler mHandler = new Handler();
    private int lastNetWatchState = -1;
    boolean isPortScanFailed = false;
    int numOfRunningActivities = 0;
    boolean isResellerValidatedOnLaunch = false;
    boolean isWGDisconnectedManually = false;
    private boolean isPausingVPN = false;
    private boolean isResumingVPN = false;
    private PauseVPNTimer pauseTimer = PauseVPNTimer.MANUAL;

    private ArrayList<String> customDomains = new ArrayList<>();

    private PolicyJsonResponse policyJson;

    private UtbListener mUtbListener;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the raw binder in the AIDL interface used for OpenVPN service calls.
            mOVpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mOVpnService = null;
        }
    };

    private final ServiceConnection mIkevServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Common.printTestLog("mIkevServiceConnection onServiceDisconnected");
            mIkevStateService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder that is not a VpnStateService.LocalBinder throws here. The exception is
            // printed and mIkevStateService stays unchanged.
            try {
                onIkevServiceCreated(((VpnStateService.LocalBinder) service).getService());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * While the VPN is paused, any reported state is replaced with "Paused", so listeners never
     * see the underlying tunnel state.
     */
    private final StatusListenerRegistry statusListenerRegistry = state -> {
        if (state instanceof StatusListenerState.OnStateChange) {
            String lastState = ((StatusListenerState.OnStateChange) state).getState();
            if (isVPNPaused()) {
                lastState = "Paused";
            }
            onStateChange(lastState);

        } else if (state instanceof StatusListenerState.OnDisconnected) {
            onDisconnected((((StatusListenerState.OnDisconnected) state).isCancelled()));
        } else if (state instanceof StatusListenerState.OnPausingFromNotification) {
            handlePauseFromNotification();
        } else if (state instanceof StatusListenerState.OnConnected) {
            // The pause service state is reset on every connect. Dedicated-DNS manual connections
            // also clear the server queue through the static instance.
            resetPauseVPNServiceWhenConnected();
            if (ConnectionDetails.getConnectionDetails().getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS){
                AtomManager.sInstance.resetServerQueue();
            }
        }
    };

    /**
     * A disconnect from the pause service clears the pausing flag first. It then emits
     * "Disconnecting", the disconnecting callback, "Disconnected" and a non-cancelled disconnect,
     * in that order.
     */
    private final AtomCallback<PauseVPNServiceState> mPauseVPNServiceCallback = state -> {
        if (state instanceof PauseVPNServiceState.Paused) {
                UtilsKt.logD("VPN paused from service", "_Pause");
        }
        else if (state instanceof PauseVPNServiceState.Disconnect) {
                isPausingVPN = false;
                onStateChange("Disconnecting");
                onDisconnecting();
                onStateChange("Disconnected");
                onDisconnected(false);
        }  else if (state instanceof PauseVPNServiceState.Resumed) {
                // The flag tells resume logic whether the pause timer ended it or the user did.
                resumeVPNAfterPause(((PauseVPNServiceState.Resumed) state).isAutoResume());
        }
    };

    private final BroadcastReceiver mCancelPermissionDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDisconnected(true);
        }
    };

    private final UtbListener utbListener = new UtbListener() {
        @Override
        public void onPingStats(@NonNull PingsStats packetLossDetails,
                                @NonNull ConnectionDetails connectionDetails) {
            // The app's own UTB listener is notified first, whether or not telemetry is enabled.
            if (mUtbListener != null) {
                mUtbListener.onPingStats(packetLossDetails, connectionDetails);
            }
            final AtomManager atomManager = AtomManager.getInstance();
            // Ping stats are sent to analytics only when the VPN properties enable UTB telemetry
            // and the configuration enables analytics. A JSON failure is printed and the event is
            // dropped.
            if (atomManager != null && atomManager.getVPNProperties() != null
                    && atomManager.getVPNProperties().isUTBTelemetryEnabled()) {
                try {
                    if (mAtomConfiguration.isAnalyticsEnabled()) {
                        UtilsKt.logD("posting mixpanel......" + packetLossDetails, AtomManager.sInstance.getClass().getName() + "");
                        MPAnalyticsManager.trackPingStatsEvent(packetLossDetails, connectionDetails);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUnableToAccessInternet(@NonNull AtomException atomException,
                                             @NonNull PingsStats packetLossDetails,
                                             @NonNull ConnectionDetails connectionDetails) {
            if (mUtbListener != null) {
                mUtbListener.onUnableToAccessInternet(atomException, packetLossDetails,
                        connectionDetails);
            }
            // This uses the same gating as ping stats. The unable-to-browse event also carries
            // timeTaken and the current VPN properties.
            final AtomManager atomManager = AtomManager.getInstance();
            if (atomManager != null && atomManager.getVPNProperties() != null
                    && atomManager.getVPNProperties().isUTBTelemetryEnabled()) {
                try {
                    if (mAtomConfiguration.isAnalyticsEnabled()) {
                        UtilsKt.logD("onUnableToAccessInternet, packetLossDetails: " +
                                packetLossDetails, AtomManager.sInstance.getClass().getName()
                                + "");

                        MPAnalyticsManager.trackVpnUnableToBrowseEvent(atomException,
                                connectionDetails, timeTaken,
                                getVPNProperties(), packetLossDetails);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Both checks run, even when the first one is already true, so each logs its own result.
     */
    private boolean isAtomShieldFeatureRequested() {
        boolean trackerBlockerRequestedByUser = isTrackerBlockerRequestedByUser();
        boolean adBlockerRequestedByUser = isAdBlockerRequestedByUser();
        return trackerBlockerRequestedByUser || adBlockerRequestedByUser;
    }

    /**
     * Returns false when the properties or the feature list are missing, or when reading them
     * throws.
     */
    private boolean isTrackerBlockerRequestedByUser() {
        boolean isRequested = false;
        try {
            VPNProperties properties = getVPNProperties();
            isRequested = properties != null && properties.getAtomShieldFeatures() != null
                    && properties.getAtomShieldFeatures().contains(AtomShieldFeature.TRACKER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsKt.logD("isRequested Tracker = " + isRequested, "TBlocker");
        return isRequested;
    }

    private boolean isAdBlockerRequestedByUser() {
        boolean isRequested = false;
        try {
            VPNProperties properties = getVPNProperties();
            isRequested = properties != null && properties.getAtomShieldFeatures() != null
                    && properties.getAtomShieldFeatures().contains(AtomShieldFeature.AD_BLOCKER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsKt.logD("isRequested Ad = " + isRequested, "TBlocker");
        return isRequested;
    }

    // AtomShield works with Params and Manual connections, and with dedicated VPS connections
    private boolean isAtomShieldSupported() {
        boolean isSupported = false;
        try {
            String connectionMethod = ConnectionDetails.getConnectionDetails().getConnectionMethod();
            ConnectionType connectionType = ConnectionDetails.getConnectionDetails().getConnectionType();
            isSupported = "Params".equalsIgnoreCase(connectionMethod)
                    || "Manual".equalsIgnoreCase(connectionMethod)
                    || connectionType == ConnectionType.MANUAL_WITH_DEDICATED_VPS;
            // A null connection type throws on name() here. It is caught, and the method reports
            // the connection as not supported.
            UtilsKt.logD("AtomShield supported in " + connectionMethod + "/" + connectionType.name() + ": " + isSupported, "TBlocker");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSupported;
    }

    /**
     * A null configuration or notification leaves the saved notification unchanged.
     */
    private void persistAtomNotificationConfig(AtomConfiguration atomConfiguration) {
        if (atomConfiguration != null && atomConfiguration.getAtomNotification() != null) {
            AtomPreferences.INSTANCE.saveAtomNotification(atomConfiguration.getAtomNotification());
        }
    }

}
