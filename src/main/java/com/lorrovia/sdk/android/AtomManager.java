package com.lorrovia.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.SQLException;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;
import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.PreferenceDataStoreFile;
import androidx.datastore.preferences.core.PreferenceDataStoreFactory;
import androidx.datastore.preferences.core.Preferences;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.zbra.androidlinq.Linq;
import br.com.zbra.androidlinq.delegate.Predicate;
import com.google.gson.internal.LinkedTreeMap;
import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.DedicatedDNS;
import com.lorrovia.core.models.DedicatedVPS;
import com.lorrovia.core.models.Feature;
import com.lorrovia.core.models.FilterLocation;
import com.lorrovia.core.models.Location;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.SmartConnectTag;
import com.lorrovia.core.models.UserType;
import com.lorrovia.netguard.IKSManager;
import com.lorrovia.sdk.android.common.AndroidUtils;
import com.lorrovia.sdk.android.common.AndroidUtilsKt;
import com.lorrovia.sdk.android.common.AtomPreferences;
import com.lorrovia.sdk.android.common.AtomValidations;
import com.lorrovia.sdk.android.common.AutomationLogs;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.NotificationHelper;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.common.TrafficUpdate;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.common.UtilsKt;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestStrategy;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.mixpanel.MPBody;
import com.lorrovia.sdk.android.data.model.multiplededicateddns.MultipleDedicatedDNS;
import com.lorrovia.sdk.android.data.model.ping.DedicatedIPServerPing;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.data.remote.AtomVPNRepository;
import com.lorrovia.sdk.android.delegete.AtomCallback;
import com.lorrovia.sdk.android.delegete.StatusListenerRegistry;
import com.lorrovia.sdk.android.di.AtomController;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetAvailabilityChecker;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.multiport.portmanager.PortManager;
import com.lorrovia.sdk.android.multiport.portmanager.PortSearchInterface;
import com.lorrovia.sdk.android.shield.AtomShieldManager;
import com.lorrovia.sdk.android.shield.delegate.AtomShieldListener;
import com.lorrovia.sdk.android.shield.model.AtomShieldConfigs;
import com.lorrovia.sdk.android.shield.model.AtomShieldData;
import com.lorrovia.sdk.android.shield.model.AtomShieldMPStats;
import com.lorrovia.sdk.android.shield.states.AtomShieldFeature;
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus;
import com.lorrovia.sdk.android.state.PauseVPNServiceState;
import com.lorrovia.sdk.android.state.StatusListenerState;
import com.lorrovia.sdk.android.utb.PingsStats;
import com.lorrovia.sdk.android.utb.UtbListener;
import com.lorrovia.sdk.android.utb.UtbManager;
import com.lorrovia.sdk.android.wireguard.WireGuardVPNConfiguration;
import com.lorrovia.sdk.android.wireguard.WireguardGlobalController;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.KeyPair;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.LaunchVPNService;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnPermission;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.StatusListener;
import de.blinkt.openvpn.core.VpnStatus;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.ConnectException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.core.Koin;
import org.koin.core.context.GlobalContext;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;

/**
 * Central manager for the SDK. It listens for IKEv2 state, network connectivity and WireGuard
 * state changes, and keeps process-wide state in static fields shared with the singleton in
 * sInstance.
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection", "unused"})
public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {
    private static final String TAG = "AtomManager";
    private static final String SECRET_KEY = "secretKey";
    public static boolean isSDKPermissionGranted = false;
    static String atomState;
    /**
     * Static listener lists outlive any one manager instance. Listeners added here stay registered
     * until they are removed explicitly.
     */
    private final static List<String> mVpnStateListenerObjectNames = new ArrayList<>();
    private final static List<ConnectedLocationListener> mConnectedLocationListener = new ArrayList<>();
    private final static List<String> mConnectedLocationListenerObjectNames = new ArrayList<>();
    public static String PROFILE_NAME = "Atom";
    private static AtomManager sInstance;
    private static AtomConfiguration mAtomConfiguration;
    private static boolean isConnectEventSent = false;
    public static boolean isConnectedEventSent = false;
    private static Application appInstance;
    private static EventListener eventListener;
    /**
     * The state and shield listener lists are synchronized because callbacks can add or remove
     * listeners from other threads. Iterating over them still needs the list's own lock.
     */
    private static final List<VPNStateListener> mVpnStateListeners = Collections.synchronizedList(new ArrayList<VPNStateListener>());
    private static final List<AtomShieldListener> mAtomShieldListeners = Collections.synchronizedList(new ArrayList<AtomShieldListener>());
    /**
     * Request and result codes for the VPN permission flow. They must not clash with codes the
     * host app uses in its own activity results.
     */
    public final static int REQUEST_VPN_PERMISSION = 1001;
    public final static int RESULT_VPN_PERMISSION_APPROVED = 1002;
    public final static int RESULT_VPN_PERMISSION_CANCELED = 1003;
    /**
     * The factory lambda runs only when the store is first read or written, so appInstance must be
     * set by then; reading preferences before the application is stored passes null as the
     * context.
     */
    public static DataStore<Preferences> preferencesDataStore = PreferenceDataStoreFactory.INSTANCE.create(
            () -> PreferenceDataStoreFile.preferencesDataStoreFile(appInstance, "settings")
    );
    final String LOCAL_DATA_FILENAME = "localdata.json";
    final String REMOTE_CONFIG_FILENAME = "remoteconfig.json";
    public String vpnState;
    private String lastSessionId = "";
    private long lastTimeInMs = 0;
    private String initiatingCOCTime = "";
    private final VpnType mVpnType = VpnType.IKEV2_EAP;
    private String connectedTime = "";
    /**
     * The default UDP port is 53 until a port scan chooses another one.
     */
    private int updScannedPort = 53;
    private String isMultiPortEnabledFromProtocol = "0";
    /**
     * VPN credentials are cached per key. A HashMap keeps one entry per key, so a second put for
     * the same key replaces the first.
     */
    private final HashMap<String, VPNCredentials> credentialsHashMap = new HashMap<>();
    /**
     * The Handler takes the looper of the thread that creates it, so this manager must be
     * constructed on a thread that has a looper.
     */
    private final Handler mHandler = new Handler();
    private boolean isUserGenerationNeeded = false;
    boolean isWGDisconnectedManually = false;
    private boolean isPausingVPN, isResumingVPN;
    /**
     * Pausing defaults to manual resume until a timed pause is chosen.
     */
    private PauseVPNTimer pauseTimer = PauseVPNTimer.MANUAL;
    private ArrayList<String> customDomains = new ArrayList<>();

    private UtbListener mUtbListener;

    @Inject
    public WireGuardVPNConfiguration wireGuardVPNConfiguration;

    @Inject
    AtomRepository atomRepository;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> mServerQueue;

    OfflineInventoryProvider offlineInventoryProvider;
    MultipleDedicatedDNSRequest multipleDedicatedDNSBody;
    /**
     * Binding to the IKEv2 state service. The service reference is cleared on disconnect, so code
     * that uses mIkevStateService must handle null.
     */
    private final ServiceConnection mIkevServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            Common.printTestLog("mIkevServiceConnection onServiceDisconnected");
            mIkevStateService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // A binder of another type fails the cast, and the exception is only printed,
                // which leaves the service unset.
                VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder) service;
                onIkevServiceCreated(binder.getService());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Routes service status events to this manager. A paused VPN reports every state change as
     * "Paused" so listeners do not see the underlying service state while paused.
     */
    private final StatusListenerRegistry statusListenerRegistry = state -> {
        if (state instanceof StatusListenerState.OnStateChange) {
            String vpnState = ((StatusListenerState.OnStateChange) state).getState();
            if (isVPNPaused()) {
                vpnState = "Paused";
            }
            onStateChange(vpnState);
        } else if (state instanceof StatusListenerState.OnDisconnected) {
            onDisconnected(((StatusListenerState.OnDisconnected) state).isCancelled());
        } else if (state instanceof StatusListenerState.OnPausingFromNotification) {
            handlePauseFromNotification();
        } else if (state instanceof StatusListenerState.OnConnected) {
            resetPauseVPNServiceWhenConnected();
            // A manual connection with dedicated DNS resets the server queue once connected,
            // through the singleton rather than this instance, so sInstance must be set before
            // such a connection completes.
            if (ConnectionDetails.getConnectionDetails().getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                sInstance.resetServerQueue();
            }
            // As on the IKEv2 and WireGuard connected path: the last dialed protocol is kept for
            // always-on, and the traffic session feeds the listeners and the status notification.
            if (ConnectionDetails.getConnectionDetails().getProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setLastDialedProtocolSlug(ConnectionDetails.getConnectionDetails().getProtocol().getProtocol());
            }
            this.trafficMonitor.startSession();
            this.trafficMonitor.getTrafficStatus().observeForever(trafficUpdate -> onTrafficUpdate((TrafficUpdate) trafficUpdate));
        }
    };
    /**
     * A Disconnect result from the pause service clears the pausing flag first, then reports
     * "Disconnecting" and "Disconnected" in that order, so listeners see the usual disconnect
     * sequence even though no tunnel teardown runs here.
     */
    private final AtomCallback<PauseVPNServiceState> mPauseVPNServiceCallback = result -> {
        if (result instanceof PauseVPNServiceState.Paused) {
            UtilsKt.logD("VPN paused from service", "_Pause");
        } else if (result instanceof PauseVPNServiceState.Disconnect) {
            isPausingVPN = false;
            onStateChange("Disconnecting");
            onDisconnecting();

            // onDisconnected(false) marks this as not a user cancel, unlike the permission dialog
            // receiver, which passes true.
            onStateChange("Disconnected");
            onDisconnected(false);
        } else if (result instanceof PauseVPNServiceState.Resumed) {
            resumeVPNAfterPause(((PauseVPNServiceState.Resumed) result).isAutoResume());
        }
    };
    /**
     * Dismissing the VPN permission dialog is treated as a cancelled connection attempt.
     */
    private final BroadcastReceiver mCancelPermissionDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDisconnected(true);
        }
    };
    /**
     * Wraps the client's UtbListener. The client always gets the callback first, and telemetry is
     * sent only when both the VPN properties and the analytics configuration allow it.
     */
    private final UtbListener utbListener = new UtbListener() {
        @Override
        public void onPingStats(@NonNull PingsStats pingStats, @NonNull ConnectionDetails connectionDetails) {

            if (mUtbListener != null) {
                mUtbListener.onPingStats(pingStats, connectionDetails);
            }

            final AtomManager atomManager = AtomManager.getInstance();
            // getVPNProperties() is null-checked before use because ping stats can arrive when no
            // connection properties are set.
            if (atomManager != null && atomManager.getVPNProperties() != null) {
                if (atomManager.getVPNProperties().isUTBTelemetryEnabled()) {

                    try {
                        // mAtomConfiguration is static and is not null-checked here, so it must be
                        // set before UTB telemetry is enabled.
                        if (mAtomConfiguration.isAnalyticsEnabled()) {
                            UtilsKt.logD("posting mixpanel......" + pingStats, sInstance.getClass().getName() + "");
                            MPAnalyticsManager.trackPingStatsEvent(pingStats, connectionDetails);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onUnableToAccessInternet(@NonNull AtomException atomException, @NonNull PingsStats pingStats,
                                             @NonNull ConnectionDetails connectionDetails) {
            if (mUtbListener != null) {
                mUtbListener.onUnableToAccessInternet(atomException, pingStats, connectionDetails);
            }

            final AtomManager atomManager = AtomManager.getInstance();
            if (atomManager != null && atomManager.getVPNProperties() != null) {
                if (atomManager.getVPNProperties().isUTBTelemetryEnabled()) {

                    try {
                        if (mAtomConfiguration.isAnalyticsEnabled()) {
                            UtilsKt.logD("onUnableToAccessInternet, packetLossDetails: " + pingStats, sInstance.getClass().getName() + "");
                            // Passes the current timeTaken field, so the event carries whatever
                            // timings were recorded for the active connection attempt.
                            MPAnalyticsManager.trackVpnUnableToBrowseEvent(atomException, connectionDetails,
                                    timeTaken, getVPNProperties(), pingStats);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
            }
        }
    };

    @Inject
    AtomShieldManager atomShieldManager;
    private AtomController atomController;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Protocol> mProtocolList;
    List<InventoryProtocol> mProtocolInventoryList;
    List<com.lorrovia.core.models.Country> mCountryList;
    List<InventoryCountry> mCountryInventoryList;
    List<com.lorrovia.core.models.City> mCityList;
    List<InventoryCity> mCityInventoryList;
    List<Channel> mChannelList;
    List<InventoryChannel> mChannelInventoryList;
    List<InventorySmartConnect> mSmartConnectInventoryList;
    List<InventoryAcknowledgementServer> mAcknowledgementServerInventoryList;
    List<DataCenter> mDataCenterList;
    List<InventoryDataCenter> mInventoryDataCenterList;
    List<InventoryOvpnConfiguration> mOvpnConfigurationList;
    List<String> mpEventsList;
    InternetAvailabilityChecker mInternetAvailabilityChecker;
    public Context mContext;
    @Inject
    TrafficMonitor trafficMonitor;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;
    private boolean isLastConnectionWasUTB;
    private List<com.lorrovia.core.models.Country> mCountriesForSmartDialingList;

    @VisibleForTesting
    private Protocol secondaryProtocol;
    private Protocol tertiaryProtocol;
    private String mSecretKey;
    private VpnProfileDataSource mDataSource;
    private VpnProfile mIkev2Profile;
    private de.blinkt.openvpn.VpnProfile ovpnProfile;
    private VPNCredentials vpnCredentials;
    public VPNProperties vpnProperties;
    @Inject
    AtomVPNRepository atomVPNRepository;
    private String uUID;
    private PingManager mPingManager;
    private boolean mIsCancel;
    private String mLastDialedHost;
    private String mLastDialedHostServerType;
    private String mLastDialedHostMethod;
    private String vpnType;
    private Protocol mLastDialedProtocol;
    private String mLastConnectedTime;
    private String getServerRequestTime;
    private VpnStateService mIkevStateService;
    private boolean isConnectingCalled;
    private boolean isIKEVDisconnectAndStopRetryCalled;
    private String internetCheckTime;
    protected TimeTaken timeTaken;
    private boolean isPingOptimizationSuccessful;
    private String lastSuccessfulPingTime;
    private String lastMPKey;
    private int resellerId;
    public WireguardGlobalController wireguardGlobalController = null;
    private IOpenVPNServiceInternal mOVpnService;
    /**
     * -1 means no network watch state has been seen yet.
     */
    private int lastNetWatchState = -1;
    private VPNProperties cocVpnProperties;
    boolean isPortScanFailed = false;
    private long mConnectedNotificationTime;
    private PolicyJsonResponse policyJson;
    private IP2LocationResponse sourceCountry;
    int numOfRunningActivities = 0;
    KeyPair wireGuardKeyPair;
    KeyPair wireGuardKeyPairForDedicatedVPS;
    boolean isResellerValidatedOnLaunch = false;
    private Server mConnectedServer;
    private CountDownTimer iKEVConnectionTimer;
    private Intent vpnStateServiceIntent;

    /**
     * Binding to the OpenVPN service. mOVpnService is null whenever the service is not bound.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            mOVpnService = IOpenVPNServiceInternal.Stub.asInterface(service);

        }


        public void onServiceDisconnected(ComponentName componentName) {
            mOVpnService = null;

        }

    };

    /**
     * No-argument constructor. Injected fields stay null until the dependency graph fills them in.
     */
    @VisibleForTesting
    AtomManager() {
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
        UtbManager.initialize();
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
            UtbManager.initialize();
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
            // UtbManager.getInstance().setUtbListener.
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

    private void attachAtomShieldListener() {
        atomShieldManager.setAtomShieldListener(new AtomShieldListener() {
            @Override
            public void onAtomShieldStatusChange(@NonNull AtomShieldStatus status) {
                // Holding the listener list's lock for the whole dispatch keeps registration from
                // changing the list mid-iteration; listener callbacks run under this lock.
                synchronized (mAtomShieldListeners) {
                    if (status instanceof AtomShieldStatus.Establishing) {
                        for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                            // Listeners receive a fresh status carrying a fixed message, not the
                            // incoming status object; only the Error branch forwards the original.
                            atomShieldListener.onAtomShieldStatusChange(new AtomShieldStatus.Establishing("AtomShield connection establishing"));
                        }
                    } else if (status instanceof AtomShieldStatus.Established) {
                        // Analytics failures are caught and printed so that listeners below are
                        // still notified.
                        try {
                            AtomShieldConfigs atomShieldConfigs = atomShieldManager.getAtomShieldConfigs();
                            // Success is tracked only when the shield configs are available; a
                            // null config skips analytics but not notification.
                            if (mAtomConfiguration.isAnalyticsEnabled()) {
                                if (atomShieldConfigs != null) {
                                    AtomShieldMPStats atomShieldMpStats = new AtomShieldMPStats(atomShieldConfigs.getSocketIP(),
                                            atomShieldConfigs.getSocketPort(), ((AtomShieldStatus.Established) status).getMessage(),
                                            0, "", "", atomShieldConfigs.getAtomShieldFeatures());
                                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                    MPAnalyticsManager.trackAtomShieldSuccess(connectionDetails, timeTaken,
                                            vpnProperties, atomShieldMpStats);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                            atomShieldListener.onAtomShieldStatusChange(new AtomShieldStatus.Established("AtomShield connection established!"));
                        }
                    } else if (status instanceof AtomShieldStatus.Error) {
                        try {
                            AtomShieldConfigs atomShieldConfigs = atomShieldManager.getAtomShieldConfigs();
                            // Defaults used when the shield configs are null, so a failure can
                            // still be reported with an empty IP and port "0".
                            String SocketIP = "";
                            String Port = "0";
                            List atomShieldFeatures = null;
                            if (atomShieldConfigs != null) {
                                SocketIP = atomShieldConfigs.getSocketIP();
                                Port = atomShieldConfigs.getSocketPort();
                                atomShieldFeatures = atomShieldConfigs.getAtomShieldFeatures();
                            }
                            // Feature list falls back to the VPN properties when the shield
                            // configs do not provide one.
                            if (atomShieldFeatures == null && getVPNProperties() != null)
                                atomShieldFeatures = getVPNProperties().getAtomShieldFeatures();
                            AtomException atomException = ((AtomShieldStatus.Error) status).getException();
                            String ErrorJSON = atomException.getErrorMessage();
                            int CurlErrorCode = atomException.getCode();
                            String ErrorMessage = "";
                            if (atomException.getException() != null)
                                ErrorMessage = atomException.getException().getMessage();
                            // Failures with codes 5177 and 5179 are never sent to analytics, but
                            // listeners are still notified of them below.
                            if (mAtomConfiguration.isAnalyticsEnabled() && CurlErrorCode != 5177 && CurlErrorCode != 5179) {
                                AtomShieldMPStats atomShieldMpStats = new AtomShieldMPStats(SocketIP, Port, "",
                                        CurlErrorCode, ErrorJSON, ErrorMessage, atomShieldFeatures);
                                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                MPAnalyticsManager.trackAtomShieldFailed(connectionDetails, timeTaken,
                                        vpnProperties, atomShieldMpStats);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                            atomShieldListener.onAtomShieldStatusChange(status);
                        }
                    } else if (status instanceof AtomShieldStatus.Disconnected) {
                        for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                            atomShieldListener.onAtomShieldStatusChange(new AtomShieldStatus.Disconnected("AtomShield disconnected!"));
                        }
                    }
                }
            }

            @Override
            public void onAtomShieldDataReceived(@NonNull AtomShieldData data) {
                // Unlike status changes, data is dispatched without locking the listener list.
                for (AtomShieldListener atomShieldListener : mAtomShieldListeners) {
                    atomShieldListener.onAtomShieldDataReceived(data);
                }
            }

        });
    }

    @Deprecated
    public static void registerConnectionListener(Context context, @NonNull VPNStateListener vpnStateListener) {
        synchronized (mVpnStateListeners) {
            // This deprecated path deduplicates by instance equality and does not record the class
            // name, so a listener added here can later be added again through addVPNStateListener.
            if (!mVpnStateListeners.contains(vpnStateListener)) {
                mVpnStateListeners.add(vpnStateListener);
            }
        }
    }


    public static void addVPNStateListener(@NonNull VPNStateListener vpnStateListener) {
        synchronized (mVpnStateListeners) {
            String objectName = vpnStateListener.getClass().getName();
            // Deduplication is by class name, not identity, so a second instance of the same
            // listener class is silently ignored, even if the first was removed by a different
            // instance.
            if (!mVpnStateListenerObjectNames.contains(objectName)) {
                mVpnStateListenerObjectNames.add(objectName);
                mVpnStateListeners.add(vpnStateListener);
            }
        }
        // A listener added while a VPN is already connected gets onConnected replayed immediately;
        // this fires for every registered listener, not only the new one.
        if (sInstance != null && sInstance.isVPNAlreadyConnected(sInstance.mContext)) {
            onConnected();
        }

    }

    /**
     * Same class-name deduplication as the VPN state listeners; this list is not synchronized.
     */
    public static void addConnectedLocationListener(@NonNull ConnectedLocationListener connectedLocationListener) {
        String objectName = connectedLocationListener.getClass().getName();
        if (!mConnectedLocationListenerObjectNames.contains(objectName)) {
            mConnectedLocationListenerObjectNames.add(objectName);
            mConnectedLocationListener.add(connectedLocationListener);
        }
    }

    /**
     * Any null or unrecognised slug maps to "OPEN_VPN".
     */
    private static String getVPNType(String protocolSlug) {

        if (protocolSlug!=null) {
            switch (protocolSlug) {
                case "OVPN":
                    return "OPEN_VPN";
                case "WireGuard":
                    return "WIRE_GUARD";
                case "IKEV":
                    return "STRONG_SWAN";
               default:
                   return "OPEN_VPN";

            }
        }
        return "OPEN_VPN";
    }

    public static void removeConnectedLocationListener(@NonNull ConnectedLocationListener connectedLocationListener) {
        String objectName = connectedLocationListener.getClass().getName();
        if (mConnectedLocationListenerObjectNames.contains(objectName)) {
            mConnectedLocationListenerObjectNames.remove(objectName);
            mConnectedLocationListener.remove(connectedLocationListener);
        }
    }

    public static void removeVPNStateListener(@NonNull VPNStateListener vpnStateListener) {
        synchronized (mVpnStateListeners) {
            String objectName = vpnStateListener.getClass().getName();
            if (mVpnStateListenerObjectNames.contains(objectName)) {
                mVpnStateListenerObjectNames.remove(objectName);
                // The name is dropped even if this exact instance was never registered, so
                // removing any instance of a class unblocks re-registration for that class while
                // the original instance stays subscribed.
                mVpnStateListeners.remove(vpnStateListener);
            }
        }
    }

    /**
     * Each clear is attempted independently so a failure in one does not prevent the other. Only
     * the listener list is cleared; the recorded class names remain, so later addVPNStateListener
     * calls for those classes are ignored.
     */
    public static synchronized void removeAllVPNStateListener() {
        try {
            VpnStatus.removeStateListeners();
        } catch (Exception ignored) {

        }
        try {
            mVpnStateListeners.clear();
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs the per-listener work inside the listener lock; the iperf test, shield start and server
     * queue reset run once after all listeners, and only when an instance exists.
     */
    private static void onConnected() {
        if (sInstance != null) {
            sInstance.resetPauseVPNServiceWhenConnected();
        }
        AutomationLogs.INSTANCE.printConnectedLogs();
        synchronized (mVpnStateListeners) {
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                try {
                    // The state is set to "Connected" only when a state string already exists. The
                    // kill-switch disable and redial counter reset happen once per listener.
                    if (sInstance != null && sInstance.vpnState != null) {
                        sInstance.vpnState = "Connected";
                        if (getInstance() != null) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                    getInstance().disableIks();
                                getInstance().getVPNProperties().autoRedialCount = 0;
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // The connected analytics event is sent once per registered listener, and only
                    // after a connect was requested.
                    if (sInstance != null && sInstance.isConnectingCalled) {
                        eventListener.onAnalyticsEvent("AnalyticsConnectedEvent", null,
                                ConnectionDetails.getConnectionDetails());
                    }
                } catch (Exception ignored) {

                }
                // Notified through both overloads, the details version first.
                ConnectionDetails.getConnectionDetails().setLastStateConnected(true);
                vpnStateListener.onConnected(ConnectionDetails.getConnectionDetails());
                vpnStateListener.onConnected();
                if (ConnectionDetails.getConnectionDetails().getProtocol() != null) {
                    ConnectionDetails.getConnectionDetails().setLastDialedProtocolSlug(ConnectionDetails.getConnectionDetails().getProtocol().getProtocol());
                }
                // Reachability checks and location lookups are scheduled per listener, so with two
                // listeners each check runs twice.
                if (getInstance() != null) {
                    // Internet reachability is re-checked 5 and 15 seconds after connecting
                    final int[] internetCheckingTime = new int[]{5 * 1000, 15 * 1000};
                    // With the delays of 5000 and 15000 ms, attempt numbers recorded on failure
                    // are 1 and 2.
                    for (int k = 0; k < internetCheckingTime.length; k++) {
                        final int count = k;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> Common.internetConnectivityAvailable(getAppInstance().getApplicationContext(),
                                4000, getInstance().mApiUrls,getInstance().getVPNProperties(), isInternetAvailable -> {
                                    if (!isInternetAvailable) {
                                        ConnectionDetails.getConnectionDetails().setLastConnectionWasUTB(true);
                                        ConnectionDetails.getConnectionDetails().setInternetCheckingAttempt(count + 1);
                                        AtomException atomException = new AtomException(5097, Errors.getErrorMessage(5097));
                                        // Unable-to-browse is reported only if the VPN is still
                                        // connected when the check completes, so a check finishing
                                        // after disconnect only updates the details.
                                        if (sInstance != null && sInstance.getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                            eventListener.onAnalyticsEvent("AnalyticsUnableToBrowseEvent",
                                                    atomException,
                                                    ConnectionDetails.getConnectionDetails());
                                            vpnStateListener.onUnableToAccessInternet(atomException, ConnectionDetails.getConnectionDetails());
                                        }
                                    } else {
                                        ConnectionDetails.getConnectionDetails().setLastConnectionWasUTB(false);
                                    }
                                }), internetCheckingTime[k]);
                    }

                    // Location listeners are iterated inside the VPN listener loop, so each one is
                    // called once per VPN state listener.
                    for (ConnectedLocationListener connectedLocationListener : mConnectedLocationListener) {
                        try {
                            AtomManager amIinstance = getInstance();
                            if (amIinstance != null && "CONNECTED".equalsIgnoreCase(amIinstance.getCurrentVpnStatus(amIinstance.mContext))) {
                                amIinstance.getConnectedLocation(new Callback<Location>() {
                                    @Override
                                    public void onSuccess(Location response) {
                                        // The status is re-checked on arrival, since the lookup is
                                        // asynchronous and the VPN may have disconnected
                                        // meanwhile.
                                        if (amIinstance != null && amIinstance.getCurrentVpnStatus(AtomManager.sInstance.getContext()).equalsIgnoreCase("CONNECTED")) {
                                            if (response != null) {
                                                IP2LocationResponse ip2LocationResponse = new IP2LocationResponse();
                                                ip2LocationResponse.setIp(response.getIp());
                                                if (response.getCity() != null)
                                                    ip2LocationResponse.setCity(response.getCity().getName());
                                                if (response.getCountry() != null) {
                                                    ip2LocationResponse.setCountry(response.getCountry().getName());
                                                    ip2LocationResponse.setIso2(response.getCountry().getIsoCode());
                                                    // Latitude and longitude come from the country, not
                                                    // the city, and are stored as strings.
                                                    ip2LocationResponse.setLatitude(response.getCountry().getLatitude() + "");
                                                    ip2LocationResponse.setLongitude(response.getCountry().getLongitude() + "");
                                                }
                                                ConnectionDetails.getConnectionDetails().setLocationAPISuccess(true);
                                                ConnectionDetails.getConnectionDetails().setIp2LocationResponse(ip2LocationResponse);
                                                // Success is signalled with code 0 and an empty
                                                // message rather than a null exception.
                                                connectedLocationListener.onConnectedLocation(response, new AtomException(0, ""));
                                            } else {
                                                // A null response is treated like an error and
                                                // reported as 5110.
                                                connectedLocationListener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                                            }
                                        }

                                    }

                                    @Override
                                    public void onError(AtomException atomException) {
                                        if (getInstance() != null && getInstance().getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                            connectedLocationListener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                                        }
                                    }

                                    @Override
                                    public void onNetworkError(AtomException atomException) {
                                        if (getInstance() != null && getInstance().getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                            connectedLocationListener.onConnectedLocation(null, new AtomException(5110, Errors.getErrorMessage(5110)));
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

        if (sInstance != null) {
            new IperfTest(sInstance).performIperfTest();
            sInstance.initializeAtomShield();
            // The server queue is reset only for the manual connection with dedicated DNS.
            if (ConnectionDetails.getConnectionDetails().getConnectionType() == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                sInstance.resetServerQueue();
            }
        }
    }


    private void trackVpnConnectEvent() {
        eventListener.onAnalyticsEvent("AnalyticsConnectEvent", null,
                ConnectionDetails.getConnectionDetails());
    }

    private void trackVpnResumeEvent(boolean isAutoResume) {
        if (ConnectionDetails.getConnectionDetails() != null) {
            // The pause timer and auto-resume flag are stored on the details before the event so
            // the resume event carries them.
            ConnectionDetails.getConnectionDetails().setPauseVPNTimer(pauseTimer);
            ConnectionDetails.getConnectionDetails().setIsVPNAutoResume(isAutoResume);
            eventListener.onAnalyticsEvent("AnalyticsResumeEvent", null,
                    ConnectionDetails.getConnectionDetails());
        }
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

    public static Application getAppInstance() {
        return appInstance;
    }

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

    /**
     * Reports a failed dial under the listener lock. The analytics events fire once per registered
     * listener, so with no listeners nothing is sent to eventListener at all. Validation errors
     * raise only the API-error event.
     */
    private void onDialError(AtomException exception, ConnectionDetails connectionDetails, String vpnState) {
        synchronized (mVpnStateListeners) {
            this.vpnState = vpnState;
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                if (exception.getApiError()) {
                    eventListener.onAnalyticsEvent("AnalyticsApiErrorEvent", exception, ConnectionDetails.getConnectionDetails());
                }
                if (!(exception instanceof AtomValidationException)) {
                    eventListener.onAnalyticsEvent("AnalyticsUnableToConnectEvent", exception, ConnectionDetails.getConnectionDetails());
                }
                vpnStateListener.onDialError(exception, connectionDetails);
            }
        }
        AutomationLogs.INSTANCE.printDialError(exception.getErrorMessage(), exception.getCode());
    }

    /**
     * Unlike the overload above, this one leaves vpnState unchanged and can suppress the listener
     * callback. An exception counts either as an API error or as unable-to-connect, never both.
     */
    private void onDialError(AtomException exception, ConnectionDetails connectionDetails, boolean shouldTriggerDialError) {
        synchronized (mVpnStateListeners) {
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                if (exception.getApiError()) {
                    eventListener.onAnalyticsEvent("AnalyticsApiErrorEvent", exception, ConnectionDetails.getConnectionDetails());
                } else {
                    eventListener.onAnalyticsEvent("AnalyticsUnableToConnectEvent", exception, ConnectionDetails.getConnectionDetails());
                }
                if (shouldTriggerDialError) {
                    vpnStateListener.onDialError(exception, connectionDetails);
                }
            }
        }
        AutomationLogs.INSTANCE.printDialError(exception.getErrorMessage(), exception.getCode());
    }

    private void onStateChange(String state) {
        vpnState = state;
        synchronized (mVpnStateListeners) {
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                // Records the reconnect flag only while at least one listener is registered, since
                // the check sits inside the loop.
                if (state.equalsIgnoreCase("Reconnecting")) {
                    Common.saveBoolean(mContext, "isReconnectingCalled", true);
                }
                // atomState is static, so every instance sees the last state delivered. It is only
                // updated when a listener exists.
                atomState = state;
                vpnStateListener.onStateChange(state);
            }
        }
        // Persisting and the UTB check run after the lock is released, and they run even when no
        // listener was notified.
        ConnectionDetails.saveConnectionDetails();
        checkUTBDetection(state);
    }

    private void onPaused() {
        // Clears the pause request first, so a later onDisconnected is treated as a real
        // disconnect rather than another pause.
        isPausingVPN = false;
        vpnState = "Paused";
        AutomationLogs.INSTANCE.printVPNStatus("Paused");
        synchronized (mVpnStateListeners) {
            // A pause is reported as not cancelled, whatever the previous connection details held.
            ConnectionDetails.getConnectionDetails().setCancelled(false);
            eventListener.onAnalyticsEvent("AnalyticsPausedEvent", null, ConnectionDetails.getConnectionDetails());
            for (final VPNStateListener vpnStateListener : mVpnStateListeners) {
                if (vpnStateListener != null) {
                    vpnStateListener.onPaused(null, ConnectionDetails.getConnectionDetails());
                }
            }
        }
        isConnectingCalled = false;
        checkUTBDetection("Paused");

        UtilsKt.logD("Start PauseVPNTimerService now", "_Pause");
        // The timer service starts on the main thread 300 ms after the listeners are told, so it
        // starts after the paused callbacks.
        new Handler(Looper.getMainLooper()).postDelayed(this::startPauseVPNTimerService, 300);
    }

    private void onDisconnecting() {
        vpnState = "Disconnecting";
        AutomationLogs.INSTANCE.printVPNStatus("Disconnecting");
        // This iterates the synchronized list without holding its lock, unlike the other
        // notifiers.
        for (VPNStateListener vpnStateListener : mVpnStateListeners) {
            if (vpnStateListener != null) {
                vpnStateListener.onDisconnecting(ConnectionDetails.getConnectionDetails());
            }
        }
    }

    private void onDisconnected(boolean isCancelled) {
        Common.printTestLog("AtomManager.onDisconnected isCancelled: " + isCancelled + " - vpnStateListener: " + mVpnStateListeners.size());
        // Any pending connected-location request is dropped before the pause/disconnect branch, so
        // it is dropped in both cases.
        atomVPNRepository.cancelConnectedLocationInfoApiRequest();
        // When a pause was requested, the tunnel going down is reported as Paused, and no
        // Disconnected callback or event is sent.
        if (isPausingVPN) {
            onPaused();
        } else {
            synchronized (mVpnStateListeners) {
                vpnState = "Disconnected";
                for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                    // A cancelled disconnect sends the cancelled event. Otherwise the disconnected
                    // event depends on the saved "disconnect_event_sent" flag, and it is sent once
                    // per listener.
                    if (isCancelled) {
                        eventListener.onAnalyticsEvent("AnalyticsCancelledEvent", null, ConnectionDetails.getConnectionDetails());
                    } else if (!Common.getSavedBoolean(mContext, "disconnect_event_sent")) {
                        Common.printTestLog("Sending Disconnect Event, AtomManager.onDisconnected");
                        eventListener.onAnalyticsEvent("AnalyticsDisconnectedEvent", null, ConnectionDetails.getConnectionDetails());
                        Common.saveBoolean(mContext, "disconnect_event_sent", false);
                    }
                    ConnectionDetails.getConnectionDetails().setCancelled(isCancelled);
                    // Listener callbacks are posted 200 ms later on the main thread. They read
                    // ConnectionDetails and vpnState when they run, not when they are posted.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        vpnStateListener.onDisconnected(ConnectionDetails.getConnectionDetails());
                        vpnStateListener.onDisconnected(isCancelled);
                        AutomationLogs.INSTANCE.printVPNStatus(vpnState);
                    }, 200);
                    if (sInstance != null) {
                        sInstance.isConnectingCalled = false;
                    }
                }
            }
            // Connection-over-connection: after a non-cancelled disconnect caused by COC, the
            // stored cocVpnProperties are dialled next.
            if (!isCancelled && ConnectionDetails.getConnectionDetails() != null &&
                    ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == DisconnectionMethodType.COCDisconnected) {
                enableIks();
                disconnectedOnConnectionOverConnection();
            }
        }
    }

    private void disconnectedOnConnectionOverConnection() {
        Common.printTestLog("******************************");
        Common.printTestLog("Connection Disconnected Successfully Due to COC");
        Common.printTestLog("******************************");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // cocVpnProperties is consumed once. It is cleared after startConnect, so a second
                // COC disconnect without new properties only logs.
                if (cocVpnProperties != null) {
                    ConnectionDetails.getConnectionDetails().setConnectionOverConnection(true);
                    vpnProperties = cocVpnProperties;
                    startConnect(vpnProperties, getContext());
                    cocVpnProperties = null;
                } else Common.printTestLog("VPN Properties null in COC");
            }
        }, 250);

    }


    /**
     * isConnectingCalled becomes true only if at least one listener is registered.
     */
    private void onConnecting() {
        synchronized (mVpnStateListeners) {
            for (VPNStateListener vpnStateListener : mVpnStateListeners) {
                isConnectingCalled = true;
                vpnStateListener.onConnecting();
            }
        }
    }

    /**
     * Builds the OpenVPN profile from the "profile.conf" asset and registers it under
     * PROFILE_NAME. If the asset is absent, an unparsed ConfigParser is converted. Parse or save
     * failures are printed and swallowed, and only closing the streams can throw.
     */
    private void configureProfile(Context context) throws Exception {
        InputStream profileInputStream = null;
        InputStreamReader reader = null;
        try {
            profileInputStream = Common.getStringFromAssetsFile(context, "profile.conf");
            ConfigParser configParser = new ConfigParser();
            if (profileInputStream != null) {
                reader = new InputStreamReader(profileInputStream);
                configParser.parseConfig(reader);
            }
            ovpnProfile = configParser.convertProfile();
            ovpnProfile.mName = PROFILE_NAME;

            ProfileManager mProfileManager = getVpnProfileManger(context);
            // LAN bypass is applied before the profile is added and saved, so the stored copy
            // includes it.
            applyByPassLocalLANOnOVPN();
            mProfileManager.addProfile(ovpnProfile);
            mProfileManager.saveProfile(context, ovpnProfile);
            mProfileManager.saveProfileList(context);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != profileInputStream) profileInputStream.close();
            if (reader != null) reader.close();
        }

    }

    /**
     * A profile counts as set when one with PROFILE_NAME exists, whatever its contents.
     */
    private boolean isProfileSet(Context context) {
        ProfileManager mProfileManager = getVpnProfileManger(context);
        de.blinkt.openvpn.VpnProfile profile = mProfileManager.getProfileByName(PROFILE_NAME);
        return null != profile;
    }

    private ProfileManager getVpnProfileManger(Context context) {
        return ProfileManager.getInstance(context);
    }

    /**
     * The OpenVPN launch activity is started from a possibly non-activity context, hence
     * FLAG_ACTIVITY_NEW_TASK. Any failure to start it is ignored.
     */
    private void launchVPN(de.blinkt.openvpn.VpnProfile profile, Context context) {
        try {
            Intent vpnIntent = new Intent(Intent.ACTION_MAIN);
            vpnIntent.setClass(context, LaunchVPN.class);
            vpnIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUIDString());
            vpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            vpnIntent.putExtra("de.blinkt.openvpn.showNoLogWindow", true);
            context.startActivity(vpnIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Resets the session counters and the connect start time before re-dialling. Any type other
     * than STRONG_SWAN falls back to OpenVPN. Exceptions are swallowed, so callers get no failure
     * signal.
     */
    private void reconnectVPN(Context context) {
        try {
            enableIks();
            ConnectionDetails.getConnectionDetails().setReconnecting(true);
            ConnectionDetails.getConnectionDetails().setSessionDuration(0);
            ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
            StatusListener.mConnectToServerStartTime = Common.getCurrentTime(Calendar.getInstance());
            if (getCurrentVPNType().equalsIgnoreCase("STRONG_SWAN")) {
                vpnType = "STRONG_SWAN";
                reconnectIkevVPN(context);
            } else {
                vpnType = "OPEN_VPN";
                reconnectOVPN(context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-dials the last OpenVPN profile used on the configured interface. With no such profile or
     * server name, it reports error 5062 and sets the state to Disconnected. A pending cancel
     * suppresses the launch but not the connection-details reset.
     */
    private void reconnectVPNFromLastConnectedProfile(Context context) {
        try {
            enableIks();
            de.blinkt.openvpn.VpnProfile profile = ProfileManager.getLastConnectedProfile(context, atomConfig.getVpnInterfaceName());
            if (profile != null && profile.mServerName != null) {
                ConnectionDetails.getConnectionDetails().setReconnecting(true);
                ConnectionDetails.getConnectionDetails().setSessionDuration(0);
                ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
                setConnectionDetailsFromProfile(profile);
                if (!mIsCancel) launchVPN(profile, context);
            } else {
                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                AtomException exception = new AtomValidationException(5062, Errors.getErrorMessage(5062), new NullPointerException());
                onDialError(exception, connectionDetails, "Disconnected");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reconnectOVPN(Context context) {
        try {
            startDialing(context);
        } catch (Exception e) {
        }
    }

    private void connectVPN(Context context, VPNProperties mVpnProperties) {
        if (mVpnProperties == null)
            return;

        ConnectionDetails.getConnectionDetails().setAtomUserType(mAtomConfiguration.getSDKUserType());
        onStateChange("Validating");

        vpnProperties = mVpnProperties;
        try {
            // A false return from validate() stops silently; only an AtomValidationException is
            // reported as a dial error.
            if (!validate())
                return;
        } catch (AtomValidationException exp) {
            exp.printStackTrace();
            onDialError(exp, ConnectionDetails.getConnectionDetails(), "Disconnected");
            return;
        }

        resetConnectionDetails(vpnProperties);
        ConnectionDetails.getConnectionDetails().setTrackerBlockerRequested(isTrackerBlockerRequestedByUser());
        ConnectionDetails.getConnectionDetails().setAdBlockerRequested(isAdBlockerRequestedByUser());

        if (vpnProperties.getChannel() != null)
            mapChannelForVPN();

        // The session id is saved only after resetConnectionDetails, so it is the id belonging to
        // this connection.
        Common.saveData(context, "session_id", ConnectionDetails.getConnectionDetails().getSessionId());

        resetServerQueue();
        // The attempt counter starts at 1 for each new connect request; it is reset after
        // resetServerQueue.
        ConnectionDetails.getConnectionDetails().setConnectionAttempts(1);
        // Missing credentials at this point are tolerated; the username is filled in again once
        // credentials exist, in proceedConnection.
        try {
            ConnectionDetails.getConnectionDetails().setUsername(vpnCredentials.getUsername());
        } catch (Exception exp) {
        }

        // A dedicated VPS bypasses user generation, IKS and the profile check; it dials from its
        // own server queue and returns early.
        if (vpnProperties.dedicatedVPS != null) {

            if (!AndroidUtilsKt.isValidDomain(vpnProperties.dedicatedVPS.getDedicatedHostName())) {
                onDialError(new AtomException(5085, Errors.getErrorMessage(5085)), ConnectionDetails.getConnectionDetails(), "Disconnected");
                // The dedicated-VPS key pair is cleared on every exit from this branch, so the
                // next dedicated connection gets a fresh pair.
                wireGuardKeyPairForDedicatedVPS = null;
                return;
            }

            mServerQueue = buildServerQueueForDedicatedVPS(vpnProperties.dedicatedVPS);
            if (vpnProperties.dedicatedVPS.getProtocol() != null) {
                // For WireGuard, the private and public keys are set on the properties before
                // dialing, so the tunnel uses the pair the server queue was built for.
                if ("WireGuard".equals(vpnProperties.dedicatedVPS.getProtocol().getProtocol())) {
                    vpnProperties.setWireguardPrivateKey(getWireGuardConnectionPrivateKey());
                    vpnProperties.setWireguardPublicKey(getWireGuardConnectionPublicKey());
                }
            }

            if (mServerQueue != null && !mServerQueue.isEmpty())
                dialOVPNFromQueue(context, mServerQueue);
            else
                onDialError(new AtomException(5014, Errors.getErrorMessage(5014), new AtomException(5205, Errors.getErrorMessage(5205))), ConnectionDetails.getConnectionDetails(), "Disconnected");
            wireGuardKeyPairForDedicatedVPS = null;
            return;
        }

        if (vpnProperties.dedicatedHosts != null) {
            multipleDedicatedDNSBody = new MultipleDedicatedDNSRequest();

            if (vpnCredentials != null && !TextUtils.isEmpty(vpnCredentials.getUsername())) {
                multipleDedicatedDNSBody.setUsername(vpnCredentials.getUsername());
            }

            multipleDedicatedDNSBody.setDeviceType("android");
            List<MultipleDedicatedDNSRequest.DedicatedDNSRequest> bodyHost = new ArrayList<>();
            for (DedicatedDNS host : vpnProperties.dedicatedHosts) {
                MultipleDedicatedDNSRequest.DedicatedDNSRequest addDNS = new MultipleDedicatedDNSRequest.DedicatedDNSRequest();
                addDNS.setHost(host.getDedicatedHostName());
                // requireNonNull makes a dedicated host without a protocol throw
                // NullPointerException here; that exception is not caught inside connectVPN.
                addDNS.setProtocol(Objects.requireNonNull(host.getProtocol()).getProtocol());
                addDNS.setSDedicatedIp(host.getDedicatedHostIP());
                // Every WireGuard host is given the same client public key, and the properties end
                // up holding the matching key pair.
                if ("WireGuard".equals(host.getProtocol().getProtocol())) {
                    addDNS.setSClientPublicKey(getWireGuardConnectionPublicKey());
                    vpnProperties.setWireguardPrivateKey(getWireGuardConnectionPrivateKey());
                    vpnProperties.setWireguardPublicKey(getWireGuardConnectionPublicKey());
                }
                bodyHost.add(addDNS);
            }
            multipleDedicatedDNSBody.setHosts(bodyHost);
            Utils.INSTANCE.objectToString(multipleDedicatedDNSBody, json -> saveUserProvidedDNSList(json));
        } else {
            multipleDedicatedDNSBody = null;
        }
        ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());

        // Runnables are re-allowed on every connect, before IKS is optionally enabled.
        IKSManager.getInstance(mContext).setCanRunnable(true);

        if (vpnProperties.enableIKS) {
            boolean isIKSEnabled = enableIks();
            ConnectionDetails.getConnectionDetails().setIKSEnabled(isIKSEnabled);
        }

        // Credentials come from the per-uUID cache first; a new user is generated only when uUID
        // is non-empty and nothing is cached or already held.
        if (isProfileSet(context)) {
            try {
                if (!TextUtils.isEmpty(uUID)) {
                    if (credentialsHashMap.get(uUID) != null) {
                        vpnCredentials = credentialsHashMap.get(uUID);
                    }
                }
                // When uUID is empty, this test fails and the else branch dereferences
                // vpnCredentials, so vpnCredentials must already be set; otherwise the exception
                // is reported as error 5016.
                if (!TextUtils.isEmpty(uUID) && vpnCredentials == null) {
                    Calendar mCalendar = Calendar.getInstance();
                    String requestTime = Common.getCurrentTime(mCalendar);
                    onStateChange("Generating new user");
                    ConnectionDetails.getConnectionDetails().setUUID(uUID);
                    // With no injected repository, nothing is dialed and no error is reported.
                    if (atomRepository != null) {
                        // This call is asynchronous, so connectVPN returns before the user exists;
                        // the dial resumes in the callbacks, and each callback checks mIsCancel
                        // first.
                        atomRepository.generateUser(mApiUrls.getVam_generate(),
                                mApiUrls.getAuthAccessToken(),
                                getDecAtomSecretKey(),
                                uUID,
                                new Callback<VpnUserModel>() {
                                    @Override
                                    public void onSuccess(VpnUserModel object) {
                                        Calendar mCalendar = Calendar.getInstance();
                                        String requestEndDate = Common.getCurrentTime(mCalendar);
                                        ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(
                                                Common.getTimesDifferenceInDouble(
                                                        requestTime,
                                                        requestEndDate
                                                )
                                        );

                                        // The generate-user timing is recorded before the cancel
                                        // check, so it is kept even when the user has cancelled
                                        // meanwhile.
                                        if (mIsCancel)
                                            return;
                                        vpnCredentials = new VPNCredentials(object.getVpnUsername(), object.getVpnPassword());
                                        // The cache holds its own VPNCredentials instance built
                                        // from the same values, not the one assigned to
                                        // vpnCredentials.
                                        credentialsHashMap.put(uUID, new VPNCredentials(object.getVpnUsername(), object.getVpnPassword()));
                                        try {
                                            proceedConnection(context, object.getVpnUsername(), vpnProperties, multipleDedicatedDNSBody);
                                        } catch (Exception exp) {
                                            if (exp instanceof AtomException) {
                                                onDialError((AtomException) exp, ConnectionDetails.getConnectionDetails(), "Disconnected");
                                            } else
                                                onDialError(new AtomException(5016, Errors.getErrorMessage(5016), exp), ConnectionDetails.getConnectionDetails(), "Disconnected");
                                        }
                                    }

                                    @Override
                                    public void onError(AtomException e) {
                                        String requestEndDate = Common.getCurrentTime(Calendar.getInstance());
                                        ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(
                                                Common.getTimesDifferenceInDouble(
                                                        requestTime,
                                                        requestEndDate
                                                )
                                        );
                                        if (mIsCancel)
                                            return;

                                        // Default-account fallback happens only for error codes
                                        // outside the listed set; any listed code, or no default
                                        // account, ends in onDialError with "Disconnected".
                                        VPNCredentials credentials = offlineInventoryProvider.getDefaultAccount();
                                        // No need to connect using default account if below mentioned errors are thrown.
                                        if (credentials != null &&
                                                (e.getCode() != 100016) && (e.getCode() != 100019) && (e.getCode() != 100023) && (e.getCode() != 100027) && (e.getCode() != 100028) && (e.getCode() != 100029) && (e.getCode() != 60001) && (e.getCode() != 60002) && (e.getCode() != 60003)
                                        ) {

                                            tryDialingUsingDefaultCredentials(credentials, vpnProperties);

                                        } else {
                                            ConnectionDetails connectionDetails1 = ConnectionDetails.getConnectionDetails();
                                            onDialError(e, connectionDetails1, "Disconnected");
                                        }
                                    }

                                    @Override
                                    public void onNetworkError(AtomException e) {
                                        String requestEndDate = Common.getCurrentTime(Calendar.getInstance());
                                        ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(
                                                Common.getTimesDifferenceInDouble(
                                                        requestTime,
                                                        requestEndDate
                                                )
                                        );
                                        if (mIsCancel)
                                            return;

                                        // Unlike onError, a network error falls back to the
                                        // default account whenever one exists, with no filtering
                                        // on the error code.
                                        VPNCredentials credentials = offlineInventoryProvider.getDefaultAccount();
                                        if (credentials != null) {

                                            tryDialingUsingDefaultCredentials(credentials, vpnProperties);

                                        } else {
                                            ConnectionDetails connectionDetails1 = ConnectionDetails.getConnectionDetails();
                                            onDialError(e, connectionDetails1, "Disconnected");
                                        }
                                    }
                                });
                    }
                } else {
                    if (mIsCancel)
                        return;
                    proceedConnection(context, vpnCredentials.getUsername(), vpnProperties, multipleDedicatedDNSBody);
                }
            } catch (Exception exception) {
                if (exception instanceof AtomException) {
                    onDialError((AtomException) exception, ConnectionDetails.getConnectionDetails(), "Disconnected");
                } else
                    onDialError(new AtomException(5016, Errors.getErrorMessage(5016), exception), ConnectionDetails.getConnectionDetails(), "Disconnected");
            }
        } else
            onDialError(new AtomException(5016, Errors.getErrorMessage(5016)), ConnectionDetails.getConnectionDetails(), "Disconnected");
    }

    /**
     * Picks the dial strategy in a fixed priority: smart connect, single dedicated host, multiple
     * dedicated hosts, smart dialing, optimization (only without a PSK), then the default
     * best-server lookup.
     */
    private void proceedConnection(Context context, String username, VPNProperties vpnProperties, MultipleDedicatedDNSRequest multipleDedicatedDNSBody) throws Exception {
        ConnectionDetails.getConnectionDetails().setUsername(username);
        ConnectionDetails.getConnectionDetails().setConnectionType(vpnProperties.connectionType);

        if (vpnProperties.isSmartConnectEnabled()) {

            if (isSmartConnectAvailableOnProtocolAndTags(vpnProperties.getProtocol(), vpnProperties.getSmartConnectTags())) {

                ConnectionDetails.getConnectionDetails().setConnectionMethod("SmartConnect");
                ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
                ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(null);
                mLastDialedProtocol = vpnProperties.getProtocol();

                offlineInventoryProvider.buildProtocolSwitch(vpnProperties);
                buildMultiPortFromProtocolSwitch(vpnProperties);

                mServerQueue = new LinkedList<>();

                Calendar mCalendar = Calendar.getInstance();
                String requestTime = Common.getCurrentTime(mCalendar);

                offlineInventoryProvider.populateServersFromLocalSmartConnect(
                        vpnProperties.getSmartConnectTags(),
                        vpnProperties.getProtocol(),
                        getLocalSecondaryProtocol(),
                        getLocalTertiaryProtocol(),
                        mServerQueue
                );

                mCalendar = Calendar.getInstance();
                String requestEndTime = Common.getCurrentTime(mCalendar);
                // timeTaken must be initialised before this path runs, or the timing call throws
                // NullPointerException.
                timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(requestTime, requestEndTime));

                // An empty smart-connect queue neither dials nor reports an error here.
                if (mServerQueue != null && !mServerQueue.isEmpty() && !mIsCancel) {

                    dialVpnUsingServers(mContext, mServerQueue);
                }
            } else {
                // Smart connect requested for a protocol and tags with no support fails fast with
                // error 5096, which the callers wrap into onDialError.
                throw new AtomException(5096, Errors.getErrorMessage(5096));
            }
        } else if (!TextUtils.isEmpty(vpnProperties.dedicatedHostName)) {

            ConnectionDetails.getConnectionDetails().setConnectionMethod("Manual");
            ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
            ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
            ConnectionDetails.getConnectionDetails().setRecommendedProtocol(null);
            mLastDialedProtocol = vpnProperties.getProtocol();

            ConnectionDetails.getConnectionDetails().setServerAddress(vpnProperties.dedicatedHostName);
            ConnectionDetails.getConnectionDetails().setDialedServer(vpnProperties.dedicatedHostName);

            // The connection starts before the server IP is known; for a host name the IP is
            // filled in later by the async lookup, and stays unset if the lookup returns nothing.
            connectDedicatedHost(context, vpnProperties);
            if (Common.validateIPv4Address(vpnProperties.dedicatedHostName)) {
                ConnectionDetails.getConnectionDetails().setServerIP(vpnProperties.dedicatedHostName);
            } else {
                boolean isIPv4SupportedDNS = Common.isIPv4SupportedDNS(ConnectionDetails.getConnectionDetails().getServerAddress(), offlineInventoryProvider.getRemoteConfig().getIpv4SupportedDNS());
                GetIPTaskAsyncTask mGetIPTaskAsyncTask = new GetIPTaskAsyncTask(ConnectionDetails.getConnectionDetails().getServerAddress(), isIPv4SupportedDNS, ip -> {
                    if (ip != null && !TextUtils.isEmpty(ip))
                        ConnectionDetails.getConnectionDetails().setServerIP(ip);
                });
                mGetIPTaskAsyncTask.execute();
            }
        } else if (vpnProperties.dedicatedHosts != null && !vpnProperties.dedicatedHosts.isEmpty()) {

            ConnectionDetails.getConnectionDetails().setConnectionMethod("Manual");
            if (vpnProperties.getProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
                ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
            }
            // The request body may have been built before user generation ran, so the username is
            // added now if it was missing then.
            if (multipleDedicatedDNSBody != null && TextUtils.isEmpty(multipleDedicatedDNSBody.getUsername()) && vpnCredentials != null && !TextUtils.isEmpty(vpnCredentials.getUsername())) {
                multipleDedicatedDNSBody.setUsername(vpnCredentials.getUsername());
            }
            ConnectionDetails.getConnectionDetails().setRecommendedProtocol(vpnProperties.isRecommendedProtocolEnabled ? vpnProperties.getProtocol() : null);
            connectMultipleDedicatedHost(context, vpnProperties, multipleDedicatedDNSBody);

        } else if (vpnProperties.useSmartDialing) {

            ConnectionDetails.getConnectionDetails().setConnectionMethod("Params");
            setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);

            ConnectionDetails.getConnectionDetails().setSmartDialingEnabled(true);

            offlineInventoryProvider.buildProtocolSwitch(vpnProperties);

            buildMultiPortFromProtocolSwitch(vpnProperties);

            mServerQueue = new LinkedList<>();

            Calendar mCalendar = Calendar.getInstance();
            String requestTime = Common.getCurrentTime(mCalendar);

            offlineInventoryProvider.populateServersFromLocalCountry(vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);

            mCalendar = Calendar.getInstance();
            String requestEndTime = Common.getCurrentTime(mCalendar);
            timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(requestTime, requestEndTime));

            // Smart dialing falls back to getBestServers when the local inventory produces no
            // servers.
            if (mServerQueue == null || mServerQueue.isEmpty()) {

                getBestServers();
            } else {
                if (!mIsCancel) {
                    dialVpnUsingServers(mContext, mServerQueue);
                }
            }
        } else if (vpnProperties.isUseOptimization() && TextUtils.isEmpty(vpnProperties.mPSK)) {

            ConnectionDetails.getConnectionDetails().setConnectionMethod("Params");
            setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);
            ConnectionDetails.getConnectionDetails().setOptimizationEnabled(true);

            offlineInventoryProvider.buildProtocolSwitch(vpnProperties);

            buildMultiPortFromProtocolSwitch(vpnProperties);

            mServerQueue = new LinkedList<>();

            boolean isValidData = false;
            List dataCenters = null;
            // City data centers take precedence over country ones; the country is used only when
            // no city is set.
            if (vpnProperties.getCity() != null) {
                if (vpnProperties.getCity().getDataCenters() != null) {
                    isValidData = offlineInventoryProvider.isValidDataCenters(vpnProperties.getCity().getDataCenters());
                    if (isValidData) {
                        if (mPingManager == null)
                            mPingManager = new PingManager();

                        vpnProperties.sDataCenters = mPingManager.getSortedDataCenters(vpnProperties.getCity().getDataCenters());
                    }
                }
            } else if (vpnProperties.getCountry() != null) {
                if (vpnProperties.getCountry().getDataCenters() != null) {
                    isValidData = offlineInventoryProvider.isValidDataCenters(vpnProperties.getCountry().getDataCenters());
                    if (isValidData) {
                        if (mPingManager == null)
                            mPingManager = new PingManager();

                        vpnProperties.sDataCenters = mPingManager.getSortedDataCenters(vpnProperties.getCountry().getDataCenters());
                    }
                }
            }

            // Fall back to the offline inventory when the selection carries no usable data centers
            if (!isValidData) {
                if (vpnProperties.getCity() != null) {

                    InventoryCity city = (InventoryCity) Linq.stream(mCityInventoryList).where(value -> isSelectedInventoryCity(vpnProperties, (InventoryCity) value)).firstOrNull();
                    if (city != null) {
                        dataCenters = offlineInventoryProvider.getDataCentersByCityId(city.getId());
                    }
                } else if (vpnProperties.getCountry() != null) {

                    InventoryCountry country = (InventoryCountry) Linq.stream(mCountryInventoryList).where(value -> isSelectedInventoryCountry(vpnProperties, (InventoryCountry) value)).firstOrNull();
                    if (country != null) {
                        dataCenters = offlineInventoryProvider.getDataCentersByCountrySlug(country.getCountry());
                    }
                }
            }
            if (dataCenters != null) {
                if (mPingManager == null)
                    mPingManager = new PingManager();

                vpnProperties.sDataCenters = mPingManager.getSortedDataCentersFromInventory(dataCenters);
            }

            getBestServers();
        } else {

            offlineInventoryProvider.buildProtocolSwitch(vpnProperties);

            buildMultiPortFromProtocolSwitch(vpnProperties);

            getBestServers();
        }
    }

    // Dials using multiple dedicated hostnames. The server first checks the requested hosts, and
    // the returned hosts are sorted and built into a server queue. Nothing happens if
    // vpnProperties is null.
    private void connectMultipleDedicatedHost(Context context, VPNProperties vpnProperties, MultipleDedicatedDNSRequest multipleDedicatedDNSBody) {
        onStateChange("Connecting dedicated hostname");

        if (vpnProperties != null) {

            ConnectionDetails.getConnectionDetails().setFastestServerFindingMethod("DedicatedIP");
            // Dedicated IP dials record the finding method and an empty OVPN config version,
            // instead of values from a speed test.
            ConnectionDetails.getConnectionDetails().setOVPNConfigVersion("");

            String verifyStartTime = Common.getCurrentTime(Calendar.getInstance());
            trackVpnConnectEvent();
            remoteValidationForMultipleDedicatedDNS(multipleDedicatedDNSBody, new CollectionCallback<MultipleDedicatedDNS>() {
                @Override
                public void onSuccess(List<MultipleDedicatedDNS> multipleDedicatedDNSList) {

                    // Host validation time is recorded on every outcome, whether success, API
                    // error or network error.
                    timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime, Common.getCurrentTime(Calendar.getInstance())));

                    // A null or empty result list reports no error and starts no dial, so the
                    // connection stays in its last state.
                    if (multipleDedicatedDNSList != null && multipleDedicatedDNSList.size() > 0) {

                        ConnectionDetails.getConnectionDetails().setMultipleDedicatedHostListFromApi(multipleDedicatedDNSList);
                        List<MultipleDedicatedDNS> sortMultipledDedicatedDnsList = sortMultiDedicatedDNS(multipleDedicatedDNSList);
                        mServerQueue = buildServerQueueForMultiDedicatedDNS(sortMultipledDedicatedDnsList);

                        // If sorting and building leave no dialable server, the dial ends with
                        // error 5085.
                        if (!mServerQueue.isEmpty()) {
                            dialVpnUsingServers(context, mServerQueue);
                        } else {
                            onDialError(
                                    new AtomException(5085, Errors.getErrorMessage(5085)),
                                    ConnectionDetails.getConnectionDetails(),
                                    "Disconnected"
                            );
                        }
                    }
                }

                @Override
                public void onError(AtomException atomException) {
                    timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime, Common.getCurrentTime(Calendar.getInstance())));
                    onDialError(atomException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                }

                @Override
                public void onNetworkError(AtomException atomException) {
                    timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime, Common.getCurrentTime(Calendar.getInstance())));
                    onDialError(atomException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                }
            });
        }
    }

    // Copies the selected location and protocol into the shared ConnectionDetails. The checks run
    // in the order country, city, channel, so the last match with a recommended protocol decides
    // the recorded recommendation. For example, a city match overrides the country's.
    private void setCountryCityChannelProtocolNameToConnectionDetails(VPNProperties vpnProperties) {
        if (vpnProperties.getCountry() != null) {
            ConnectionDetails.getConnectionDetails().setCountry(vpnProperties.getCountry().getName());
            // Looks up the full country by id in the stored country list. mCountryList, mCityList
            // and mChannelList must be loaded before this runs. getProtocol() is read here before
            // the null check further down.
            com.lorrovia.core.models.Country countryByIdFromAtomCountries = Linq.stream(mCountryList).where(c -> c.getId() == vpnProperties.getCountry().getId()).firstOrNull();
            if (countryByIdFromAtomCountries != null && countryByIdFromAtomCountries.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(countryByIdFromAtomCountries.getRecommendedProtocol());
                ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(countryByIdFromAtomCountries.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()));
            }
        }

        if (vpnProperties.getCity() != null) {
            ConnectionDetails.getConnectionDetails().setCity(vpnProperties.getCity());
            com.lorrovia.core.models.City cityFromAtomCities = Linq.stream(mCityList).where(c -> c.getId() == vpnProperties.getCity().getId()).firstOrNull();
            if (cityFromAtomCities != null && cityFromAtomCities.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(cityFromAtomCities.getRecommendedProtocol());
                ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(cityFromAtomCities.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()));
            }

            // When the selected city carries a country, that country's name from the stored list
            // replaces the name set above, but only if it is not empty.
            if (vpnProperties.getCity().getCountry() != null) {
                com.lorrovia.core.models.Country countryFromAtomCountries = Linq.stream(mCountryList).where(c -> c.getCountry().equals(vpnProperties.getCity().getCountry())).firstOrNull();
                if (countryFromAtomCountries != null) {
                    if (!TextUtils.isEmpty(countryFromAtomCountries.getName())) {
                        ConnectionDetails.getConnectionDetails().setCountry(countryFromAtomCountries.getName());
                    }
                }
            }
        }

        if (vpnProperties.getChannel() != null) {
            ConnectionDetails.getConnectionDetails().setChannel(vpnProperties.getChannel());
            Channel channel = Linq.stream(mChannelList).where(c -> c.getId() == vpnProperties.getChannel().getId()).firstOrNull();
            if (channel != null && channel.getRecommendedProtocol() != null) {
                ConnectionDetails.getConnectionDetails().setRecommendedProtocol(channel.getRecommendedProtocol());
                ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(channel.getRecommendedProtocol().getProtocol().equals(vpnProperties.getProtocol().getProtocol()));
            }
        }

        if (vpnProperties.getProtocol() != null) {
            ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
            ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());

            // Dialing with the last dialed protocol counts only when the slug matches and the
            // recommended protocol option is enabled. An empty last slug always records false.
            if (!TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().getLastDialedProtocolSlug())) {
                if (vpnProperties.getProtocol() != null) {
                    if (ConnectionDetails.getConnectionDetails().getLastDialedProtocolSlug().equals(vpnProperties.getProtocol().getProtocol())) {
                        ConnectionDetails.getConnectionDetails().setDialedWithLastDialedProtocol(vpnProperties.isRecommendedProtocolEnabled);
                    } else {
                        ConnectionDetails.getConnectionDetails().setDialedWithLastDialedProtocol(false);
                    }
                }
            } else {
                ConnectionDetails.getConnectionDetails().setDialedWithLastDialedProtocol(false);
            }
        }
    }


    /**
     * This method is used to call API in Background to disconnect from WireGuard
     */
    private void disconnectWireGuardApi() {

        String host = ConnectionDetails.getConnectionDetails().getDialedServer();

        // The disconnect call is sent only when there is a username, a WireGuard public key and a
        // dialed host. It runs in the background, and its results and any exceptions are ignored,
        // so disconnecting locally does not wait for it.
        if (vpnCredentials != null && !vpnCredentials.getUsername().isEmpty() && vpnProperties.getWireguardPublicKey() != null && !TextUtils.isEmpty(host)) {
            try {
                JSONObject body = new JSONObject();
                body.put("sUsername", vpnCredentials.getUsername());
                body.put("sPassword", vpnCredentials.getENCP(getAtomConfiguration().getSDKUserType()));
                body.put("sKey", vpnProperties.getWireguardPublicKey());
                // The dialed server is read again here instead of using host, so it is the current
                // value at send time.
                body.put("sHost", ConnectionDetails.getConnectionDetails().getDialedServer());
                atomRepository.disconnectWireGuardAPI(mApiUrls.getDelete_speedtest_wireguard_configuration(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), body, new Callback() {
                    @Override
                    public void onSuccess(Object object) {
                        // nothing to do
                    }

                    @Override
                    public void onError(AtomException e) {
                        //  nothing to do
                    }

                    @Override
                    public void onNetworkError(AtomException atomException) {
                        // nothing to do
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * This method will get a connectivity aware speed test strategy initialized in VPNProperties and will attempt to get
     * server.This method will internally call a speed test strategy specified in VPNPropertiesBuilder()
     *
     * @throws AtomException throws exceptions returns custom error codes
     * @see Errors
     */
    private void getBestServers() throws AtomException {

        // This start time is shared by all three callbacks for the time taken to find the fastest
        // server. A second dial before the first one answers overwrites it.
        getServerRequestTime = Common.getCurrentTime(Calendar.getInstance());

        onStateChange("Getting fastest server");

        SpeedTestStrategy strategy = vpnProperties.strategy();

        // A PSK dial skips copying country, city, channel and protocol into ConnectionDetails.
        // Later on it also turns off optimization and local failover servers.
        if (!TextUtils.isEmpty(vpnProperties.getPSK())) { // PSK related scenario
            ConnectionDetails.getConnectionDetails().setConnectionMethod("PSK");
            ConnectionDetails.getConnectionDetails().setPSK(vpnProperties.getPSK());
        } else { // Non PSK
            ConnectionDetails.getConnectionDetails().setConnectionMethod("Params");
            setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);
        }

        // WireGuard needs a fresh key pair for each dial, since the public key goes with the
        // server request and the disconnect call. If a second KeyPair still gives an empty key,
        // the pair is generated by AndroidUtils instead.
        if (Common.isWireGuardSelectedInAnyProtocol(getVPNProperties())) {
            try {
                wireGuardKeyPair = new KeyPair();
                String privateKey = wireGuardKeyPair.getPrivateKey().toBase64();
                String publicKey = wireGuardKeyPair.getPublicKey().toBase64();

                if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(privateKey)) {
                    wireGuardKeyPair = new KeyPair();
                    privateKey = wireGuardKeyPair.getPrivateKey().toBase64();
                    publicKey = wireGuardKeyPair.getPublicKey().toBase64();
                }

                if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(privateKey)) {
                    // Fall back to generating the key pair ourselves
                    try {
                        Pair keyPair = AndroidUtils.INSTANCE.generateKeyPair();
                        privateKey = (String) keyPair.getFirst();
                        publicKey = (String) keyPair.getSecond();
                    } catch (Exception generateEx) {
                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                        onDialError(
                                new AtomException(
                                        5125,
                                        Errors.getErrorMessage(5125),
                                        new AtomException(5158, Utils.INSTANCE.getLocalizedMessage(generateEx))
                                ),
                                connectionDetails,
                                "Disconnected"
                        );
                        // Returning here skips the server request completely. The dial ends
                        // through onDialError alone.
                        return;
                    }
                }

                getVPNProperties().setWireguardPrivateKey(privateKey);
                getVPNProperties().setWireguardPublicKey(publicKey);
            } catch (Exception ex) {
                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                onDialError(
                        new AtomException(
                                5125,
                                Errors.getErrorMessage(5125),
                                new AtomException(5159, Utils.INSTANCE.getLocalizedMessage(ex))
                        ),
                        connectionDetails,
                        "Disconnected"
                );
                return;
            }
        }

        // The stored speed test request and response are cleared before each new request, so stale
        // values from an earlier dial don't survive into this one.
        clearSpeedTestRequestResponseFromLocal();

        strategy.getServers(mApiUrls, atomRepository, getDecAtomSecretKey(), vpnCredentials, new Callback<SpeedTestBody>() {
            @Override
            public void onSuccess(SpeedTestBody speedTestBody) {

                Utils.INSTANCE.objectToString(speedTestBody, response -> {

                    ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(getServerRequestTime, Common.getCurrentTime(Calendar.getInstance())));

                    // Save fastest server API Response:
                    ConnectionDetails.getConnectionDetails().setFastestServerFindingApiResponse(response);
                    ConnectionDetails.getConnectionDetails().setFastestServerFindingApiCode(speedTestBody.getHeader().getCode());

                    // A result that arrives after cancellation is still timed and recorded above
                    // but is never dialed.
                    if (!mIsCancel) {

                        if (speedTestBody.getServerQueue() != null && !speedTestBody.getServerQueue().isEmpty() && speedTestBody.getServerQueue().element() != null) {
                            int ovpnObf = speedTestBody.getServerQueue().element().getOvpnObf();
                            String s = ovpnObf + "";
                        }

                        if (vpnProperties.isUseFailoverEnabled) {
                            // With failover enabled, the response queue itself is used, and the
                            // offline provider calls below add to that same queue.
                            mServerQueue = speedTestBody.getServerQueue();
                        } else {
                            // With failover disabled, servers whose speed test method is "FO" or
                            // "LFO" are dropped, and the remaining order is kept in a new
                            // LinkedList. A server with a null speed test method would throw here.
                            List<Server> list = Linq.stream(speedTestBody.getServerQueue()).where(given0 -> !given0.getSpeedTestMethod().equals("FO") && !given0.getSpeedTestMethod().equals("LFO")).toList();
                            mServerQueue = new LinkedList<>(list);
                        }

                        if (TextUtils.isEmpty(vpnProperties.getPSK())) {
                            String time = Common.getCurrentTime(Calendar.getInstance());
                            // Local servers are appended only for non-PSK dials with failover on,
                            // and only from the most specific selection. Channel is checked before
                            // city, and city before country.
                            if (vpnProperties.isUseFailoverEnabled) {
                                if (vpnProperties.getChannel() != null) {
                                    offlineInventoryProvider.populateServersFromLocalChannel(vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                                } else if (vpnProperties.getCity() != null) {
                                    offlineInventoryProvider.populateServersFromLocalCity(vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                                } else if (vpnProperties.getCountry() != null) {
                                    offlineInventoryProvider.populateServersFromLocalCountry(vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                                }
                                timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(time, Common.getCurrentTime(Calendar.getInstance())));
                            }
                        } else {
                            ConnectionDetails.getConnectionDetails().setDialedWithOptimization(false);
                        }

                        // Placeholder substitution has to run after the offline failover servers
                        // are appended, so those servers get their configurations filled too, and
                        // before dialing reads them.
                        mapAndReadyServerQueue();
                        dialVpnUsingServers(mContext, mServerQueue);
                    }
                    return null;
                });

            }

            @Override
            public void onError(AtomException atomException) {

                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(getServerRequestTime, Common.getCurrentTime(Calendar.getInstance())));

                if (!mIsCancel) {
                    // Only these API error codes lead to a redial attempt, and only when some
                    // selected protocol is not WireGuard. With WireGuard alone, every error ends
                    // the dial.
                    if (atomException.getCode() == 5014 || atomException.getCode() == 5015 || atomException.getCode() == 5002 || atomException.getCode() == 5003
                            || atomException.getCode() == 5008 || atomException.getCode() == 5081) {
                        if (Common.isAnyProtocolOtherThanWireGuard(getVPNProperties())) {
                            tryRedialingIfAPIFails(atomException);
                        } else {
                            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                            onDialError(
                                    atomException,
                                    connectionDetails,
                                    "Disconnected"
                            );
                        }
                    } else {
                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                        onDialError(
                                atomException,
                                connectionDetails,
                                "Disconnected"
                        );
                    }
                }
            }

            @Override
            public void onNetworkError(AtomException atomException) {

                ConnectionDetails.getConnectionDetails().setTimeTakenToFindFastestServer(Common.getTimesDifferenceInDouble(getServerRequestTime, Common.getCurrentTime(Calendar.getInstance())));


                if (!mIsCancel) {
                    // Network errors allow a redial only for codes 5015 and 5014. Every other code
                    // ends the dial as disconnected.
                    if (atomException.getCode() == 5015 || atomException.getCode() == 5014) {

                        if (Common.isAnyProtocolOtherThanWireGuard(getVPNProperties())) {
                            tryRedialingIfAPIFails(atomException);
                        } else {
                            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                            onDialError(
                                    atomException,
                                    connectionDetails,
                                    "Disconnected"
                            );
                        }
                    } else {
                        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                        onDialError(
                                atomException,
                                connectionDetails,
                                "Disconnected"
                        );
                    }
                }
            }
        });
    }


    private void clearSpeedTestRequestResponseFromLocal() {

        try {
            // Nothing is cleared when there is no context. Any exception from saving is printed
            // and does not stop the dial.
            if (getContext() != null) {
                Common.saveData(getContext(), "key_speed_test_request", "");
                Common.saveData(getContext(), "key_speed_test_response", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void mapAndReadyServerQueue() {
        // A NullPointerException anywhere in the loop is swallowed. Servers already visited keep
        // their filled configuration and the rest keep their raw template, so the queue can reach
        // dialing only partly mapped.
        try {
            if (mServerQueue != null && !mServerQueue.isEmpty()) {
                for (Server s : mServerQueue) {
                    String configuration = s.getConfiguration();
                    if (configuration != null) {

                        // Fills the server's placeholders in the configuration text:
                        // "$ServerToDial" becomes the host, "{PortToDial}" the port and
                        // "$ProtocolToDial" the protocol. The tokens must match the server-sent
                        // template exactly, braces and dollar signs included, or they are left
                        // unchanged in the config that gets dialed.
                        s.setConfiguration(
                                configuration.replace("$ServerToDial", s.getHost())
                                        .replace("{PortToDial}", s.getPortNumber())
                                        .replace("$ProtocolToDial", s.getProtocol())
                        );
                    }
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    private void connectWireGuard(Server server) {
        // A server with no WireGuard configuration is not started; it goes through the redial path
        // with error 5130 so the next server can be tried.
        if (TextUtils.isEmpty(server.getWireguardConfiguration())) {
            AtomException atomException = new AtomException(5130, Errors.getErrorMessage(5130));
            tryRedialing(mContext, atomException, ConnectionDetails.getConnectionDetails());

        } else {
            // The state change, the connecting callback and the dialed host are all recorded
            // before WireGuard starts, so any failure reported afterwards is tied to this server.
            onStateChange("Connecting");
            onConnecting();
            ConnectionDetails.getConnectionDetails().setDialedServer(server.getHost());
            wireGuardVPNConfiguration.setProperties(mContext, server, vpnProperties, this);
            try {
                wireGuardVPNConfiguration.startWireGuard();
                // The remote config value is in seconds and CountDownTimer takes milliseconds, so
                // 30 becomes 30000 and the timer ticks once a second, about 30 times.
                int timeout = offlineInventoryProvider.getRemoteConfig().getTimeoutForWireGuardInSeconds() * 1000;
                // Gives up on this server if it is still connecting when the timeout runs out
                new CountDownTimer(timeout, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (getCurrentVpnStatus(mContext).equalsIgnoreCase("CONNECTED")) {
                            try {
                                // Stopping the timer once the status reads CONNECTED keeps
                                // onFinish from running, so a live WireGuard tunnel is never torn
                                // down by the timeout.
                                cancel();
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Acts only when the status is still CONNECTING at expiry; a connected,
                        // failed or already disconnected session is left alone.
                        if (getCurrentVpnStatus(mContext).equalsIgnoreCase("CONNECTING")) {
                            disconnectVPN(mContext);
                            // Redials with the servers left in mServerQueue; once the queue is
                            // empty the timeout becomes a final 5132 dial error and the
                            // notification is refreshed with the current vpnState.
                            if (mServerQueue.size() > 0) {
                                onRedialing(new AtomException(5132, Errors.getErrorMessage(5132)), ConnectionDetails.getConnectionDetails());
                                dialVpnUsingServers(mContext, mServerQueue);
                            } else {
                                onDialError(new AtomException(5132, Errors.getErrorMessage(5132)), ConnectionDetails.getConnectionDetails(), vpnState);
                                wireGuardVPNConfiguration.updateNotification(vpnState);
                            }

                        }
                    }
                }.start();
            } catch (Exception e) {
                // An exception while starting WireGuard or reading the timeout ends the attempt
                // with 5130 and no redial, even if servers remain in the queue.
                onDialError(new AtomException(5130,
                        Errors.getErrorMessage(5130)), ConnectionDetails.getConnectionDetails(),  "Disconnected");
                wireGuardVPNConfiguration.updateNotification("DISCONNECTED");
            }
        }
    }

    private void saveLastConnectedTime() {
        SharedPreferences prefs =
                de.blinkt.openvpn.core.Preferences.getDefaultSharedPreferences(mContext);
        // A new timestamp is written only when a connect was requested in this run; otherwise the
        // stored value is read back, so a reconnect after a restart keeps the original session
        // start.
        if (isConnectingCalled) {
            Calendar c = Calendar.getInstance();
            // Locale.US keeps the digits and separators fixed, so the string can later be compared
            // with Common.getCurrentTime, for example "2020-01-01 10:00:00.000".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            mLastConnectedTime = df.format(c.getTime());
            prefs.edit().putString("lastConnectedTime", mLastConnectedTime).apply();
        }
        mConnectedNotificationTime = System.currentTimeMillis();
        // The stored value wins over the one just formatted; the in-memory value is only the
        // fallback when nothing has been saved.
        mLastConnectedTime = prefs.getString("lastConnectedTime", (mLastConnectedTime));
        StatusListener.mLastConnectedTime = mLastConnectedTime;
    }

    private void clearLastConnectedTime() {
        SharedPreferences preferences =
                de.blinkt.openvpn.core.Preferences.getDefaultSharedPreferences(getContext());
        // With no stored time the empty string is passed on, and the computed durations depend on
        // how Common handles it.
        String lastConnectedTime = preferences.getString("lastConnectedTime", "");
        // Total session length and session duration are both set from the same start time and the
        // current time.
        ConnectionDetails.getConnectionDetails()
                .setTotalSessionLength(Common.getTimesDifferenceInInteger(lastConnectedTime,
                        Common.getCurrentTime(Calendar.getInstance())));
        ConnectionDetails.getConnectionDetails().setSessionDuration(Common.getTimesDifferenceInInteger(lastConnectedTime, Common.getCurrentTime(Calendar.getInstance())));
    }

    private void onWireGuardDisconnected() {
        Common.printTestLog("AtomManager.onWireguardDisconnected called");
        clearLastConnectedTime();
        // While the VPN is being paused the state reads Paused instead of Disconnected.
        onStateChange(isPausingVPN ? "Paused" : "Disconnected");
        wireGuardVPNConfiguration.updateNotification("DISCONNECTED");
        // The disconnected callback fires only when the user did not cancel, and it runs while
        // holding the listener list lock so listeners are not added or removed during the call.
        if (!mIsCancel) {
            synchronized (mVpnStateListeners) {
                onDisconnected(mIsCancel);
            }
        }
        // Ending the traffic session, clearing the connected status and updating the notification
        // are posted to the main looper, so they run after this method returns and on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            trafficMonitor.endSession();
            clearConnectedStatus();
            NotificationHelper.INSTANCE.updateStatusNotification(mContext, getAtomConfiguration(),
                    "Disconnected", 0L, null);
        });
    }

    /**
     * Fallback when the inventory API fails: it needs a protocol and the local data file, and
     * otherwise reports the original error as Disconnected.
     */
    private void tryRedialingIfAPIFails(AtomException e) {
        if (this.vpnProperties.getProtocol() != null) {
            File localdata = new File(mContext.getFilesDir(), "localdata.json");
            if (offlineInventoryProvider.isLocalFileExistInApp(localdata)) {
                // The queue is replaced, not appended to, so servers left from an earlier attempt
                // are dropped.
                mServerQueue = new LinkedList<>();
                // With a PSK set nothing is built or dialed and no error is reported.
                if (TextUtils.isEmpty(this.vpnProperties.getPSK())) {
                    String lastBuiltQueueTime = Common.getCurrentTime(Calendar.getInstance());
                    // Only with failover enabled is the queue filled, in the order channel, then
                    // city, then country, using the first selection that is set; otherwise an
                    // empty queue is dialed.
                    if (this.vpnProperties.isUseFailoverEnabled) {
                        if (this.vpnProperties.getChannel() != null) {
                            offlineInventoryProvider.populateServersFromLocalChannel(this.vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        } else if (this.vpnProperties.getCity() != null) {
                            offlineInventoryProvider.populateServersFromLocalCity(this.vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        } else if (this.vpnProperties.getCountry() != null) {
                            offlineInventoryProvider.populateServersFromLocalCountry(this.vpnProperties, getLocalSecondaryProtocol(), getLocalTertiaryProtocol(), mServerQueue);
                        }
                        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(lastBuiltQueueTime, Common.getCurrentTime(Calendar.getInstance())));
                    }
                    // A cancel made while the queue was being built stops the dial.
                    if (!mIsCancel) {
                        dialVpnUsingServers(mContext, mServerQueue);
                    }
                }
            } else {
                onDialError(e, ConnectionDetails.getConnectionDetails(), "Disconnected");
            }
        } else {
            onDialError(e, ConnectionDetails.getConnectionDetails(), "Disconnected");
        }
    }

    private void connectDedicatedHost(Context context, VPNProperties vpnProperties) {
        onStateChange("Connecting dedicated hostname");
        if (vpnProperties != null) {
            ConnectionDetails.getConnectionDetails().setServerAddress(vpnProperties.getDedicatedHostName());
            ConnectionDetails.getConnectionDetails().setServerType(vpnProperties.getServerType());
            ConnectionDetails.getConnectionDetails().setFastestServerFindingMethod("DedicatedIP");
            // IKEV dedicated hosts skip the OpenVPN configuration lookup, so the config version is
            // recorded as empty.
            if (vpnProperties.getProtocol().getProtocol().equals("IKEV")) {
                ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
                ConnectionDetails.getConnectionDetails().setOVPNConfigVersion("");
                trackVpnConnectEvent();
                // A hostname already present in local data is dialed straight away; otherwise the
                // host is checked remotely first.
                if (offlineInventoryProvider.isIkevDNSExistInLocalData(vpnProperties.dedicatedHostName, vpnProperties.getProtocol())) {
                    dialIkevVPN(context, vpnProperties);
                } else {
                    String verifyStartTime = Common.getCurrentTime(Calendar.getInstance());
                    remoteValidationForDedicatedIp(new Callback<VerifyHost>() {
                        @Override
                        public void onSuccess(VerifyHost verifyHost) {
                            timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                    Common.getCurrentTime(Calendar.getInstance())));
                            if (verifyHost != null) {
                                dialIkevVPN(context, vpnProperties);
                            } else {
                                onDialError(new AtomException(5085, Errors.getErrorMessage(5085)), ConnectionDetails.getConnectionDetails(), "Disconnected");
                            }
                        }

                        @Override
                        public void onError(AtomException atomException) {
                            timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                    Common.getCurrentTime(Calendar.getInstance())));
                            if (atomException != null) {
                                // Codes 5085, 5059, 5060 and 5029 end the attempt; any other error
                                // still dials the host without validation. A null exception does
                                // nothing, and the attempt stalls.
                                if (atomException.getCode() == 5085
                                        || atomException.getCode() == 5059
                                        || atomException.getCode() == 5060
                                        || atomException.getCode() == 5029) {
                                    onDialError(atomException,
                                            ConnectionDetails.getConnectionDetails(), "Disconnected");
                                } else {
                                    dialIkevVPN(context, vpnProperties);
                                }
                            }
                        }

                        @Override
                        public void onNetworkError(AtomException atomException) {
                            timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                    Common.getCurrentTime(Calendar.getInstance())));
                            if (atomException != null) {
                                if (atomException.getCode() == 5085
                                        || atomException.getCode() == 5059
                                        || atomException.getCode() == 5060
                                        || atomException.getCode() == 5029) {
                                    onDialError(atomException,
                                            ConnectionDetails.getConnectionDetails(), "Disconnected");
                                } else {
                                    dialIkevVPN(context, vpnProperties);
                                }
                            }
                        }
                    });
                }
            } else {
                Server server = new Server();
                // A caller-supplied configuration must contain the trimmed dedicated hostname,
                // otherwise validation error 5086 is raised.
                if (!TextUtils.isEmpty(vpnProperties.getConfiguration())) {
                    String dediHostName = vpnProperties.getDedicatedHostName().trim();
                    if (vpnProperties.getConfiguration().contains(dediHostName)) {
                        server.setConfiguration(vpnProperties.getConfiguration());
                        server.setConfigurationVersion("");
                        server.setHost(vpnProperties.getDedicatedHostName());
                        server.setProtocol(vpnProperties.getProtocol().getProtocol());
                        server.setSpeedTestMethod("DedicatedIP");
                        server.setPortNumber(vpnProperties.getProtocol().getDefaultPortNumber() + "");
                        setupPropertiesForDedicatedIp();
                        trackVpnConnectEvent();
                        setupPropertiesToVpnProfile(context, server);
                    } else {
                        onDialError(new AtomValidationException(5086, Errors.getErrorMessage(5086), new IllegalArgumentException(Errors.getErrorMessage(5086))), ConnectionDetails.getConnectionDetails(),
                                "Disconnected");
                    }
                } else {
                    // The configuration is looked up by version, first from smart-connect and
                    // then, only while still empty, from country, city and channel DNS entries.
                    // The version of the last lookup stays on the server even when it found
                    // nothing.
                    String version = offlineInventoryProvider.getConfigurationVersionFromSmartConnect(mSmartConnectInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                    server.setConfigurationVersion(version);
                    server.setSpeedTestMethod("DedicatedIP");
                    server.setHost(vpnProperties.getDedicatedHostName());
                    server.setProtocol(vpnProperties.getProtocol().getProtocol());
                    String configuration = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, version, vpnProperties.getProtocol());
                    server.setConfiguration(configuration);
                    if (TextUtils.isEmpty(configuration)) {
                        version = offlineInventoryProvider.getConfigurationVersionFromCountryDNS(mCountryInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                        server.setConfigurationVersion(version);
                        configuration = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, version, vpnProperties.getProtocol());
                        if (!TextUtils.isEmpty(configuration)) {
                            server.setConfiguration(configuration);
                        }
                    }
                    if (TextUtils.isEmpty(configuration)) {
                        version = offlineInventoryProvider.getConfigurationVersionFromCityDNS(mCityInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                        server.setConfigurationVersion(version);
                        configuration = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, version, vpnProperties.getProtocol());
                        if (!TextUtils.isEmpty(configuration)) {
                            server.setConfiguration(configuration);
                        }
                    }
                    if (TextUtils.isEmpty(configuration)) {
                        version = offlineInventoryProvider.getConfigurationVersionFromChannelDNS(mChannelInventoryList, vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                        server.setConfigurationVersion(version);
                        configuration = offlineInventoryProvider.getOvpnConfigurationFromLocal(mOvpnConfigurationList, version, vpnProperties.getProtocol());
                        if (!TextUtils.isEmpty(configuration)) {
                            server.setConfiguration(configuration);
                        }
                    }
                    // A queue is built only when a configuration was found; otherwise mServerQueue
                    // keeps its previous value, and a non-empty leftover queue is dialed instead
                    // of validating.
                    if (!TextUtils.isEmpty(server.getConfiguration())) {
                        mServerQueue = buildDedicatedServerQueue(server);
                    }
                    if (mServerQueue != null && !mServerQueue.isEmpty()) {
                        dialOVPNFromQueue(context, mServerQueue);
                    } else {
                        String verifyStartTime = Common.getCurrentTime(Calendar.getInstance());
                        remoteValidationForDedicatedIp(new Callback<VerifyHost>() {
                            @Override
                            public void onSuccess(VerifyHost verifyHost) {
                                timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(
                                        verifyStartTime, Common.getCurrentTime(Calendar.getInstance())));
                                // A null host from a successful check does nothing, so no error is
                                // raised and nothing is dialed.
                                if (verifyHost != null) {
                                    mServerQueue = new LinkedList<>();
                                    mServerQueue = buildServerQueueFromDedicatedHostApi(verifyHost, vpnProperties);
                                    // An empty queue built from the API reply reports 5014 with
                                    // 5206 as its cause.
                                    if (mServerQueue == null || mServerQueue.isEmpty()) {
                                        onDialError(new AtomException(5014, Errors.getErrorMessage(5014),
                                                new AtomException(5206, Errors.getErrorMessage(5206))), ConnectionDetails.getConnectionDetails(), "Disconnected");
                                    }else{
                                        dialOVPNFromQueue(context, mServerQueue);
                                    }

                                }
                            }

                            @Override
                            public void onError(AtomException atomException) {
                                timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                        Common.getCurrentTime(Calendar.getInstance())));
                                if (atomException != null) {
                                    if (atomException.getCode() == 5085
                                            || atomException.getCode() == 5059
                                            || atomException.getCode() == 5060
                                            || atomException.getCode() == 5029) {
                                        onDialError(atomException,
                                                ConnectionDetails.getConnectionDetails(), "Disconnected");
                                    } else {
                                        // For errors outside the four fatal codes, a queue is
                                        // built from the hostname alone; if it is empty, the API
                                        // error is reported.
                                        mServerQueue = buildServerQueueForDedicatedHost(vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                                        if (mServerQueue == null || mServerQueue.isEmpty()) {
                                            onDialError(atomException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                                        } else {
                                            dialOVPNFromQueue(context, mServerQueue);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onNetworkError(AtomException atomException) {
                                timeTaken.setTimeTakenToValidateHost(Common.getTimesDifferenceInDouble(verifyStartTime,
                                        Common.getCurrentTime(Calendar.getInstance())));
                                if (atomException != null) {
                                    if (atomException.getCode() == 5085
                                            || atomException.getCode() == 5059
                                            || atomException.getCode() == 5060
                                            || atomException.getCode() == 5029) {
                                        onDialError(atomException,
                                                ConnectionDetails.getConnectionDetails(), "Disconnected");
                                    } else {
                                        mServerQueue = buildServerQueueForDedicatedHost(vpnProperties.dedicatedHostName, vpnProperties.getProtocol());
                                        if (mServerQueue == null || mServerQueue.isEmpty()) {
                                            onDialError(atomException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                                        } else {
                                            dialOVPNFromQueue(context, mServerQueue);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Builds a minimal server for IKEV: a linux server type and an empty config version, since no
     * OpenVPN configuration is used.
     */
    private void dialIkevVPN(Context context, VPNProperties vpnProperties) {
        Server server = new Server();
        server.setHost(vpnProperties.getDedicatedHostName());
        server.setProtocol(vpnProperties.getProtocol().getProtocol());
        server.setServerType("linux");
        server.setSpeedTestMethod("DedicatedIP");
        server.setConfigurationVersion("");
        setupPropertiesForDedicatedIp();
        setupPropertiesToVpnProfile(context, server);
    }

    private void dialOVPNFromQueue(Context context, Queue<Server> serverQueue) {

        // Takes the head of the queue, so each call consumes one server; an empty queue returns
        // null and nothing is dialed.
        Server server = serverQueue.poll();
        if (server == null) {
            return;
        }


        // Must run before dialing so ConnectionDetails and the last-dialed host, server type and
        // protocol reflect vpnProperties for this attempt.
        setupPropertiesForDedicatedIp();

        // Smart dialing is recorded only when the server's speed-test method is "LFO"
        // (case-insensitive); a null or empty method counts as not smart-dialed.
        ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(!TextUtils.isEmpty(server.getSpeedTestMethod()) && server.getSpeedTestMethod().equalsIgnoreCase("LFO"));
        // The connect event is tracked even when the dial is then skipped because of cancellation.
        trackVpnConnectEvent();
        if (!mIsCancel) {
            // The multi-port path is taken only when the server reports multi-port as 1 and uses
            // an OpenVPN protocol; otherwise the server's own properties are applied.
            if (server.getMultiPort() == 1 && isOVPNProtocol(server))
            {
                setupPropertiesToVpnProfileWithMultiPort(context, server, ovpnProfile, vpnProperties.isAutomaticPortEnabled, vpnProperties.manualPortNumber);
            }
            else
            {
                setupPropertiesToVpnProfile(
                        context, server);
            }

        }
    }

    /**
     * Copies the chosen protocol and the dedicated host into the last-dialed state. When
     * vpnProperties has no protocol, the protocol fields keep their earlier values but the host
     * fields are still overwritten.
     */
    private void setupPropertiesForDedicatedIp() {
        if (vpnProperties.getProtocol()!=null)
        {
            ConnectionDetails.getConnectionDetails().setProtocol(vpnProperties.getProtocol());
            ConnectionDetails.getConnectionDetails().setSelectedProtocolName(vpnProperties.getProtocol().getName());
            if (vpnProperties.getProtocol().getProtocol()!=null) {
                vpnType=getVPNType(vpnProperties.getProtocol().getProtocol());
            }
            setLastDialedProtocol(vpnProperties.getProtocol());
        }
        mLastDialedHostServerType = vpnProperties.getServerType();
        mLastDialedHost=vpnProperties.getDedicatedHostName();
        // The method is reset to empty because a dedicated host is dialed directly rather than
        // picked by a speed-test method.
        mLastDialedHostMethod="";
    }

    /**
     * Serves the cached list when present. With no repository yet, one remote fetch is retried
     * after 2 seconds; if the repository is still null then, the callback is never invoked.
     */
    private void getAcknowledgementServers(CollectionCallback<InventoryAcknowledgementServer> collectionCallback) {

        if (mAcknowledgementServerInventoryList == null) {
            if (atomRepository != null) {
                getRemoteAcknowledgmentServers(collectionCallback);
            } else {

                try {
                    // new Handler() binds to the calling thread's Looper and throws on a thread
                    // without one; that exception is swallowed, so the callback is never called in
                    // that case.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        getRemoteAcknowledgmentServers(collectionCallback);
                    }, 2000);
                } catch (Exception ignored) {
                }
            }
        } else {
            collectionCallback.onSuccess(mAcknowledgementServerInventoryList);
        }
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    private void getSmartConnect(CollectionCallback<InventorySmartConnect> collectionCallback) {
        if (mSmartConnectInventoryList == null) {
            if (atomRepository != null) {
                getRemoteSmartConnect(collectionCallback);
            } else {
                try {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> getRemoteSmartConnect(collectionCallback), 2000);
                } catch (Exception ignored) {
                }
            }
        } else {
            // Hands out a copy, so callers cannot change the cached smart-connect list.
            collectionCallback.onSuccess(new ArrayList<>(mSmartConnectInventoryList));
        }
    }

    @VisibleForTesting
    private void getAllConfigurations(CollectionCallback<InventoryOvpnConfiguration> collectionCallback) {
        if (mOvpnConfigurationList == null) {
            if (atomRepository != null) {
                getRemoteConfigurations(collectionCallback);
            } else {
                try {
                    // No repository yet: retry the remote fetch after 2 seconds.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        getRemoteConfigurations(collectionCallback);
                    }, 2000);
                } catch (Exception ignored) {
                }
            }
        } else {
            // Unlike the smart-connect path, the cached list itself is passed, so changes made by
            // the caller affect the cache.
            collectionCallback.onSuccess(mOvpnConfigurationList);
        }


    }

    private void getRemoteCountries(CollectionCallback<com.lorrovia.core.models.Country> collectionCallback) {

        // With no repository the callback is never called, so callers wait indefinitely.
        if (atomRepository != null) {
            atomRepository.getCountries(mApiUrls.getInventory_getCountries(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody object) {
                    // A null body calls neither onSuccess nor onError, leaving the caller without
                    // a reply.
                    if (object != null) {

                        // The raw inventory countries are cached before filtering, so this list
                        // still holds countries whose protocols all get filtered out.
                        mCountryInventoryList = offlineInventoryProvider.getInventoryCountriesFromInventory(object);

                        List<com.lorrovia.core.models.Country> inventoryCountries = offlineInventoryProvider.getCountriesFromInventory(object);

                        List<com.lorrovia.core.models.Country> countries = Linq.stream(inventoryCountries).where(item -> {
                            // Mutates each country in place, keeping only protocols Android
                            // supports; countries left with no protocol are dropped from the
                            // result.
                            item.setProtocols(Linq.stream(item.getProtocols()).where(protocol -> isAndroidSupportedProtocol(protocol.getProtocol())).toList());
                            if (item.getProtocols() != null) {
                                return !item.getProtocols().isEmpty();
                            } else {
                                return false;
                            }
                        }).toList();
                        // Smart-dialing countries come from the full inventory list, whose items
                        // have already been narrowed to supported protocols by the filter above.
                        mCountriesForSmartDialingList = getSmartCountriesListFromCountries(inventoryCountries);
                        mCountryList = countries;
                        // Runs after mCountryList is assigned, since the data-center mapping works
                        // on that field.
                        mapDataCentersToCountries();
                        // The caller gets a copy, so its changes do not reach mCountryList.
                        ArrayList<com.lorrovia.core.models.Country> countryArray = new ArrayList<>(
                                mCountryList);
                        collectionCallback.onSuccess(countryArray);
                    }
                }

                @Override
                public void onError(AtomException e) {
                    collectionCallback.onError(e);
                }

                @Override
                public void onNetworkError(AtomException e) {
                    collectionCallback.onNetworkError(e);
                }
            });
        }
    }

    private void getRemoteAcknowledgmentServers(CollectionCallback<InventoryAcknowledgementServer> collectionCallback) {
        if (atomRepository != null) {
            atomRepository.getAcknowledgementServers(mApiUrls.getInventory_getAcknowledgementServer(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody object) {
                    if (object != null) {

                        mAcknowledgementServerInventoryList = offlineInventoryProvider.getInventoryAcknowledgmentServersFromInventory(object);

                        collectionCallback.onSuccess(mAcknowledgementServerInventoryList);
                    }
                }

                @Override
                public void onError(AtomException e) {
                    collectionCallback.onError(e);
                }

                @Override
                public void onNetworkError(AtomException e) {
                    collectionCallback.onNetworkError(e);
                }
            });
        }
    }

    private void updateUserSourceCountry(IP2LocationResponse ip2LocationResponse) {

        if (ip2LocationResponse == null) {
            return;
        }
        // Stored before the ISO check, so a response with a null country still replaces the source
        // country.
        sourceCountry = ip2LocationResponse;
        String isoCode = ip2LocationResponse.getCountry();

        // A change of country since the last run clears the remembered last successful protocol,
        // because it may not suit the new network. A null ISO code leaves both untouched.
        if (isoCode != null && !isoCode.equalsIgnoreCase(AtomPreferences.INSTANCE.getUserLastCountry())) {
            AtomValidations.INSTANCE.clearUseLastSuccessfulDialedProtocol(mContext);
            AtomPreferences.INSTANCE.saveUserLastCountry(isoCode);
        }
    }

    /**
     * Prefers the policy's default country from the loaded list, matched by ISO code
     * case-insensitively; otherwise builds a fixed United States entry, so the result is never
     * null.
     */
    private Location getDefaultRecommendedLocation() {
        Location recommendedLocation = null;

        if (offlineInventoryProvider.getDefaultCountryFromPolicy() != null && mCountryList != null) {
            com.lorrovia.core.models.Country filteredCountry = Linq.stream(mCountryList).where(item -> item.getIsoCode().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountryFromPolicy().getIsoCode())).firstOrNull();
            if (filteredCountry != null) {
                recommendedLocation = new Location();
                recommendedLocation.setCountry(filteredCountry);
            }
        }

        // Fall back to a built-in United States location
        if (recommendedLocation == null) {
            recommendedLocation = new Location();
            com.lorrovia.core.models.Country filteredCountry = new com.lorrovia.core.models.Country();
            filteredCountry.setCountry("US");
            filteredCountry.setName("United States");
            filteredCountry.setIsoCode("US");
            filteredCountry.setLatitude(37.090240);
            filteredCountry.setLongitude(-95.712891);
            filteredCountry.setFreemium(false);
            // The list is mutable so it can be changed later; each code becomes an active feature
            // of type "network" below.
            filteredCountry.setSupportedFeatures(new ArrayList<>(Arrays.asList("PF", "OVPN_OBF", "QR")));

            if (!filteredCountry.getSupportedFeatures().isEmpty()) {
                List<Feature> features = new ArrayList<>();
                for (int i = 0; i < filteredCountry.getSupportedFeatures().size(); i++) {
                    Feature feature = new Feature();
                    feature.setName(filteredCountry.getSupportedFeatures().get(i));
                    feature.setType("network");
                    feature.setActive(true);
                    features.add(feature);
                }
                filteredCountry.setFeatures(features);
            }

            // With protocols loaded, TCP is recommended when present; if it is missing no
            // recommended protocol is set.
            if (mProtocolList != null) {
                filteredCountry.setProtocols(mProtocolList);
                Protocol recommendedProtocol = Linq.stream(mProtocolList).where(item->item.getProtocol().equalsIgnoreCase("TCP")).firstOrNull();
                if (recommendedProtocol != null) {
                    filteredCountry.setRecommendedProtocol(recommendedProtocol);
                }
            } else {
                // Built-in protocols for when none are loaded. UDP is the recommended one here,
                // unlike the TCP choice above. Ports: UDP 1210 with range "53, 5500-30000", TCP 80
                // with "80, 5500-30000"; IKEV and WireGuard use 0 and are not multi-port.
                List<Protocol> protocols = new ArrayList<>();
                Protocol recommendedProtocol;
                Protocol protocol;
                protocol = new Protocol();
                protocol.setName("UDP");
                protocol.setDefaultPortNumber(1210);
                protocol.setProtocol("UDP");
                protocol.setMultiport(true);
                protocol.setMultiportRange("53, 5500-30000");
                recommendedProtocol = protocol;
                protocols.add(protocol);
                protocol = new Protocol();
                protocol.setName("TCP");
                protocol.setDefaultPortNumber(80);
                protocol.setProtocol("TCP");
                protocol.setMultiport(true);
                protocol.setMultiportRange("80, 5500-30000");
                protocols.add(protocol);
               protocol = new Protocol();
                protocol.setName("IKEV");
                protocol.setDefaultPortNumber(0);
                protocol.setProtocol("IKEV");
                protocols.add(protocol);
                protocol = new Protocol();
                protocol.setName("WireGuard");
                protocol.setDefaultPortNumber(0);
                protocol.setProtocol("WireGuard");
                protocols.add(protocol);
                filteredCountry.setProtocols(protocols);
                filteredCountry.setRecommendedProtocol(recommendedProtocol);
            }

            recommendedLocation.setCountry(filteredCountry);
        }

        return recommendedLocation;
    }

    /**
     * Same as getDefaultRecommendedLocation, except the policy country must be freemium and the
     * fallback is marked freemium with the extra TAG_FREEMIUM feature.
     */
    private Location getDefaultRecommendedLocationForFreemium() {
        Location recommendedLocation = null;

        if (offlineInventoryProvider.getDefaultCountryFromPolicy() != null && mCountryList != null) {
            com.lorrovia.core.models.Country filteredCountry = Linq.stream(mCountryList).where(item -> item.isFreemium() && item.getIsoCode().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountryFromPolicy().getIsoCode())).firstOrNull();
            if (filteredCountry != null) {
                recommendedLocation = new Location();
                recommendedLocation.setCountry(filteredCountry);
            }
        }

        // Fall back to a built-in United States location
        if (recommendedLocation == null) {
            recommendedLocation = new Location();
            com.lorrovia.core.models.Country filteredCountry = new com.lorrovia.core.models.Country();
            filteredCountry.setCountry("US");
            filteredCountry.setName("United States");
            filteredCountry.setIsoCode("US");
            filteredCountry.setLatitude(37.090240);
            filteredCountry.setLongitude(-95.712891);
            filteredCountry.setFreemium(true);
            filteredCountry.setSupportedFeatures(new ArrayList<>(Arrays.asList("PF", "OVPN_OBF", "QR", "TAG_FREEMIUM")));

            if (!filteredCountry.getSupportedFeatures().isEmpty()) {
                List<Feature> features = new ArrayList<>();
                for (int i = 0; i < filteredCountry.getSupportedFeatures().size(); i++) {
                    Feature feature = new Feature();
                    feature.setName(filteredCountry.getSupportedFeatures().get(i));
                    feature.setType("network");
                    feature.setActive(true);
                    features.add(feature);
                }
                filteredCountry.setFeatures(features);
            }

            if (mProtocolList != null) {
                filteredCountry.setProtocols(mProtocolList);
                Protocol recommendedProtocol = Linq.stream(mProtocolList).where(item->item.getProtocol().equalsIgnoreCase("TCP")).firstOrNull();
                if (recommendedProtocol != null) {
                    filteredCountry.setRecommendedProtocol(recommendedProtocol);
                }
            } else {
                List<Protocol> protocols = new ArrayList<>();
                Protocol recommendedProtocol;
                Protocol protocol;
                protocol = new Protocol();
                protocol.setName("UDP");
                protocol.setDefaultPortNumber(1210);
                protocol.setProtocol("UDP");
                protocol.setMultiport(true);
                protocol.setMultiportRange("53, 5500-30000");
                recommendedProtocol = protocol;
                protocols.add(protocol);
                protocol = new Protocol();
                protocol.setName("TCP");
                protocol.setDefaultPortNumber(80);
                protocol.setProtocol("TCP");
                protocol.setMultiport(true);
                protocol.setMultiportRange("80, 5500-30000");
                protocols.add(protocol);
               protocol = new Protocol();
               protocol.setName("IKEV");
               protocol.setDefaultPortNumber(0);
               protocol.setProtocol("IKEV");
               protocols.add(protocol);
                protocol = new Protocol();
                protocol.setName("WireGuard");
                protocol.setDefaultPortNumber(0);
                protocol.setProtocol("WireGuard");
                protocols.add(protocol);
                filteredCountry.setProtocols(protocols);
                filteredCountry.setRecommendedProtocol(recommendedProtocol);
            }

            recommendedLocation.setCountry(filteredCountry);
        }

        return recommendedLocation;
    }

    @Nullable
    private com.lorrovia.core.models.Country getClosestCountry(@NonNull IP2LocationResponse ip2LocationResponse, String protocol) {
        com.lorrovia.core.models.Country recommendedCountry = null;
        String country = ip2LocationResponse.getIso2();
        android.location.Location sourceLocation = new android.location.Location(country);
        // Latitude and longitude arrive as strings; a null or non-numeric value throws here.
        sourceLocation.setLatitude(Double.parseDouble(ip2LocationResponse.getLatitude()));
        sourceLocation.setLongitude(Double.parseDouble(ip2LocationResponse.getLongitude()));

        // Starting at Float.MAX_VALUE means the first qualifying country always wins; a strict
        // less-than keeps the earlier country when distances tie.
        float distance = Float.MAX_VALUE;
        if (mCountryList != null && !mCountryList.isEmpty()) {
            com.lorrovia.core.models.Country country1;
            android.location.Location destinationLocation;
            float closeDistance;
            for (int x = 0; x < mCountryList.size(); x++) {
                country1 = mCountryList.get(x);
                if (country1 != null && !country1.isVirtual()) {
                    destinationLocation = new android.location.Location(country1.getIsoCode());
                    destinationLocation.setLatitude(country1.getLatitude());
                    destinationLocation.setLongitude(country1.getLongitude());
                    closeDistance = sourceLocation.distanceTo(destinationLocation);
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        if (country1.isFreemium() && closeDistance < distance && Common.hasProtocols(country1.getProtocols(), protocol)) {
                            distance = closeDistance;
                            recommendedCountry = country1;
                        }
                    } else {
                        if (closeDistance < distance && Common.hasProtocols(country1.getProtocols(), protocol)) {
                            distance = closeDistance;
                            recommendedCountry = country1;
                        }
                    }
                }

            }
        }
        return recommendedCountry;
    }

    /**
     * recommendedCountry must not be null, since its cities are read without a check.
     */
    private com.lorrovia.core.models.City getClosestCity(IP2LocationResponse ip2LocationResponse, com.lorrovia.core.models.Country recommendedCountry, String protocol) {
        com.lorrovia.core.models.City recommendedCity = null;
        String cityOfCountry = ip2LocationResponse.getCountry();
        android.location.Location sourceLocation = new android.location.Location(cityOfCountry);
        sourceLocation.setLatitude(Double.parseDouble(ip2LocationResponse.getLatitude()));
        sourceLocation.setLongitude(Double.parseDouble(ip2LocationResponse.getLongitude()));
        float distance = Float.MAX_VALUE;

        List<com.lorrovia.core.models.City> cities = new ArrayList<>();
        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
            // Uses the country's own cities when it has any; otherwise filters mCityList by ISO
            // code, which requires mCityList to be loaded.
            if (recommendedCountry.getCities().isEmpty()) {
                cities = Linq.stream(mCityList).where(item -> item.isFreemium() && item.getCountry().equalsIgnoreCase(recommendedCountry.getIsoCode())).toList();
            } else {
                cities = recommendedCountry.getCities();
            }

        } else {
            if (recommendedCountry.getCities().isEmpty()) {
                cities = Linq.stream(mCityList).where(item -> item.getCountry().equalsIgnoreCase(recommendedCountry.getIsoCode())).toList();
            } else {
                cities = recommendedCountry.getCities();
            }
        }

        if (!cities.isEmpty()) {
            com.lorrovia.core.models.City city;
            android.location.Location destinationLocation;
            float closeDistance;
            for (int x = 0; x < cities.size(); x++) {
                city = cities.get(x);
                if (city != null) {
                    destinationLocation = new android.location.Location(city.getName());
                    destinationLocation.setLatitude(city.getLatitude());
                    destinationLocation.setLongitude(city.getLongitude());
                    closeDistance = sourceLocation.distanceTo(destinationLocation);
                    // The freemium check is repeated per city, because a country's own city list
                    // is not filtered by freemium status.
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        if (city.isFreemium() && closeDistance < distance && Common.hasProtocols(city.getProtocols(), protocol)) {
                            distance = closeDistance;
                            recommendedCity = city;
                        }
                    } else {
                        if (closeDistance < distance && Common.hasProtocols(city.getProtocols(), protocol)) {
                            distance = closeDistance;
                            recommendedCity = city;
                        }
                    }
                }
            }
        }
        return recommendedCity;
    }

    private Protocol findProtocol(String protocolName) {
        if (protocolName != null) {
            // mProtocolList must be loaded; the match on the protocol string ignores case and
            // returns the first hit or null.
            return Linq.stream(mProtocolList).where((p) -> p.getProtocol().equalsIgnoreCase(protocolName)).firstOrNull();
        } else {
            return null;
        }
    }

    private Boolean isOpenVpnProtocols(Protocol protocol) {
        // Only TCP and UDP count as OpenVPN; the protocol string must not be null.
        return protocol.getProtocol().equalsIgnoreCase("TCP") || protocol.getProtocol().equalsIgnoreCase("UDP");
    }

    private void getSourceCountry() {
        // Looked up only while disconnected; when connected, the IP would be the VPN server's and
        // give the wrong source country.
        if (getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED") && atomRepository != null) {
            atomRepository.getLocationFromIP(mApiUrls.getIpmanagement_ip2location(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), new Callback<IP2LocationResponse>() {
                @Override
                public void onSuccess(IP2LocationResponse object) {
                    updateUserSourceCountry(object);
                }

                @Override
                public void onError(AtomException exception) {
                    // Errors are only formatted into a local and dropped, so a failed lookup
                    // leaves the source country unchanged.
                    String error = "SourceCountry Error : " + exception.getMessage();
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    String error = "SourceCountry NetworkError : " + exception.getMessage();
                }
            });
        }
    }

    /**
     * Stores the location results on the shared ConnectionDetails before firing the event, since
     * the event carries that object.
     */
    private void sendRecommendedLocationEvent(IP2LocationResponse ip2LocationResponse, Location recommendedLocation, boolean isLocationAPISuccess) {
        ConnectionDetails.getConnectionDetails().setIp2LocationResponse(ip2LocationResponse);
        ConnectionDetails.getConnectionDetails().setRecommendedLocation(recommendedLocation);
        ConnectionDetails.getConnectionDetails().setLocationAPISuccess(isLocationAPISuccess);
        eventListener.onAnalyticsEvent("AnalyticsRecommendedLocationEvent", null, ConnectionDetails.getConnectionDetails());
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    private void getRemoteSmartConnect(CollectionCallback<InventorySmartConnect> callback) {
        if (atomRepository != null) {
            Map<String, String> queryParmas = new HashMap<>();
            queryParmas.put("sDeviceType", "android");
            queryParmas.put("iResellerId", String.valueOf(resellerId));
            // The query map is a HashMap instance, so the cast always succeeds.
            atomRepository.getSmartConnect(mApiUrls.getInventory_getSmartConnect(), mApiUrls.getAuthAccessToken(), (HashMap<String, String>) queryParmas, getDecAtomSecretKey(), new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {
                        mSmartConnectInventoryList = offlineInventoryProvider.getInventorySmartConnectFromInventory(inventoryBody);
                        List<InventorySmartConnect> iSmartConnect = new ArrayList<>(mSmartConnectInventoryList);
                        callback.onSuccess(iSmartConnect);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * Returns the OVPN configurations straight from the response without caching; a null body
     * leaves the callback uncalled.
     */
    private void getRemoteConfigurations(CollectionCallback<InventoryOvpnConfiguration> callback) {
        if (atomRepository != null) {
            atomRepository.getAllConfigurations(mApiUrls.getInventory_getConfiguration(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {
                        callback.onSuccess(inventoryBody.getOvpnConfiguration());
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * The protocol slug is sent only when a protocol is set. A null VerifyHost is dropped without
     * calling back.
     */
    private void remoteValidationForDedicatedIp(Callback<VerifyHost> callback) {
        if (atomRepository != null) {
            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("sUsername", vpnCredentials.getUsername());
            queryParams.put("sHost", vpnProperties.dedicatedHostName);
            if (vpnProperties.getProtocol() != null)
                queryParams.put("sProtocolSlug", vpnProperties.getProtocol().getProtocol());
            queryParams.put("sDeviceType","android");
             atomRepository.validateDedicatedIp(mApiUrls.getInventoryValidateDedicatedIp(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), queryParams, new Callback<VerifyHost>() {
                @Override
                public void onSuccess(VerifyHost verifyHost) {
                    if (verifyHost != null) {
                        callback.onSuccess(verifyHost);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * Unlike the other fetchers, a null response here is reported through onDialError with 5014
     * wrapping 5207 rather than through the callback, and network errors are passed to
     * callback.onError, not onNetworkError.
     */
    private void remoteValidationForMultipleDedicatedDNS(MultipleDedicatedDNSRequest multipleDedicatedDNSBody, CollectionCallback<MultipleDedicatedDNS> callback) {

        if (atomRepository != null) {


            atomRepository.validateMultipleDedicatedDNS(mApiUrls.getInventory_getProtocolHostConfiguration(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), multipleDedicatedDNSBody, new Callback<MultipleDedicatedDNSBody>() {
                @Override
                public void onSuccess(MultipleDedicatedDNSBody multipleDedicatedResponse) {
                    if (multipleDedicatedResponse != null) {
                        callback.onSuccess(multipleDedicatedResponse.getHosts());
                    } else {
                        AtomException exception = new AtomException(5014, Errors.getErrorMessage(5014), new AtomException(5207, Errors.getErrorMessage(5207)));
                        onDialError(exception, ConnectionDetails.getConnectionDetails(), "Disconnected");
                    }
                }

                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onError(exception);
                }
            });
        }
    }

    /**
     * Replaces both cached city lists from the response and remaps data centers onto the new
     * cities before handing back a copy, so the caller cannot change the cache. A null body leaves
     * the callback uncalled.
     */
    private void getRemoteCities(CollectionCallback<com.lorrovia.core.models.City> callback) {
        if (atomRepository != null) {
            atomRepository.getCities(mApiUrls.getInventory_getCities(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {
                        mCityInventoryList = offlineInventoryProvider.getInventoryCitiesFromInventory(inventoryBody);
                        mCityList = offlineInventoryProvider.getCitiesFromInventory(inventoryBody);
                        mapDataCentersToCities();
                        List<com.lorrovia.core.models.City> iCityList = new ArrayList<>(mCityList);
                        callback.onSuccess(iCityList);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * Replaces both cached channel lists and returns a copy; a null body leaves the callback
     * uncalled.
     */
    private void getRemoteChannels(CollectionCallback<Channel> callback) {
        if (atomRepository != null) {
            atomRepository.getChannels(mApiUrls.getInventory_getChannels(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new Callback<InventoryBody>() {
                @Override
                public void onSuccess(InventoryBody inventoryBody) {
                    if (inventoryBody != null) {
                        mChannelInventoryList = offlineInventoryProvider.getInventoryChannelsFromInventory(inventoryBody);
                        mChannelList = offlineInventoryProvider.getChannelsFromInventory(inventoryBody);
                        List<Channel> iChannelList = new ArrayList<>(mChannelList);
                        callback.onSuccess(iChannelList);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    callback.onError(exception);
                }
                @Override
                public void onNetworkError(AtomException exception) {
                    callback.onNetworkError(exception);
                }
            });
        }
    }

    /**
     * Data centers are fetched only once; after the first successful response the cached list is
     * returned without a network call. A null body leaves the callback uncalled and the cache
     * empty, so the next call retries.
     */
    private void getDataCenters(CollectionCallback<InventoryDataCenter> callback) {
        if (mInventoryDataCenterList == null) {
            if (atomRepository != null) {
                atomRepository.getDataCenters(mApiUrls.getInventory_getAllDatacenters(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), new Callback<InventoryBody>() {
                    @Override
                    public void onSuccess(InventoryBody inventoryBody) {
                        if (inventoryBody != null) {
                            // The inventory list is stored before the derived list and both
                            // mappings, since the mappings and the cache check above depend on it.
                            mInventoryDataCenterList = offlineInventoryProvider.getInventoryDataCentersFromInventory(inventoryBody);
                            mDataCenterList = offlineInventoryProvider.getDataCentersFromInventoryDataCenters(mInventoryDataCenterList);
                            // Countries and cities are both remapped so that either already-loaded
                            // list picks up the new data centers.
                            mapDataCentersToCountries();
                            mapDataCentersToCities();
                            callback.onSuccess(mInventoryDataCenterList);
                        }
                    }
                    @Override
                    public void onError(AtomException exception) {
                        callback.onError(exception);
                    }
                    @Override
                    public void onNetworkError(AtomException exception) {
                        callback.onNetworkError(exception);
                    }
                });
            }
        } else {
            callback.onSuccess(mInventoryDataCenterList);
        }
    }

    /**
     * Reports Connecting to all listeners, resets per-attempt state and then dials, optionally
     * after an internet check. vpnProperties is dereferenced after the first branch, so a null
     * value fails here.
     */
    private void startConnect(VPNProperties vpnProperties, Context context) {
        // Connection-over-connection time is measured from initiatingCOCTime to now; for any other
        // connection, including a null vpnProperties, it is recorded as 0.00.
        if (vpnProperties != null && vpnProperties.isConnectionOverConnection) {
            double totalTimeForCOC = Common.getTimesDifferenceInDouble(initiatingCOCTime, Common.getCurrentTime(Calendar.getInstance()));
            timeTaken.setTimeTakenToInitiateCOC(totalTimeForCOC);
            Common.printTestLog("Total time taken to Initiate COC: " + totalTimeForCOC);
        } else {
            timeTaken.setTimeTakenToInitiateCOC(0.00);
        }
        onStateChange("Connecting");
        // The listener list is a synchronized list, so iteration must hold its lock to avoid
        // concurrent modification while listeners are added or removed.
        synchronized (mVpnStateListeners) {
            for (VPNStateListener v : mVpnStateListeners) {
                v.onConnecting(vpnProperties, getAtomConfiguration());
            }
        }
        // Any failure resolving the protocol, including a null protocol, falls back to the
        // OPEN_VPN type rather than aborting the connect.
        try {
            vpnType = getVPNType(vpnProperties.getProtocol().getProtocol());
        } catch (Exception e) {
            vpnType = "OPEN_VPN";
        }
        Common.saveData(context, "start_time", Common.getCurrentTime(Calendar.getInstance()));
        Common.saveBoolean(mContext, "isReconnectingCalled", false);
        // These flags are reset before any connectivity check so that a previous cancel or UTB
        // attempt does not suppress this new connection.
        isLastConnectionWasUTB = false;
        mIsCancel = false;
        internetCheckTime = Common.getCurrentTime(Calendar.getInstance());

        // When doCheckInternetConnectivity is set, the state is first reported as the no-network
        // string and dialing waits for the probe; otherwise the internet-check time is recorded as
        // zero and connectVPN is called directly.
        if (vpnProperties.doCheckInternetConnectivity) {
            if (!mIsCancel) {
                onStateChange(mContext.getString(R.string.state_nonetwork));
                // The internet probe runs asynchronously with a 4000 timeout; mIsCancel is
                // rechecked inside the callback because a cancel can arrive while the check is
                // pending, and only an uncancelled attempt may dial or report error 5041.
                Common.internetConnectivityAvailable(mContext, 4000, AtomManager.getInstance().mApiUrls, vpnProperties, isNetworkAvailable -> {
                    if (!mIsCancel) {
                        timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
                        if (isNetworkAvailable) {
                            connectVPN(mContext, vpnProperties);
                        } else {
                            timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime, Common.getCurrentTime(Calendar.getInstance())));
                            AtomValidationException atomValidationException = new AtomValidationException(5041, Errors.getErrorMessage(5041), new ConnectException(Errors.getErrorMessage(5041)));
                            onDialError(atomValidationException, ConnectionDetails.getConnectionDetails(), "Disconnected");
                        }
                    }
                });
            }
        } else {
            timeTaken.setTimeTakenToCheckInternet(0.00);
            if (!mIsCancel) {
                connectVPN(mContext, vpnProperties);
            }
        }
    }
    /**
     * Status checks compare case-insensitively against the reported state string.
     */
    private boolean isVPNAlreadyConnected(Context context) {
        return getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED");
    }

    private boolean isVPNDisconnected() {
        return getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED");
    }

    private boolean isVPNDisconnecting(Context context) {
        return getCurrentVpnStatus(context).equalsIgnoreCase("DISCONNECTING");
    }

    private boolean isVPNPaused() {
        return getCurrentVpnStatus(mContext).equalsIgnoreCase("PAUSED");
    }

    /**
     * Dialing goes through the LaunchVPN activity with the profile UUID; a new task flag is needed
     * because the context may not be an activity. Nothing starts after a cancel.
     */
    private void startDialing(Context context) {
        if (!mIsCancel) {
            Intent mIntent = new Intent(context, LaunchVPN.class);
            mIntent.setAction(Intent.ACTION_MAIN);
            mIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", ovpnProfile.getUUID().toString());
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        }

    }

    /**
     * Builds an id-to-data-center lookup, skipping null entries. A later entry with the same id
     * replaces an earlier one.
     */
    private HashMap<Integer, InventoryDataCenter> getDataCentersHashMap(List<InventoryDataCenter> inventoryDataCenterList) {
        HashMap<Integer, InventoryDataCenter> dataCentersHashMap = new HashMap<>();
        for (InventoryDataCenter dc : inventoryDataCenterList) {
            InventoryDataCenter inventoryDataCenter;
            if ((inventoryDataCenter = dc) != null) {
                dataCentersHashMap.put(dc.getId(), dc);
            }
        }
        return dataCentersHashMap;
    }

    /**
     * Fetches the access token and, on success with a reseller id, stores it and loads remote
     * data. Errors, and any exception while parsing the id, are ignored, leaving resellerId
     * unchanged.
     */
    private void getAccessToken(String key) {
        atomRepository.getAccessToken(mApiUrls.getAuthAccessToken(), key, new Callback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken responseObject) {
                if (responseObject.getResellerId() != null)
                    try {
                        // getSourceCountry runs before the reseller id is parsed, so it happens
                        // even if parsing later throws.
                        getSourceCountry();
                        int previousResellerId = resellerId;
                        resellerId = Integer.parseInt(responseObject.getResellerId());
                        ConnectionDetails.getConnectionDetails().setResellerId(resellerId);
                        AutomationLogs.INSTANCE.printResellerID(resellerId);
                        // The S3 data, remote config and policy JSON are loaded unless this same
                        // reseller was already validated on launch, avoiding a second load.
                        if (!isResellerValidatedOnLaunch || resellerId != previousResellerId) {
                            getLocalDataFromS3Url(resellerId);
                            getRemoteConfigFromS3(resellerId);
                            getPolicyJson(resellerId);
                        }

                    } catch (Exception exception) {
                    }
            }

            @Override
            public void onError(AtomException exception) {
            }


            @Override
            public void onNetworkError(AtomException exception) {
            }
        });
    }

    /**
     * Stores the policy in memory and writes it to policy.json only when both the response and
     * mContext are non-null; failures leave any earlier policy in place.
     */
    private void getPolicyJson(int resellerId) {
        if (atomVPNRepository != null) {
            atomVPNRepository.getPolicyJson(resellerId, new Callback<PolicyJsonResponse>() {
                @Override
                public void onSuccess(PolicyJsonResponse object) {
                    if (object != null&&mContext!=null) {
                        policyJson=object;
                        offlineInventoryProvider.savePolicyJsonToLocal(mContext, "policy.json", object);
                    }
                }
                @Override
                public void onError(AtomException exception) {
                    exception.getMessage();
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    exception.getMessage();
                }
            });
        }
    }

    /**
     * Fetches the reseller's inventory JSON, caches it as localdata.json, loads it into memory,
     * then optionally pings data centers, scans a UDP port and refreshes analytics. Does nothing
     * when the repository was not injected; a null body is ignored.
     */
    private void getLocalDataFromS3Url(int resellerId) {
        if (atomVPNRepository != null) {
            atomVPNRepository.getLocaldataJson(resellerId, new Callback() {
                @Override
                public void onSuccess(Object body) {
                    if (body != null) {
                        try {
                            InventoryResponse response = Common.getObjectFromGSON(Common.getJSON(body, LinkedTreeMap.class), InventoryResponse.class);
                            // A response for another reseller is never written to disk; it falls
                            // through to the per-list API population instead.
                            if (isValidResellerId(response))
                                AsyncTask.execute(new Task() {
                                    @Override
                                    public Object doInBackground() {
                                        try {
                                            // The write happens on a background thread; any
                                            // failure is swallowed and signalled by returning
                                            // null, which makes onSuccess skip every follow-up
                                            // step.
                                            offlineInventoryProvider.saveContentToLocalAppFile(mContext, Common.getJSON(response), "localdata.json");
                                            return "success";
                                        } catch (Exception e) {
                                            // do nothing
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess(Object result) {
                                        // A null result means the local file was not written, so
                                        // the in-memory inventory is left as it was.
                                        if (result != null) {
                                            offlineInventoryProvider.populateInventoryFromLocal(offlineInventoryProvider.getLocalFileData());

                                            // Pinging and the connectivity listener are set up
                                            // only until one ping optimization has succeeded;
                                            // later inventory refreshes skip both.
                                            if (!isPingOptimizationSuccessful) {
                                                pingAllDataCenters();
                                                // The listener is registered with the static
                                                // singleton rather than this callback's outer
                                                // instance, so sInstance must be set before this
                                                // point.
                                                mInternetAvailabilityChecker.addInternetConnectivityListener(AtomManager.sInstance);
                                            }

                                            // The port scan runs only while the VPN is
                                            // disconnected, so probing ports never competes with a
                                            // live tunnel.
                                            if (getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED")) {
                                                if (mProtocolInventoryList != null && mAcknowledgementServerInventoryList != null) {
                                                    InventoryProtocol inventoryProtocol = Linq.stream(mProtocolInventoryList)
                                                            .where((InventoryProtocol protocol) -> protocol.getProtocol().equalsIgnoreCase("UDP"))
                                                            .firstOrNull();
                                                    if (inventoryProtocol != null) {
                                                        // Only the first acknowledgement server's DNS is
                                                        // probed; an empty list here throws
                                                        // IndexOutOfBoundsException, which the outer catch
                                                        // turns into a populateInventoryFromAPI() call.
                                                        new PortManager(mContext, mAcknowledgementServerInventoryList.get(0).getDns(), inventoryProtocol, new PortSearchInterface() {
                                                            @Override
                                                            public void onScanSuccess(int port) {
                                                                // The scanned UDP port is kept before re-pinging, so
                                                                // the second pass over the data centers can use it.
                                                                updScannedPort = port;
                                                                pingAllDataCenters();
                                                            }

                                                            @Override
                                                            public void onScanFail() {

                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            if (mAtomConfiguration != null && mAtomConfiguration.isAnalyticsEnabled()) {
                                                // The analytics client is rebuilt only when the key
                                                // has changed, compared ignoring case, so repeated
                                                // refreshes with the same key reuse one MixpanelAPI
                                                // instance.
                                                if (lastMPKey == null || !lastMPKey.equalsIgnoreCase(getMPKey())) {
                                                    lastMPKey = getMPKey();
                                                    MPAnalyticsManager.setInstance(MixpanelAPI.getInstance(mContext, getDecryptedMPKey(lastMPKey), false));
                                                }

                                                if (mpEventsList != null) {
                                                    MPValidator.saveMPEvents(mContext, mpEventsList);
                                                    MPValidator.build(mContext);
                                                }
                                            }
                                        }
                                    }
                                });
                            else {
                                // Both the reseller mismatch and any exception while parsing or
                                // scheduling end here, so the API path is the fallback for a bad
                                // local-data payload.
                                populateInventoryFromAPI();
                            }
                        } catch (Exception e) {
                           populateInventoryFromAPI();
                        }
                    }
                }

                // When local data cannot be fetched, only the analytics event list is refreshed;
                // the inventory itself is not rebuilt here.
                @Override
                public void onError(AtomException error) {
                    getMPEvents(new CollectionCallback<String>() {
                        @Override
                        public void onSuccess(List<String> collection) {
                            // A null collection keeps the previous mpEventsList; errors from
                            // getMPEvents are ignored.
                            if (collection != null) {
                                mpEventsList = collection;
                                MPValidator.saveMPEvents(mContext, mpEventsList);
                                MPValidator.build(mContext);
                            }
                        }

                        @Override
                        public void onError(AtomException error) {
                        }

                        @Override
                        public void onNetworkError(AtomException error) {
                        }
                    });
                }

                @Override
                public void onNetworkError(AtomException error) {
                    getMPEvents(new CollectionCallback<String>() {
                        @Override
                        public void onSuccess(List<String> collection) {
                            if (collection != null) {
                                mpEventsList = collection;
                                MPValidator.saveMPEvents(mContext, mpEventsList);
                                MPValidator.build(mContext);
                            }
                        }

                        @Override
                        public void onError(AtomException error) {
                        }

                        @Override
                        public void onNetworkError(AtomException error) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches the remote config, caches it as remoteconfig.json and publishes it to
     * AtomController.mStatus. Every error and every failed write leaves the existing config
     * unchanged.
     */
    private void getRemoteConfigFromS3(int resellerId) {
        if (atomVPNRepository != null) {
            atomVPNRepository.getRemoteConfigJson(resellerId, new Callback<Object>() {
                @Override
                public void onSuccess(Object body) {
                    if (body != null) {
                        RemoteConfigResponse response = Common.getObjectFromGSON(Common.getJSON(body, LinkedTreeMap.class), RemoteConfigResponse.class);
                        // Content that does not deserialize is never saved, so a malformed payload
                        // cannot replace the cached remoteconfig.json.
                        if (offlineInventoryProvider.isJsonDeSerialized(Common.getJSON(response), "remoteconfig.json")) {
                            AsyncTask.execute(new Task() {
                                @Override
                                public Object doInBackground() {
                                    try {
                                        offlineInventoryProvider.saveContentToLocalAppFile(mContext, Common.getJSON(response), "remoteconfig.json");
                                        return "success";
                                    } catch (Exception e) {
                                        // do nothing
                                    }
                                    return null;
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    if (result != null) {
                                        offlineInventoryProvider.populateRemoteConfig(offlineInventoryProvider.getRemoteConfigData());
                                        // Populating must come before this call, because
                                        // getRemoteConfig() reads what populateRemoteConfig just
                                        // set.
                                        AtomController.mStatus.setRemoteConfig(offlineInventoryProvider.getRemoteConfig());
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(AtomException error) {
                }

                @Override
                public void onNetworkError(AtomException error) {
                }
            });
        }
    }

    /**
     * Fills only the lists that are still null, so lists already loaded from local data are not
     * fetched again. Each branch depends on whether that one list is null.
     */
    private void populateInventoryFromAPI() {
        if (mProtocolList == null)
            populateProtocols();
        if (mDataCenterList == null)
            populateDataCenters();
        if (mCountryList == null)
            populateCountries();
        if (mOvpnConfigurationList == null)
            populateConfigurations();
        if (mCityList == null)
            populateCities();
        if (mChannelList == null)
            populateChannels();
        if (mSmartConnectInventoryList == null)
            populateSmartConnect();
        if (mAcknowledgementServerInventoryList == null)
            populateAcknowledgmentServers();
    }

    /**
     * The country list is rebuilt only when both the data-center and country inventories are
     * non-empty; otherwise mCountryList keeps its current value, possibly null.
     */
    private void mapDataCentersToCountries() {
        if (mInventoryDataCenterList != null && !mInventoryDataCenterList.isEmpty())
            if (mCountryInventoryList != null && !mCountryInventoryList.isEmpty())
                mCountryList = offlineInventoryProvider.getCountriesFromInventoryCountries(mCountryInventoryList);
    }

    /**
     * Follows the same rule as the country mapping: both inventories must be non-empty or
     * mCityList is left untouched.
     */
    private void mapDataCentersToCities() {
        if (mInventoryDataCenterList != null && !mInventoryDataCenterList.isEmpty())
            if (mCityInventoryList != null && !mCityInventoryList.isEmpty())
                mCityList = offlineInventoryProvider.getCityFromInventoryCities(mCityInventoryList);
    }

    /**
     * Fetches the API URLs, stores them both application-wide and on this instance, then updates
     * the configuration built from them.
     */
    private void getApiUrlsFromS3Url(Application application) {
        if (atomVPNRepository != null) {
            atomVPNRepository.getApiUrls(new Callback<ApiUrls>() {
                @Override
                public void onSuccess(ApiUrls apiUrls) {
                    if (apiUrls != null) {
                        ApiUrls.setInstance(application, apiUrls);
                        mApiUrls = apiUrls;
                        // This must come before the analytics check, because getMPKey() may depend
                        // on the updated configuration.
                        setAtomConfiguration(mAtomConfiguration, apiUrls);
                        // mAtomConfiguration is dereferenced without a null check here, unlike in
                        // the local-data path, so it must be set before these URLs arrive.
                        if (mAtomConfiguration.isAnalyticsEnabled()) {
                            if (lastMPKey == null || !lastMPKey.equalsIgnoreCase(getMPKey())) {
                                lastMPKey = getMPKey();
                                MPAnalyticsManager.setInstance(MixpanelAPI.getInstance(mContext, getDecryptedMPKey(lastMPKey), false));
                            }
                        }
                    }
                }

                @Override
                public void onError(AtomException error) {
                }

                @Override
                public void onNetworkError(AtomException error) {
                }
            });
        }
    }

    private synchronized void setupPropertiesToVpnProfile(Context context, Server server) {
        StatusListener.mConnectToServerStartTime =
                Common.getCurrentTime(Calendar.getInstance());
        ConnectionDetails connectionDetails = setConnectionDetails(server, vpnProperties);
        setCountryCityChannelProtocolNameToConnectionDetails(vpnProperties);
        mConnectedServer = server;
        if(server!=null) {
            UtilsKt.logD("Dialing with: " + server.getProtocol() + " : " + server.getCountry() + " : " + server.getHost() + " : " + server.getProtocolIP(), "Tag");
        }
        mLastDialedHostServerType = server.getServerType();
        mLastDialedHostMethod = server.getSpeedTestMethod();
        mLastDialedHost = server.getHost();
        switch (server.getProtocol()) {
            case "IKEV":
                vpnType = "STRONG_SWAN";
                String serverIP;
                String hostname = server.getHost();
                if(TextUtils.isEmpty(server.getProtocolIP())){
                    serverIP =  hostname;
                }else{
                    serverIP = server.getProtocolIP();
                }
                ConnectionDetails.getConnectionDetails().setOVPNConfigVersion("");
                ConnectionDetails.getConnectionDetails().setDialedPort(0);
                String method = server.getSpeedTestMethod();
                if(method.equalsIgnoreCase("LFO"))
                {
                    server.setServerType("linux");
                }
                if(!TextUtils.isEmpty(serverIP)) {
                    ConnectionDetails.getConnectionDetails().setDialedServer(serverIP);
                }

                if (server.getServerType() != null && server.getServerType().equalsIgnoreCase("linux")) {
                    try {
                        if(mIsCancel)
                            return;
                        List<Protocol> list = mProtocolList;
                        if( list != null) {
                            Protocol protocol = Linq.stream(list).where(item -> isIkev(item)).firstOrNull();
                            if(protocol != null){
                                ConnectionDetails.getConnectionDetails().setProtocol(protocol);
                            }
                        }
                        AutomationLogs.INSTANCE.printIKEVDialingServer(serverIP);
                        mIkev2Profile.setUsername(vpnCredentials.getUsername());
                        mIkev2Profile.setPassword(vpnCredentials.getPassword());
                        mIkev2Profile.setGateway(serverIP);
                        mIkev2Profile.setSplitTunneling(2);
                        applyByPassLocalLANOnIKEv2();
                        if(!TextUtils.isEmpty(vpnProperties.vpnRemoteIdentifier)) {
                            mIkev2Profile.setRemoteId(vpnProperties.vpnRemoteIdentifier);
                        }
                        applySplitTunnelingToVPNProfiles(context);
                        try {
                            mDataSource = new VpnProfileDataSource(context);
                            mDataSource.open();
                            mDataSource.updateVpnProfile(mIkev2Profile);
                            if (vpnProperties.isTriggeredFromBackground || numOfRunningActivities <= 0) {
                                ContextCompat.startForegroundService(context, new Intent(context, LaunchIkevVpnService.class));
                            } else {
                                Intent strongSwanService = new Intent(context, LaunchIkevVpn.class);
                                strongSwanService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(strongSwanService);
                            }
                            startIKEVConnectionTimer();
                        } catch (Exception e) {
                            onDialError(new AtomException(5057, Errors.getErrorMessage(5057), new AtomException(5191, e.getMessage() == null ? "" : e.getMessage())), connectionDetails, "Disconnected");
                            stopIKEVConnectionTimer();
                        } finally {
                            if (mDataSource != null) {
                                mDataSource.close();
                            }
                        }
                    } catch (Exception e) {
                        onDialError(new AtomException(5057, Errors.getErrorMessage(5057), new AtomException(5192, e.getMessage() == null ? "" : e.getMessage())), connectionDetails, "Disconnected");
                    }
                } else {
                    Server newServer = getLinuxServer();
                    if( newServer != null) {
                        setupPropertiesToVpnProfile(context, newServer);
                    }else{
                        onDialError(new AtomException(5057, Errors.getErrorMessage(5057), new AtomException(5193, "No linux server found")), connectionDetails, "Disconnected");
                    }
                }
                break;

            case "UDP":
            case "TCP":
                vpnType = "OPEN_VPN";

                applyDefaultPortsForOBF(server);

                if (server.getHost() != null) {
                    ConnectionDetails.getConnectionDetails().setDialedServer(server.getHost());
                }
                if (!TextUtils.isEmpty(server.getConfiguration())) {
                    vpnProfileSetup(context, PROFILE_NAME, server);
                } else {

                    Connection conn = ovpnProfile.mConnections[ovpnProfile.mConnections.length - 1];
                    conn.mUseUdp = server.getProtocol().equals("UDP");
                    if (!TextUtils.isEmpty(server.getHost())) {
                        conn.mServerName = server.getHost();
                    }
                    if (server.getMultiPort() == 1 && !TextUtils.isEmpty(server.getPortNumber())) {
                        if (!TextUtils.isEmpty(server.getPortNumber())) {
                            try {
                                if (Integer.parseInt(server.getPortNumber()) > 0) {
                                    conn.mServerPort = server.getPortNumber();
                                } else {
                                    conn.mServerPort = conn.mUseUdp ? "53" : "80";
                                    server.setPortNumber(conn.mServerPort);
                                }
                            } catch (Exception e) {

                            }
                        }

                    } else {
                        conn.mServerPort = conn.mUseUdp ? "53" : "80";
                        server.setPortNumber(conn.mServerPort);
                    }
                    try {
                        if (!TextUtils.isEmpty(server.getPortNumber()) && Integer.parseInt(server.getPortNumber()) > 0) {
                            ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(server.getPortNumber()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(server.getServerType() != null && server.getServerType().equalsIgnoreCase("linux")){
                        ovpnProfile.mCaFilename = "[[INLINE]]-----BEGIN CERTIFICATE-----\nMIIE6DCCA9CgAwIBAgIJAMjXFoeo5uSlMA0GCSqGSIb3DQEBCwUAMIGoMQswCQYD\nVQQGEwJISzEQMA4GA1UECBMHQ2VudHJhbDELMAkGA1UEBxMCSEsxGDAWBgNVBAoT\nD1NlY3VyZS1TZXJ2ZXJDQTELMAkGA1UECxMCSVQxGDAWBgNVBAMTD1NlY3VyZS1T\nZXJ2ZXJDQTEYMBYGA1UEKRMPU2VjdXJlLVNlcnZlckNBMR8wHQYJKoZIhvcNAQkB\nFhBtYWlsQGhvc3QuZG9tYWluMB4XDTE2MDExNTE1MzQwOVoXDTI2MDExMjE1MzQw\nOVowgagxCzAJBgNVBAYTAkhLMRAwDgYDVQQIEwdDZW50cmFsMQswCQYDVQQHEwJI\nSzEYMBYGA1UEChMPU2VjdXJlLVNlcnZlckNBMQswCQYDVQQLEwJJVDEYMBYGA1UE\nAxMPU2VjdXJlLVNlcnZlckNBMRgwFgYDVQQpEw9TZWN1cmUtU2VydmVyQ0ExHzAd\nBgkqhkiG9w0BCQEWEG1haWxAaG9zdC5kb21haW4wggEiMA0GCSqGSIb3DQEBAQUA\nA4IBDwAwggEKAoIBAQDluufhyLlyvXzPUL16kAWAdivl1roQv3QHbuRshyKacf/1\nEr1JqEbtW3Mx9Fvr/u27qU2W8lQI6DaJhU2BfijPe/KHkib55mvHzIVvoexxya26\nnk79F2c+d9PnuuMdThWQO3El5a/i2AASnM7T7piIBT2WRZW2i8RbfJaTT7G7LP7O\npMKIV1qyBg/cWoO7cIWQW4jmzqrNryIkF0AzStLN1DxvnQZwgXBGv0CwuAkfQuNS\nLu0PQgPp0PhdukNZFllv5D29IhPr0Z+kwPtrAgPQo+lHlOBHBMUpDT4XChTPeAvM\naUSBsqmonAE8UUHEabWrqYN/kWNHCNkYXMkiVmK1AgMBAAGjggERMIIBDTAdBgNV\nHQ4EFgQU456ijsFrYnzHBShLAPpOUqQ+Z2cwgd0GA1UdIwSB1TCB0oAU456ijsFr\nYnzHBShLAPpOUqQ+Z2ehga6kgaswgagxCzAJBgNVBAYTAkhLMRAwDgYDVQQIEwdD\nZW50cmFsMQswCQYDVQQHEwJISzEYMBYGA1UEChMPU2VjdXJlLVNlcnZlckNBMQsw\nCQYDVQQLEwJJVDEYMBYGA1UEAxMPU2VjdXJlLVNlcnZlckNBMRgwFgYDVQQpEw9T\nZWN1cmUtU2VydmVyQ0ExHzAdBgkqhkiG9w0BCQEWEG1haWxAaG9zdC5kb21haW6C\nCQDI1xaHqObkpTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQCvga2H\nMwOtUxWH/inL2qk24KX2pxLg939JNhqoyNrUpbDHag5xPQYXUmUpKrNJZ0z+o/Zn\nNUPHydTSXE7Z7E45J0GDN5E7g4pakndKnDLSjp03NgGsCGW+cXnz6UBPM5FStFvG\ndDeModeSUyoS9fjk+mYROvmiy5EiVDP91sKGcPLR7Ym0M7zl2aaqV7bb98HmMoBO\nxpeZQinof67nKrCsgz/xjktWFgcmPl4/PQSsmqQD0fTtWxGuRX+FzwvF2OCMCAJg\np1RqJNlk2g50/kBIoJVPPCfjDFeDU5zGaWGSQ9+z1L6/z7VXdjUiHL0ouOcHwbiS\n4ZjTr9nMn6WdAHU2\n-----END CERTIFICATE-----";

                    }else{
                        ovpnProfile.mCaFilename = "[[INLINE]]-----BEGIN CERTIFICATE-----\nMIIEoTCCA4mgAwIBAgIJANysBdFD6U2oMA0GCSqGSIb3DQEBBQUAMIGRMQswCQYD\nVQQGEwJISzELMAkGA1UECBMCSEsxETAPBgNVBAcTCEhvbmdLb25nMRAwDgYDVQQK\nEwdQdXJlVlBOMQswCQYDVQQLEwJJVDEQMA4GA1UEAxMHUHVyZVZQTjEQMA4GA1UE\nKRMHUHVyZVZQTjEfMB0GCSqGSIb3DQEJARYQbWFpbEBob3N0LmRvbWFpbjAeFw0x\nNDA0MTAwNzI5NDlaFw0yNDA0MDcwNzI5NDlaMIGRMQswCQYDVQQGEwJISzELMAkG\nA1UECBMCSEsxETAPBgNVBAcTCEhvbmdLb25nMRAwDgYDVQQKEwdQdXJlVlBOMQsw\nCQYDVQQLEwJJVDEQMA4GA1UEAxMHUHVyZVZQTjEQMA4GA1UEKRMHUHVyZVZQTjEf\nMB0GCSqGSIb3DQEJARYQbWFpbEBob3N0LmRvbWFpbjCCASIwDQYJKoZIhvcNAQEB\nBQADggEPADCCAQoCggEBAJYqtUkQTlf/pHcGXuuII8S3pfI0fwFbs7l/1RP3nX3n\nv1vyuvLi7h0jWsgJU0XM7LJywiRFJ8zsMLH7KZnIg7bscb50GY75WIq7C2NnWnnS\n7zzyCCm2XD/2xZPym2lVRytpnWJbpemSS6Hdz7xI3q2FmixuBa1t5FeKsXfeaGGg\n+ohwLvamnGHJYUYu3Nu0EWVzzy5wgT0c2C5jleGxl3kxRimD8FpnlAVdqyt0ib/f\nf9XanaotSopIHUZmpYjT+udRC2+harlNKvOXYgDRl1mpimCvlzEWpZAo8dyBCxWl\nxlBIT8OA8rimGi1XviknuOlWu2cGi13Ug8mCG0MjOQ0CAwEAAaOB+TCB9jAdBgNV\nHQ4EFgQUt+1vJ2X2ho12PUDhdo2CsSHYXbYwgcYGA1UdIwSBvjCBu4AUt+1vJ2X2\nho12PUDhdo2CsSHYXbahgZekgZQwgZExCzAJBgNVBAYTAkhLMQswCQYDVQQIEwJI\nSzERMA8GA1UEBxMISG9uZ0tvbmcxEDAOBgNVBAoTB1B1cmVWUE4xCzAJBgNVBAsT\nAklUMRAwDgYDVQQDEwdQdXJlVlBOMRAwDgYDVQQpEwdQdXJlVlBOMR8wHQYJKoZI\nhvcNAQkBFhBtYWlsQGhvc3QuZG9tYWluggkA3KwF0UPpTagwDAYDVR0TBAUwAwEB\n/zANBgkqhkiG9w0BAQUFAAOCAQEAAhLQQmkKWJdyGqgMSKOWXSKN2WXTDjIdb9bK\nQ8uHeq0LYCcPoRh8VYJg2X4UWR/KO9pKaG+iZJw4Jqz4GQJjjJLKHfsWwj790ay0\n7U5KT08qmxFaxZUYn663H9b0+Zud1spTsTJjVe1eoRk6IDbbB4OMUzN9zyWEn6er\nxi6llIAjQX1qtlBQasmTAbRtbSsCsZAxL2kXysULIdLrQP0iTgMQqqkv5zvpdEKN\n3ciKCd8OHEhHOlAwA0/DNy3dg3Et0F2hNMDJhqMpxXsbKtGJ/rzGXQF2geEVzLZA\no42I1wBOSZLTX1fO1gl3gAGS9aYg5o31rrpBKzQewitJgIuc+Q==\n-----END CERTIFICATE-----";
                    }
                }

                try {

                    if (vpnCredentials != null && !TextUtils.isEmpty(vpnCredentials.getUsername()) && !TextUtils.isEmpty(vpnCredentials.getPassword())) {
                        ovpnProfile.mUsername = vpnCredentials.getUsername();
                        ovpnProfile.mPassword = vpnCredentials.getPassword();
                        applySplitTunnelingToVPNProfiles(context);


                        if (server.getConfigurationVersion() != null && server.getConfigurationVersion().equalsIgnoreCase("1.0")) {
                            ovpnProfile.mUseCustomConfig = true;
                            ovpnProfile.mCustomConfigOptions = "tls-cipher DEFAULT:@SECLEVEL=0";
                        }


                        ovpnProfile.mServerName = server.getHost();
                        ovpnProfile.mServerPort = server.getPortNumber();


                        if (mProtocolList != null) {
                            Protocol protocol = Linq.stream(mProtocolList).where(item -> isProtocolOfServerIgnoringCase(server, item)).firstOrNull();
                            if (protocol != null) {
                                ConnectionDetails.getConnectionDetails().setProtocol(protocol);
                                if (ConnectionDetails.getConnectionDetails().getConnectionType() == ConnectionType.COUNTRY) {
                                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(protocol.getProtocol() != null && vpnProperties.getCountry() != null && vpnProperties.getCountry().getRecommendedProtocol() != null && protocol.getProtocol().equalsIgnoreCase(vpnProperties.getCountry().getRecommendedProtocol().getProtocol()));
                                }
                                if (ConnectionDetails.getConnectionDetails().getConnectionType() == ConnectionType.CITY) {
                                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(protocol.getProtocol() != null && vpnProperties.getCity() != null && vpnProperties.getCity().getRecommendedProtocol() != null && protocol.getProtocol().equalsIgnoreCase(vpnProperties.getCity().getRecommendedProtocol().getProtocol()));
                                }
                                if (ConnectionDetails.getConnectionDetails().getConnectionType() == ConnectionType.CHANNEL) {
                                    ConnectionDetails.getConnectionDetails().setDialedWithRecommendedProtocol(protocol.getProtocol() != null && vpnProperties.getChannel() != null && vpnProperties.getChannel().getRecommendedProtocol() != null && protocol.getProtocol().equalsIgnoreCase(vpnProperties.getChannel().getRecommendedProtocol().getProtocol()));
                                }
                            }
                        }

                        ovpnProfile.mUseUdp = ConnectionDetails.getConnectionDetails().getProtocol().getName().equalsIgnoreCase("UDP");


                        //Adding explicit-exit-notify for UDP and clearing the custom options for TCP
                        if (ovpnProfile.mUseUdp) {
                            ovpnProfile.mUseCustomConfig = true;
                            Connection conn1 = ovpnProfile.mConnections[0];
                            conn1.mUseCustomConfig = true;
                            conn1.mCustomConfiguration = "explicit-exit-notify 2";
                        } else {
                            ovpnProfile.mCustomConfigOptions = "";
                        }

                        applyByPassLocalLANOnOVPN();



                        getVpnProfileManger(context).saveProfile(context, ovpnProfile);
                        if(Utils.INSTANCE.getInternetInfo(mContext).isConnected()){
                            if (vpnProperties.isTriggeredFromBackground || numOfRunningActivities <= 0) {
                                Intent startVPN = new Intent(context, LaunchVPNService.class);
                                startVPN.setAction(Intent.ACTION_MAIN);
                                startVPN.putExtra("de.blinkt.openvpn.shortcutProfileUUID", ovpnProfile.getUUID().toString());
                                ContextCompat.startForegroundService(context, startVPN);
                            } else {
                                startDialing(context);
                            }
                        }else{
                            onDialError(new AtomException(5041, Errors.getErrorMessage(5041)), connectionDetails, "Disconnected");
                        }

                    } else {
                        onDialError(new AtomException(5034, Errors.getErrorMessage(5034)), connectionDetails, "Disconnected");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(5087, Errors.getErrorMessage(5087))), connectionDetails, "Disconnected");
                }
                break;

            case "WireGuard":
                vpnType = "WIRE_GUARD";
                if(mProtocolList != null) {
                    Protocol protocol2 = Linq.stream(mProtocolList).where(item -> isWireGuard(item)).firstOrNull();
                    if (protocol2 != null) {
                        ConnectionDetails.getConnectionDetails().setProtocol(protocol2);
                    }
                }
                applySplitTunnelingToVPNProfiles(context);
                connectWireGuard(server);
                break;

            default:
                onDialError(new AtomException(5042, Errors.getErrorMessage(5042)), connectionDetails, "Disconnected");
                break;
        }
    }

    private void startIKEVConnectionTimer() {
        // Only one timer runs at a time; a second call while a timer exists neither restarts nor
        // extends it.
        if (iKEVConnectionTimer == null) {
            // Default timeout is 15000 ms; a remote config replaces it with its seconds value
            // times 1000, e.g. 20 becomes 20000 ms.
            int timeoutForIKEV = 15000;
            if (offlineInventoryProvider != null && offlineInventoryProvider.getRemoteConfig() != null) {
                timeoutForIKEV = offlineInventoryProvider.getRemoteConfig().getTimeoutForIKEVInSeconds() * 1000;
            }
            iKEVConnectionTimer = new CountDownTimer(timeoutForIKEV, 1000) {
                @Override
                public void onTick(long l) {
                    // Each one-second tick checks whether IKEv2 has connected and cancels the
                    // timer early so onFinish never redials.
                    if (mIkevStateService != null) {
                        if (mIkevStateService.getState() == VpnStateService.State.CONNECTED) {
                            stopIKEVConnectionTimer();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // When time runs out without a connection, the timer is cleared before
                    // redialing so a later dial can start a fresh one.
                    if (mIkevStateService != null) {
                        if (mIkevStateService.getState() != VpnStateService.State.CONNECTED) {
                            stopIKEVConnectionTimer();
                            tryRedialing(mContext, new AtomException(5132, Errors.getErrorMessage(5132)), ConnectionDetails.getConnectionDetails());
                        }
                    }
                }
            };
            iKEVConnectionTimer.start();
        }
    }

    private void stopIKEVConnectionTimer() {
        if (iKEVConnectionTimer != null) {
            iKEVConnectionTimer.cancel();
            iKEVConnectionTimer = null;
        }
    }

    private void applyDefaultPortsForOBF(Server server) {
        try {
            if (server.getOvpnObf() == 1 && server.getProtocol().equalsIgnoreCase("UDP")) {
                if (server.getPortNumber().equalsIgnoreCase("0") || server.getPortNumber().equalsIgnoreCase("53") || server.getPortNumber().equalsIgnoreCase("1194")) {
                    if (offlineInventoryProvider.getRemoteConfig().getDefaultPortForObfuscatedUDP() > 0)
                        server.setPortNumber(String.valueOf(offlineInventoryProvider.getRemoteConfig().getDefaultPortForObfuscatedUDP()));
                }
            } else if (server.getOvpnObf() == 1 && server.getProtocol().equalsIgnoreCase("TCP")) {
                if (server.getPortNumber().equalsIgnoreCase("0") || server.getPortNumber().equalsIgnoreCase("80")) {
                    if (offlineInventoryProvider.getRemoteConfig().getDefaultPortForObfuscatedTCP() > 0)
                        server.setPortNumber(String.valueOf(offlineInventoryProvider.getRemoteConfig().getDefaultPortForObfuscatedTCP()));
                }
            }
        } catch (Exception e) {
        }
    }

    private void reconnectIkevVPN(Context context) {
        try {
            // A cancelled dial must not start a new IKEv2 launch; session duration and length
            // restart at zero for the reconnect.
            if (!mIsCancel) {
                ConnectionDetails.getConnectionDetails().setReconnecting(true);
                ConnectionDetails.getConnectionDetails().setSessionDuration(0);
                ConnectionDetails.getConnectionDetails().setTotalSessionLength(0);
                Intent launchVPN = new Intent(context, LaunchIkevVpn.class);
                // NEW_TASK is needed because the context may not be an activity.
                launchVPN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchVPN);
            }
        } catch (Exception e) {
        }
    }

    public static void longInfo(String label, String str) {
        // Recurses on the text after the first 4000 characters until under the limit; a null
        // string throws.
        if (str.length() > 4000) {
            str.substring(0, 4000);
            longInfo(label, str.substring(4000));
        }
    }

    /**
     * Returns the inventory's port when positive, else 80 for TCP, 53 for UDP, and 0 for other
     * protocols or a null input.
     */
    private int getDefaultPorNumber(InventoryProtocol inventoryProtocol) {
        if (inventoryProtocol != null) {
            if (inventoryProtocol.getDefaultPortNumber() > 0)
                return inventoryProtocol.getDefaultPortNumber();
            else {
                if (inventoryProtocol.getProtocol().equals("TCP"))
                    return 80;
                else if (inventoryProtocol.getProtocol().equals("UDP"))
                    return 53;
            }
        }
        return 0;
    }

    private void setupPropertiesToVpnProfileWithMultiPort(Context context, Server server, de.blinkt.openvpn.VpnProfile mSelectedProfile, boolean isAutomaticPortEnabled, int customPortNumber) {
        if (server != null) {
            setConnectionDetails(server, this.vpnProperties);
            if (mProtocolInventoryList != null) {
                InventoryProtocol portScanProtocolTemp = Linq.stream(mProtocolInventoryList).where(c -> c.getProtocol().equals(server.getProtocol())).firstOrNull();
                if (portScanProtocolTemp != null) {
                    // A nonzero custom port is used only when automatic port selection is off;
                    // otherwise a port scan picks the port.
                    if ((customPortNumber != 0) && !isAutomaticPortEnabled) {
                        try {
                            ConnectionDetails.getConnectionDetails().setDialedPort(customPortNumber);
                            server.setPortNumber(String.valueOf(customPortNumber));
                        } catch (Exception e) {
                            try {
                                ConnectionDetails.getConnectionDetails().setDialedPort(getDefaultPorNumber(portScanProtocolTemp));
                                server.setPortNumber(String.valueOf(getDefaultPorNumber(portScanProtocolTemp)));
                            } catch (Exception exception) {
                                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(0, "Exception while port scanning!")), connectionDetails, "Disconnected");
                                return;
                            }
                        }
                        try {
                            setupPropertiesToVpnProfile(context, server);
                        } catch (Exception e) {
                            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                            onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(0, "Exception while port scanning!")), connectionDetails, "Disconnected");
                        }
                    } else {
                        try {
                            // A cancelled dial starts no scan; the success and fail callbacks
                            // recheck cancellation since it can change during the scan.
                            if (!mIsCancel) {
                                isPortScanFailed = false;
                                final String portScanStartTime = Common.getCurrentTime(Calendar.getInstance());
                                new PortManager(context, server.getAcknowledgementServer(), server.getHost(), portScanProtocolTemp, mSelectedProfile, new PortSearchInterface() {
                                    @Override
                                    public void onScanSuccess(int portNumber) {
                                        timeTaken.setTimeTakenToMultiPortScan(Common.getTimesDifferenceInDouble(portScanStartTime, Common.getCurrentTime(Calendar.getInstance())));
                                        // The scanner's result is read from the last connection
                                        // entry of the profile, not from the callback's
                                        // portNumber; an empty port there keeps the server's
                                        // current port.
                                        Connection connection = mSelectedProfile.mConnections[mSelectedProfile.mConnections.length - 1];
                                        if (!TextUtils.isEmpty(connection.mServerPort)) {
                                            server.setPortNumber(connection.mServerPort);
                                        }
                                        if (!mIsCancel)
                                            setupPropertiesToVpnProfile(context, server);
                                    }

                                    @Override
                                    public void onScanFail() {
                                        // Guards against a second failure callback from the same
                                        // scan dialing twice; the flag is reset only when a new
                                        // scan starts.
                                        if (!isPortScanFailed) {
                                            isPortScanFailed = true;
                                            timeTaken.setTimeTakenToMultiPortScan(Common.getTimesDifferenceInDouble(portScanStartTime, Common.getCurrentTime(Calendar.getInstance())));
                                            if (!mIsCancel) {
                                                if (portScanProtocolTemp != null) {
                                                    server.setPortNumber(String.valueOf(getDefaultPorNumber(portScanProtocolTemp)));
                                                    setupPropertiesToVpnProfile(context, server);
                                                }
                                            }
                                        }
                                    }
                                }
                                );
                            }
                        } catch (Exception e) {
                            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                            onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(0, "Exception while port scanning!")), connectionDetails, "Disconnected");
                        }
                    }
                } else {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(new AtomException(5040, Errors.getErrorMessage(5040), new AtomException(5036, Errors.getErrorMessage(5036))), connectionDetails, "Disconnected");
                }
            }
        }
    }
    //-----------------------x---multiport implementation-------------------------------------------


    private ConnectionDetails setConnectionDetails(Server server, VPNProperties vpnProperties) {
        ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
        ConnectionDetails.getConnectionDetails().setLastStateConnected(false);
        // Every new dial restarts the auto-redial count at zero.
        vpnProperties.autoRedialCount = 0;
        // With a protocol list, only a matching entry updates the protocol and VPN type; without a
        // match both keep their previous values.
        if (mProtocolList != null && server != null) {
            Protocol protocolsTemp = Linq.stream(mProtocolList).where(c -> c.getProtocol().equals(server.getProtocol())).firstOrNull();
            if (protocolsTemp != null) {
                ConnectionDetails.getConnectionDetails().setProtocol(protocolsTemp);
                setLastDialedProtocol(protocolsTemp);
                vpnType = getVPNType(protocolsTemp.getProtocol());
            }
        } else {
            Protocol protocol = new Protocol();
            if (server != null) {
                if (server.getProtocol() != null) {
                    protocol.setProtocol(server.getProtocol());
                    protocol.setName(Common.getProtocolName(server.getProtocol()));
                }
            }
            ConnectionDetails.getConnectionDetails().setProtocol(protocol);
            vpnType = getVPNType(protocol.getProtocol());
            setLastDialedProtocol(protocol);
        }

        if (server != null) {
            ConnectionDetails.getConnectionDetails().setServerAddress(server.getHost());
            ConnectionDetails.getConnectionDetails().setServerType(server.getServerType());
            ConnectionDetails.getConnectionDetails().setFastestServerFindingMethod(server.getSpeedTestMethod());
            ConnectionDetails.getConnectionDetails().setNasIdentifier(server.getNasIdentifier());
            ConnectionDetails.getConnectionDetails().setFiltered(server.isFilterSuccess());
            ConnectionDetails.getConnectionDetails().setIperfClientIp(server.getIperfClientIp());
            ConnectionDetails.getConnectionDetails().setIperfClientStatus(server.getIperfClientStatus() == 1);
            ConnectionDetails.getConnectionDetails().setIperfPortRange(server.getIperfPortRange());
            ConnectionDetails.getConnectionDetails().setDialedWithQuantumServer(server.getQrServer() == 1);
            ConnectionDetails.getConnectionDetails().setDialedWithNonNatted(server.getIpTranslation() == 0);
            ConnectionDetails.getConnectionDetails().setServerGroup(server.getServerGroup());
            ConnectionDetails.getConnectionDetails().setDialedWithOVPNObfuscatedServer(server.getOvpnObf() == 1);
            // Requires the static configuration to be set, otherwise this throws.
            ConnectionDetails.getConnectionDetails().setDialedWithFreeNetwork(server.isFreemium(mAtomConfiguration.getSDKUserType(), server.isHybrid()));
            ConnectionDetails.getConnectionDetails().setDialedWithHybridNetwork(server.isHybrid() == 1);
            ConnectionDetails.getConnectionDetails().setExperimentedServer(server.isExperimentServer() == 1);
            if (vpnProperties.getServerFilters() != null && !vpnProperties.getServerFilters().isEmpty()){
                ConnectionDetails.getConnectionDetails().setProvidedFilters(vpnProperties.getServerFilters());
                ConnectionDetails.getConnectionDetails().setFilterEnabled(true);
            } else {
                ConnectionDetails.getConnectionDetails().setFilterEnabled(false);
            }
            // Optimization counts as used only for speed test method "DC", case ignored.
            ConnectionDetails.getConnectionDetails().setDialedWithOptimization(server.getSpeedTestMethod() != null && server.getSpeedTestMethod().equalsIgnoreCase("DC"));
            if (!TextUtils.isEmpty(server.getConfigurationVersion())) {
                ConnectionDetails.getConnectionDetails().setOVPNConfigVersion(server.getConfigurationVersion());
            }
        }
        ConnectionDetails.getConnectionDetails().setManualPort(this.getVPNProperties().manualPortNumber);
        ConnectionDetails.getConnectionDetails().setAutomaticPortEnabled(vpnProperties.isAutomaticPortEnabled);
        ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(vpnProperties.isSplitTunnelingEnabled);
        ConnectionDetails.getConnectionDetails().setReverseSplitTunnelingEnabled(vpnProperties.isReverseSplitTunnelingEnabled);
        ConnectionDetails.getConnectionDetails().setMultiportEnabled(vpnProperties.isMultiPortEnabled);
        ConnectionDetails.getConnectionDetails().setConnectionType(vpnProperties.connectionType);
        ConnectionDetails.getConnectionDetails().setUseFailoverEnabled(vpnProperties.isUseFailoverEnabled);
        ConnectionDetails.getConnectionDetails().setRecommendedProtocolEnabled(vpnProperties.isRecommendedProtocolEnabled);
        ConnectionDetails.getConnectionDetails().setDialWithLastDialedProtocolEnabled(vpnProperties.useLastSuccessfulDialedProtocol);
        ConnectionDetails.getConnectionDetails().setAutoRedialEnabled(vpnProperties.autoRedialOnConnectionDrop);
        ConnectionDetails.getConnectionDetails().setConnectionOverConnection(vpnProperties.isConnectionOverConnection);
        return connectionDetails;
    }

    private void setConnectionDetailsFromProfile(de.blinkt.openvpn.VpnProfile openVpnProfile) {
        if (openVpnProfile != null) {
            ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
            if (!TextUtils.isEmpty(openVpnProfile.mUsername)) {
                connectionDetails.setUsername(openVpnProfile.mUsername);
            }
            if (!TextUtils.isEmpty(openVpnProfile.mServerName)) {
                connectionDetails.setDialedServer(openVpnProfile.mServerName);
            }

            if (!TextUtils.isEmpty(openVpnProfile.mServerPort)) {
                // A non-numeric port throws NumberFormatException to the caller.
                connectionDetails.setDialedPort(Integer.parseInt(openVpnProfile.mServerPort));
            }
        }
    }

    /**
     * Consumes the queue: servers polled before the first Linux one are dropped, and an empty
     * result leaves the queue empty.
     */
    private Server getLinuxServer() {
        if (mServerQueue != null && !mServerQueue.isEmpty()) {
            while (!mServerQueue.isEmpty()) {
                Server tempServerObject = mServerQueue.poll();
                if (tempServerObject != null && !TextUtils.isEmpty(tempServerObject.getServerType()) && tempServerObject.getServerType().equalsIgnoreCase("linux")) {
                    return tempServerObject;
                }
            }
        }
        return null;
    }

    private void disconnectVPN(Context context) {
        try {
            // Nothing has been dialed yet, so there is no protocol to tear down and no state
            // change is reported.
            if (vpnType == null)
                return;
            // A pause reports "Pausing" and skips the disconnecting callback; a real disconnect
            // reports both.
            if (isPausingVPN) {
                onStateChange("Pausing");
            } else {
                onStateChange("Disconnecting");
                onDisconnecting();
            }

            //Steps for disconnecting Strong Swan(IKEv2), OpenVPN(Pro UDP, Pro TCP etc) and WireGuard
            switch (vpnType) {
                case "OPEN_VPN":
                    IOpenVPNServiceInternal service = mOVpnService;
                    if (service != null) {
                        //Steps for disconnecting OpenVPN protocol
                        if (!service.stopVPN(false)) {
                            // If the first stop request reports false, it is retried after 200 ms
                            // and then after another 100 ms, returning early once the state is
                            // already "Disconnected".
                            new Handler().postDelayed(() -> {
                                if (vpnState.equals("Disconnected"))
                                    return;
                                try {
                                    if (!mOVpnService.stopVPN(false)) {
                                        new Handler().postDelayed(() -> {
                                            if (vpnState.equals("Disconnected"))
                                                return;

                                            boolean isDisconnected = false;
                                            int attemptsCount = 0;
                                            // Makes at most 3 more stop attempts, ending early on
                                            // success or once the state is "Disconnected"; an
                                            // exception abandons the loop without marking the
                                            // state.
                                            while (attemptsCount < 3) {
                                                try {
                                                    if (vpnState.equals("Disconnected"))
                                                        break;
                                                    if (!isDisconnected) {
                                                        isDisconnected = mOVpnService.stopVPN(false);
                                                        attemptsCount = attemptsCount + 1;
                                                    } else {
                                                        break;
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                            }
                                            // Set even when all three attempts returned false, so
                                            // the state can read "Disconnected" while the service
                                            // never confirmed the stop.
                                            vpnState = "Disconnected";

                                        }, 100);
                                    } else
                                        vpnState = "Disconnected";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, 200);
                        } else
                            vpnState = "Disconnected";
                    } else {
                        Intent disconnectVPN = new Intent(context, DisconnectVPN.class);
                        disconnectVPN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(disconnectVPN);
                    }
                    break;
                case "STRONG_SWAN": //Steps for disconnecting IKEV2 protocol
                    VpnStateService ikevService = mIkevStateService;
                    if (ikevService != null) {
                        ikevService.disconnect();
                    }
                    break;
                case "WIRE_GUARD":
                    disconnectWireGuard(false);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            e.getLocalizedMessage();
            e.getMessage();
        }
    }

    private void checkIKEVStateServiceListener() {
        if (mIkevStateService != null) {
            // Avoids registering this manager twice on the IKEv2 state service.
            if (!mIkevStateService.isListenerAddedForAtomManager())
                mIkevStateService.registerListener(this);
        }
    }

    private void clearNotificationIfExist(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            try {
                notificationManager.cancel(null, AtomManager.getInstance().getAtomConfiguration().getAtomNotification().getNotificationId());
            } catch (Exception ignored) {
            }
        }
    }

    private void disconnectIKEV() {

        try {

            // With no VPN type nothing has been connected, so no disconnecting state is reported.
            if (vpnType == null)
                return;

            String state = "Disconnecting";
            onStateChange(state);
            onDisconnecting();
            // The disconnecting state is reported for every type, but only the strongSwan service
            // is told to disconnect here.
            if (vpnType.equals("STRONG_SWAN")) {
                final VpnStateService service = mIkevStateService;
                if (service != null) {
                    service.disconnect();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
    * Resumes the VPN after a pause if the Atom configuration allows VPN pause and the VPN is currently paused, and it also tracks the resume event.
    * @param isAutoResumed whether the VPN is resumed automatically.
    */
    private void resumeVPNAfterPause(boolean isAutoResumed) {
        // A null configuration does not block resuming; only an explicit disabled pause setting
        // reports 5198.
        if (getAtomConfiguration() != null && !getAtomConfiguration().isVPNPauseEnabled()) {
            invokeOnPauseError(5198);
            return;
        }
        if (!isVPNPaused()) {
            onDialError(new AtomValidationException(5194, Errors.getErrorMessage(5194), null), ConnectionDetails.getConnectionDetails(), vpnState);
            return;
        }
        // Properties saved when the pause started take precedence over the current ones, so the
        // resumed connection matches what was paused.
        VPNProperties vpnProperties = PauseVPNTimerService.Companion.getLastSavedVpnProperties();
        trackVpnResumeEvent(isAutoResumed);
        // The pause service is stopped and the timer reset before reconnecting so a running
        // countdown cannot fire a second resume.
        resetPauseVPNServiceWhenConnected();
        if (vpnProperties == null) {
            vpnProperties = getVPNProperties();
        }
        if (vpnProperties != null) {
            // Set before startConnect so state callbacks during the connection can tell a resume
            // from a fresh connect.
            isResumingVPN = true;
            startConnect(vpnProperties, mContext);
        } else {
            // With no properties to reconnect with, the paused state ends as a plain disconnect.
            onDisconnected(false);
        }
    }


    private void startPauseVPNTimerService() {
        PauseVPNTimerService.Companion.setCallback(mPauseVPNServiceCallback);
        // The properties must be stored before the service starts, since resumeVPNAfterPause reads
        // them back from the service.
        PauseVPNTimerService.Companion.keepLastVpnProperties(vpnProperties);
        Intent intent = new Intent(mContext, PauseVPNTimerService.class);
        intent.setAction("com.lorrovia.sdk.android.PAUSE_VPN");
        // pauseTimer must be set before this call; a null timer throws here.
        intent.putExtra("com.lorrovia.sdk.android.PAUSE_VPN_DURATION", pauseTimer.getTimeInMinutes());
        ContextCompat.startForegroundService(mContext, intent);
    }

    private void resetPauseVPNServiceWhenConnected() {
        Intent intent = new Intent(mContext, PauseVPNTimerService.class);
        intent.setAction("com.lorrovia.sdk.android.STOP_PAUSE_VPN_SERVICE");
        ContextCompat.startForegroundService(mContext, intent);
        pauseTimer = PauseVPNTimer.MANUAL;
        isPausingVPN = false;
    }

    private void handlePauseFromNotification() {
        // A pause is refused while the system always-on VPN is active, reporting 5196 to every
        // listener.
        if (AndroidUtils.INSTANCE.isAlwaysOnActive(mContext)) {
            invokeOnPauseError(5196);
            return;
        }
        // A pause from the notification always uses the five-minute timer, and the connection
        // details are flagged as a manual notification disconnect before disconnecting.
        pauseTimer = PauseVPNTimer.MINUTES_5;
        isPausingVPN = true;
        ConnectionDetails.getConnectionDetails().setPauseVPNTimer(pauseTimer);
        ConnectionDetails.getConnectionDetails().setCancelled(false);
        ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
        ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
        ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.DisconnectedFromNotification);
        disconnect(mContext);
    }

    private void invokeOnPauseError(int errorCode) {
        // The list is a synchronized list, but iteration still needs this lock to avoid concurrent
        // modification by other threads.
        synchronized (mVpnStateListeners) {
            for (VPNStateListener item : mVpnStateListeners) {
                item.onPaused(new AtomValidationException(errorCode, Errors.getErrorMessage(errorCode), null), ConnectionDetails.getConnectionDetails());
            }
        }
    }

    /**
     * It validates the VPN properties, VPN credentials, VPN protocol, and VPN country, city, or
     * channel
     *
     * @return A boolean value.
     */
    private boolean validate() throws AtomValidationException {

        Preconditions.Conditions.checkNotNull(vpnProperties, "vpnProperties", 5010);

        // free user - limited country, limited city, limited channel.
        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
            if (vpnProperties.connectionType == ConnectionType.MANUAL_WITH_DEDICATED_VPS) {
                throw new AtomValidationException(5167, Errors.getErrorMessage(5167), new IllegalArgumentException("DedicatedVPS not available for free user"));
            }

            if (vpnProperties.connectionType == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {
                throw new AtomValidationException(5167, Errors.getErrorMessage(5167), new IllegalArgumentException("DedicatedDNS not available for free user"));
            }

            if (vpnProperties.connectionType == ConnectionType.PSK) {
                throw new AtomValidationException(5162, Errors.getErrorMessage(5162), new IllegalArgumentException("PSK not available for free user"));
            }

            // Smart dialing is rejected even when the connection type is not SMART_CONNECT.
            if (vpnProperties.connectionType == ConnectionType.SMART_CONNECT || vpnProperties.useSmartDialing) {
                throw new AtomValidationException(5166, Errors.getErrorMessage(5166), new IllegalArgumentException("SmartConnect not available for free user"));
            }

            // A null country, city or channel skips its check, so a free user with no location
            // selected passes this block.
            if (vpnProperties.getCountry() != null && !getFreeCountryList(mCountryList).contains(vpnProperties.getCountry())) {
                throw new AtomValidationException(5163, Errors.getErrorMessage(5163), new IllegalArgumentException(Errors.getErrorMessage(5163)));
            }

            if (vpnProperties.getCity() != null && !getFreeCityList(mCityList).contains(vpnProperties.getCity())) {
                throw new AtomValidationException(5164, Errors.getErrorMessage(5164), new IllegalArgumentException(Errors.getErrorMessage(5164)));
            }

            if (vpnProperties.getChannel() != null && !getFreeChannelList(mChannelList).contains(vpnProperties.getChannel())) {
                throw new AtomValidationException(5165, Errors.getErrorMessage(5165), new IllegalArgumentException(Errors.getErrorMessage(5165)));
            }
        }

        // vpn-credentials
        try {
            Preconditions.Conditions.checkNotNull(vpnCredentials, "vpnCredentials", 5008);
            vpnCredentials.validate();
        } catch (AtomValidationException e) {
            if (e.getCode() == 5006) {
                throw e;
            }
            // Any validation failure other than 5006 is tolerated here as long as a uUID is set,
            // so a missing or invalid credentials object falls back to the uUID; only code 5006
            // propagates unchanged.
            Preconditions.Conditions.checkNotNull(uUID, "uUID", 5008);
        }

        // When the VPN service is not prepared this reports error 5187 through onDialError and
        // returns false instead of throwing, so callers must check the return value as well as
        // catch exceptions.
        if (!isVPNServicePrepared(mContext)) {
            onDialError(new AtomValidationException(5187, Errors.getErrorMessage(5187), new IllegalStateException()), ConnectionDetails.getConnectionDetails(), "Disconnected");
            resetConnectionDetails(getVPNProperties());
            return false;
        }

        // A non-empty PSK or dedicated host name counts as a manual connection and returns before
        // protocol, location and server-filter checks, and before the properties are saved.
        boolean isManualConnectionType = !TextUtils.isEmpty(vpnProperties.mPSK) || !TextUtils.isEmpty(vpnProperties.dedicatedHostName);

        if (isManualConnectionType) {
            return true;
        }

        // protocol
        if (vpnProperties.dedicatedHosts != null && vpnProperties.connectionType == ConnectionType.MANUAL_WITH_DEDICATED_DNS) {

            if (vpnProperties.dedicatedHosts.isEmpty()) {
                throw new AtomValidationException(5138, Errors.getErrorMessage(5138), new IllegalArgumentException());
            }

            // validate that the protocol is supported by dedicated hosts
            if (!AtomValidations.INSTANCE.isMultiDedicatedDNSSupportsProtocol(vpnProperties.getProtocol()))
                Preconditions.Conditions.checkValidDedicatedDNSProtocol(vpnProperties.getProtocol(), "protocol", 5137);

            //to determine single, multiple, and no dedicated DNS protocols.
            offlineInventoryProvider.buildProtocolSwitch(vpnProperties);

            //if recommended protocol is false
            if (getVPNProperties().isRecommendedProtocolEnabled == false) {
                // The selected protocols pass if any one of primary, secondary or tertiary appears
                // on at least one non-null host; for example primary A and secondary B against
                // hosts offering B and C passes.
                boolean match = false; /*true if a selected protocol is present in the dedicated host list*/

                String connectingProtocol = vpnProperties.getProtocol() != null ? vpnProperties.getProtocol().getProtocol() : null;
                String connectingSecondaryProtocol = vpnProperties.getSecondaryProtocol() != null ? vpnProperties.getSecondaryProtocol().getProtocol() : null;
                String connectingTertiaryProtocol = vpnProperties.getTertiaryProtocol() != null ? vpnProperties.getTertiaryProtocol().getProtocol() : null;
                for (DedicatedDNS host : vpnProperties.dedicatedHosts) {
                    if (host != null && host.getProtocol() != null) {
                        String protocol = host.getProtocol().getProtocol();
                        // protocol comes from the host and the connecting values may be null, so
                        // calling equals on the host value keeps a missing secondary or tertiary
                        // protocol from throwing.
                        if (protocol.equals(connectingProtocol) || protocol.equals(connectingSecondaryProtocol) || protocol.equals(connectingTertiaryProtocol)) {
                            match = true;
                            break;
                        }
                    }
                }
                if (!match) {
                    throw new AtomValidationException(5202, Errors.getErrorMessage(5202), new IllegalArgumentException("Selected protocol is not available in provided Dedicated DNS list."));
                }
            }

            // Any host matched by this predicate rejects the whole list with 5139; the check runs
            // after the protocol match so a protocol mismatch reports 5202 first.
            DedicatedDNS matchingDedicatedDNS = Linq.stream(vpnProperties.dedicatedHosts).where(e -> hasBlankHostName(e)).firstOrNull();
            if (matchingDedicatedDNS != null) {
                throw new AtomValidationException(5139, Errors.getErrorMessage(5139), new IllegalArgumentException());
            }

            // A second host-level rule, reported as 5203; it is only reached when no host failed
            // the 5139 check.
            DedicatedDNS secondMatchingDedicatedDNS = Linq.stream(vpnProperties.dedicatedHosts).where(e -> hasBlankHostIP(e)).firstOrNull();
            if (secondMatchingDedicatedDNS != null) {
                throw new AtomValidationException(5203, Errors.getErrorMessage(5203), new IllegalArgumentException());
            }

            // The dedicated DNS branch returns here, so server filters are not checked and the
            // properties are not saved for this connection type.
            return true;

        } else {
            Preconditions.Conditions.checkProtocolSupport(mProtocolList, vpnProperties.getProtocol());
            if (vpnProperties.getSecondaryProtocol() != null) {
                Preconditions.Conditions.checkProtocolSupport(mProtocolList, vpnProperties.getSecondaryProtocol());
            }
            if (vpnProperties.getTertiaryProtocol() != null) {
                Preconditions.Conditions.checkProtocolSupport(mProtocolList, vpnProperties.getTertiaryProtocol());
            }
            // city/country/channel
            if (vpnProperties.getCity() != null) {
                Preconditions.Conditions.checkCitySupport(mCityList, vpnProperties.getCity());
            } else if (vpnProperties.getCountry() != null) {
                Preconditions.Conditions.checkCountrySupport(mCountryList, vpnProperties.getCountry());
            } else if (vpnProperties.getChannel() != null) {
                mapChannelForVPN();
            }
        }

        if (vpnProperties.getServerFilters() != null && !vpnProperties.getServerFilters().isEmpty()) {
            Preconditions.Conditions.checkValidServerFilter(vpnProperties.serverFilters);
        }

        // Persisting is best effort; a failure here must not turn a valid configuration into a
        // failed validation.
        try {
            // save the "vpnProperties" object; failures are ignored
            saveVPNProperties(super.atomConfig);
        } catch (Exception ignored) {

        }
        return true;
    }

    /**
     * The function "saveVPNProperties" saves or deletes VPN properties based on the atom
     * configuration.
     *
     * @param atomConfiguration The `atomConfiguration` parameter is an object of type
     * `AtomConfiguration`.
     */
    private void saveVPNProperties(AtomConfiguration atomConfiguration) {
        // When persistence is off, previously saved properties are cleared so a stale
        // configuration cannot be read back later.
        if (atomConfiguration.isPersistVPNDetails()) {
            Common.saveData(mContext, "VPNProperties", Common.getJSONByXStream(vpnProperties));
        } else {
            if (Common.getSaveData(mContext, "VPNProperties") != null) {
                Common.saveData(mContext, "VPNProperties", null);
            }
        }
    }

    //mapping function for VPNProperties
    private void mapChannelForVPN() {
        try {
            Channel matchingChannel = Linq.stream(mChannelList).where(new Predicate<Channel>() {
                @Override
                public boolean apply(Channel item1) {
                    // A channel matches only when its id is positive and both slug and country are
                    // equal ignoring case; the first match wins.
                    if (item1 != null && item1.getId() > 0) {
                        if (item1.getSlug() != null && item1.getSlug().equalsIgnoreCase(vpnProperties.getChannel().getSlug())) {
                            if (item1.getCountry() != null && item1.getCountry().equalsIgnoreCase(vpnProperties.getChannel().getCountry())) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }).firstOrNull();
            if (matchingChannel != null) {
                // The matched inventory id replaces the caller's id and the code is cleared, so
                // later steps identify the channel by id.
                vpnProperties.getChannel().setId(matchingChannel.getId());
                vpnProperties.getChannel().setCode("");
            }
        } catch (Exception e) {
        }
    }

    private void doPingProcess(List<InventoryCountry> finalList, final CollectionCallback<com.lorrovia.core.models.Country> callback) {
        HashMap<Integer, InventoryDataCenter> dataCenterHashMap = new HashMap<>();
        for (InventoryCountry inventoryCountry : finalList) {
            List<InventoryDataCenter> inventoryDataCenters = offlineInventoryProvider.getDataCentersByCountrySlug(inventoryCountry.getCountry());
            if (inventoryDataCenters != null) {
                for (InventoryDataCenter inventoryDataCenter : inventoryDataCenters) {
                    dataCenterHashMap.put(inventoryDataCenter.getId(), inventoryDataCenter);
                }
            }
        }
        // Without the country inventory no ping is started and error 5069 is reported; the
        // data-center map built above is then unused.
        if (mCountryInventoryList != null) {
            mPingManager = new PingManager();
            mPingManager.doPingOnAllDataCenters(this, dataCenterHashMap, mCountryInventoryList, new PingContract.AllCountryPing() {
                @Override
                public void onSuccess(List<com.lorrovia.core.models.Country> countries) {
                    // Each country keeps only Android-supported protocols, and countries left with
                    // none are dropped from the result.
                    List<com.lorrovia.core.models.Country> countriesWithValidProtocol = Linq.stream(countries).where(country -> {
                        List<Protocol> protocols = Linq.stream(country.getProtocols()).where(protocol -> isAndroidSupportedProtocol(protocol.getProtocol())).toList();
                        if (protocols != null) {
                            country.setProtocols(protocols);
                        }
                        return (country.getProtocols() != null) && (!country.getProtocols().isEmpty());
                    }).toList();
                    callback.onSuccess(new ArrayList<>(countriesWithValidProtocol));
                }

                @Override
                public void onPingError(String error) {

                }
            });
        } else {
            callback.onError(new AtomException(5069, Errors.getErrorMessage(5069)));
        }
    }

    /**
     * The function gets all data centers with ping values and returns a list of countries with valid
     * protocols.
     *
     * @param finalList The `finalList` parameter is a list of `InventoryCountry` objects. Each
     * `InventoryCountry` represents a country and contains information about its data centers.
     * @param callback  A callback function that will be executed when the data center ping process is
     * completed. It takes in a list of com.lorrovia.core.models.Country objects as a parameter.
     */
    private void getAllDataCentersWithPing(List<InventoryCountry> finalList, final CollectionCallback<com.lorrovia.core.models.Country> callback) {
        HashMap<Integer, InventoryDataCenter> dataCenterHashMap = new HashMap<>();
        for (InventoryCountry inventoryCountry : finalList) {
            List<InventoryDataCenter> inventoryDataCenters = offlineInventoryProvider.getDataCentersByCountrySlug(inventoryCountry.getCountry());
            if (inventoryDataCenters != null) {
                for (InventoryDataCenter inventoryDataCenter : inventoryDataCenters) {
                    dataCenterHashMap.put(inventoryDataCenter.getId(), inventoryDataCenter);
                }
            }
        }
        if (mCountryInventoryList != null) {
            // Unlike doPingProcess, this reuses an existing PingManager instead of always creating
            // a new one.
            if (mPingManager == null) {
                mPingManager = new PingManager();
            }
            mPingManager.doPingOnAllDataCenters(this, dataCenterHashMap, mCountryInventoryList, new PingContract.AllCountryPing() {
                @Override
                public void onSuccess(List<com.lorrovia.core.models.Country> countries) {
                    List<com.lorrovia.core.models.Country> countriesWithValidProtocol = Linq.stream(countries).where(country -> {
                        List<Protocol> protocols = Linq.stream(country.getProtocols()).where(protocol -> isAndroidSupportedProtocol(protocol.getProtocol())).toList();
                        if (protocols != null) {
                            country.setProtocols(protocols);
                        }
                        return (country.getProtocols() != null) && (!country.getProtocols().isEmpty());
                    }).toList();
                    callback.onSuccess(new ArrayList<>(countriesWithValidProtocol));
                }

                @Override
                public void onPingError(String error) {

                }
            });
        } else {
            callback.onError(new AtomException(5069, Errors.getErrorMessage(5069)));
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private List<com.lorrovia.core.models.Country> getSmartCountriesListFromCountryWithDataCenter(List<com.lorrovia.core.models.Country> countries) {
        List<com.lorrovia.core.models.Country> smartCountries = new ArrayList<>();
        if (countries != null) {
            // Keeps only smart-dialing countries, then narrows them with a second data-center
            // based filter.
            smartCountries = Linq.stream(countries).where(c -> c.isSmartDialingSupported()).toList();
            smartCountries = Linq.stream(smartCountries).where(country -> keepSupportedProtocols(country)).toList();
        }
        return smartCountries;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private List<com.lorrovia.core.models.Country> getSmartCountriesListFromCountries(List<com.lorrovia.core.models.Country> countries) {
        if (countries != null) {
            return Linq.stream(countries).where(c -> c.isSmartDialingSupported()).toList();
        }
        // Returns null, not an empty list, for null input, unlike the data-center variant which
        // returns an empty list.
        return null;
    }

    private void getRemoteProtocols(final CollectionCallback<Protocol> callback) {
        // With no injected repository neither callback method is called.
        if (atomRepository != null) {
            atomRepository.getProtocols(mApiUrls.getInventory_getProtocols(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), "android", new CollectionCallback<InventoryProtocol>() {
                @Override
                public void onSuccess(List<InventoryProtocol> inventoryProtocols) {
                    // Null entries and protocols not supported on Android are dropped before the
                    // inventory and protocol lists are replaced.
                    List<InventoryProtocol> androidSupportedProtocols = Linq.stream(inventoryProtocols).where(protocol -> (protocol == null ? false : isAndroidSupportedProtocol(protocol.getProtocol()))).toList();
                    mProtocolInventoryList = androidSupportedProtocols;
                    mProtocolList = offlineInventoryProvider.getProtocolFromInventory(androidSupportedProtocols);
                    callback.onSuccess(new ArrayList<>(mProtocolList));
                }

                @Override
                public void onError(AtomException error) {
                    callback.onError(error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    callback.onError(error);
                }
            });
        }
    }

    private void getMPEvents(final CollectionCallback<String> callback) {
        if (atomRepository != null) {
            getRemoteMPAnalyticsEvents(callback);
        }
    }

    private void getRemoteMPAnalyticsEvents(CollectionCallback<String> callback) {
        // With no repository the callback is never invoked. Network errors are passed on as plain
        // errors.
        if (atomRepository != null) {
            atomRepository.getMPAnalyticsEvents(mApiUrls.getInventory_getResellerMixpanelEvent(),
                    mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(),
                    new Callback<MPBody>() {
                        @Override
                        public void onSuccess(MPBody response) {
                            callback.onSuccess(response.getMpEvent());
                        }

                        @Override
                        public void onError(AtomException exception) {
                            callback.onError(exception);
                        }

                        @Override
                        public void onNetworkError(AtomException failureReason) {
                            callback.onError(failureReason);
                        }
                    });
        }
    }

    /**
     * Cleans up the status of the connected VPN values.
     */
    private void clearConnectedStatus() {
        // Traffic counters are zeroed only when the traffic status exists.
        if (trafficMonitor.getTrafficStatus() != null) {
            trafficMonitor.getTrafficStatus().setValue(new TrafficUpdate(0, 0, 0, 0));
        }
    }

    private void setLastDialedProtocol(Protocol mProtocol) {
        mLastDialedProtocol = mProtocol;
    }

    /**
     * Converts an array of application package names to a HashSet.
     *
     * @param sApplicationPackages An array of application package names.
     * @return A HashSet containing the application package names.
     */
    private HashSet<String> allowedVPNApps(String[] sApplicationPackages) {
        HashSet<String> pkgNameSet = new HashSet<>();
        Collections.addAll(pkgNameSet, sApplicationPackages);
        return pkgNameSet;
    }

    /**
     * Processes the split tunneling applications by updating the allowed VPN apps based on the
     * provided {@code context} and {@code isReverse} flag.
     *
     * @param context   The application context.
     * @param isReverse A flag indicating whether to process the applications in reverse mode.
     */
    private void processSplitTunnelingApplications(Context context, boolean isReverse) {
        String[] whiteListedPackages;
        if (isReverse) {
            ConnectionDetails.getConnectionDetails().setReverseSplitTunnelingEnabled(true);
            ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(false);
            whiteListedPackages = new String[vpnProperties.applicationPackages.length];

            System.arraycopy(vpnProperties.applicationPackages, 0, whiteListedPackages, 0, vpnProperties.applicationPackages.length);
        } else {
            ConnectionDetails.getConnectionDetails().setReverseSplitTunnelingEnabled(false);
            ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(true);
            // In plain split tunneling this app's own package is always appended to the list. In
            // reverse mode the list is copied unchanged.
            whiteListedPackages = new String[vpnProperties.applicationPackages.length + 1];
            System.arraycopy(vpnProperties.applicationPackages, 0, whiteListedPackages, 0, vpnProperties.applicationPackages.length);
            whiteListedPackages[vpnProperties.applicationPackages.length] = context.getPackageName();
        }
        ovpnProfile.mAllowedAppsVpn = allowedVPNApps(whiteListedPackages);
    }

    /**
     * Builds a queue of dedicated servers by initializing the {@code mServerQueue} and adding the provided {@code server}
     * to the queue if it is not null.
     *
     * @param server The server to be added to the queue.
     * @return The resulting server queue.
     */
    private Queue<Server> buildDedicatedServerQueue(Server server) {
        // Each call replaces the shared queue, dropping any servers still pending from an earlier
        // build. A null server leaves the queue empty.
        mServerQueue = new LinkedList<>();
        if (server != null) {
            server.setProtocol(server.getProtocol());
            server.setHost(server.getHost());
            server.setServerType(server.getServerType());
            server.setMultiPort(server.getMultiPort());
            mServerQueue.add(server);
        }
        return mServerQueue;
    }

    /**
     * Retrieves and decrypts the MP key using the provided encoded MP key.
     *
     * @param encMPKey The encoded MP key.
     * @return The decrypted MP key.
     */
    private String getDecryptedMPKey(String encMPKey) {
        try {
            // If decryption throws, the bundled telemetry key is decrypted instead. dcMPKey itself
            // swallows failures and returns "", so this fallback runs only for exceptions raised
            // outside it.
            return dcMPKey(encMPKey, Xyz.getDC());
        } catch (Exception ex) {
            //Not Decrypted
            return dcMPKey(ApiUrls.getInstance(mContext).getTelemetry_key(), Xyz.getDC());
        }
    }

    /**
     * Retrieves the MP key based on the staging status of the offline inventory provider.
     * If the offline inventory provider has local file data and indicates that it is staging,
     * the bundled staging key is returned. Otherwise, the MP key is retrieved
     * from the API URLs instance.
     *
     * @return The MP key.
     */
    private String getMPKey() {
        try {
            if (offlineInventoryProvider != null) {
                // The staging key is chosen only when local inventory data exists and marks itself
                // as staging. Any exception while checking falls back to the telemetry key.
                if (offlineInventoryProvider.getLocalFileData() != null && offlineInventoryProvider.getLocalFileData().getBody() != null && offlineInventoryProvider.getLocalFileData().getBody().isStaging()) {
                    return Xyz.getAS();
                }
            }
        } catch (Exception ignored) {
        }
        return ApiUrls.getInstance(mContext).getTelemetry_key();
    }


    private String dcMPKey(String mpEncKey, String key) {
        String result = "";
        try {
            result = CryptoHelper.decrypt(mpEncKey, key);

        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Resets the server queue by creating a new empty linked list.
     *
     */
    private void resetServerQueue() {
        mServerQueue = new LinkedList<>();
    }

    /**
     * Resets the connection details and state based on the given vpnProperties.
     *
     */
    private void resetConnectionDetails(VPNProperties vpnProperties) {

        Common.saveBoolean(mContext, "notification_disconnect", false);
        Common.saveBoolean(mContext, "disconnect_event_sent", false);

        // The previous session ID is read before the details are replaced, so that a resumed VPN
        // keeps it and a new session can record it as the previous one.
        String previousSessionID = ConnectionDetails.getConnectionDetails().getSessionId();

        ConnectionDetails.setConnectionDetails(new ConnectionDetails());
        ConnectionDetails.getConnectionDetails().setDeviceType("android");
        ConnectionDetails.getConnectionDetails().setResellerId(resellerId);
        ConnectionDetails.getConnectionDetails().setReconnecting(false);
        ConnectionDetails.getConnectionDetails().setDisconnectedManually(false);
        ConnectionDetails.getConnectionDetails().setLastStateConnected(false);
        setIsMultiPortEnabledFromProtocol("0");
        // A resumed connection keeps its session ID. Otherwise a fresh random UUID starts a new
        // session.
        ConnectionDetails.getConnectionDetails().setSessionId(isResumingVPN ? previousSessionID : UUID.randomUUID().toString());
        ConnectionDetails.getConnectionDetails().setPreviousSessionId(previousSessionID);
        ConnectionDetails.getConnectionDetails().setDialedWithOVPNObfuscatedServer(false);

        ConnectionDetails.getConnectionDetails().setDialedWithFreeNetwork(false);
        ConnectionDetails.getConnectionDetails().setDialedWithHybridNetwork(false);
        ConnectionDetails.getConnectionDetails().setOVPNObfuscatedSupported(false);
        ConnectionDetails.getConnectionDetails().setDialedWithQuantumServer(false);
        ConnectionDetails.getConnectionDetails().setTrackerBlockerRequested(false);
        ConnectionDetails.getConnectionDetails().setAdBlockerRequested(false);
        ConnectionDetails.getConnectionDetails().setIpTranslation(0);
        ConnectionDetails.getConnectionDetails().setMultipleDedicatedHostListFromApi(null);
        // The flags are cleared on the singleton instance, not on this object. isResumingVPN is
        // cleared only after the session ID above has been chosen.
        if (sInstance != null) {
            sInstance.isConnectingCalled = false;
            sInstance.isIKEVDisconnectAndStopRetryCalled = false;
            sInstance.isResumingVPN = false;
        }
        mLastDialedHostServerType = "";
        mLastDialedHostMethod = "";
        mLastDialedHost = "";

        // This overrides the earlier setReconnecting(false), so a connection that follows a UTB
        // one is marked as reconnecting.
        ConnectionDetails.getConnectionDetails().setReconnecting(isLastConnectionWasUTB);
        // The internet-check time is kept only when a connectivity check is requested for this
        // connection.
        if (!vpnProperties.doCheckInternetConnectivity) {
            timeTaken.setTimeTakenToCheckInternet(0);
        }
        timeTaken.setTimeTakenToBuildServerQueue(0);
        timeTaken.setTimeTakenToValidateHost(0);
    }

    /**
     * Sets up the VPN profile for connection with the given context, VPN profile name, and server.
     *
     * @param mContext         The application context.
     * @param vpnProfileName   The name of the VPN profile to be set up.
     * @param mServer          The server to be used for the VPN connection.
     */
    private void vpnProfileSetup(Context mContext, String vpnProfileName, Server mServer) {
        // A server that carries its own configuration always gets a freshly parsed profile.
        // Otherwise the stored profile with this name is reused, and ovpnProfile becomes null if
        // none exists.
        if (!TextUtils.isEmpty(mServer.getConfiguration())) {
            // EXPLANATION : For Dedicated Servers: Always create profile with dedicated server configuration.

            // Remove old profile for same connection
            de.blinkt.openvpn.VpnProfile mVpnProfile = ProfileManager.getInstance(mContext).getProfileByName(vpnProfileName);
            if (mVpnProfile != null) {
                ProfileManager.getInstance(mContext).removeProfile(mContext, mVpnProfile);
            }
            configureProfile(mContext, vpnProfileName, mServer);
        }
        else {
            // Now update the properties of ovpnProfile for port and server.
            ovpnProfile = getVpnProfileManger(mContext).getProfileByName(vpnProfileName);
        }
    }

    /**
     * Configures the VPN profile with the given context, VPN profile name, and server.
     *
     * @param context          The application context.
     * @param vpnProfileName   The name of the VPN profile to be configured.
     * @param server           The server to be used for the VPN connection.
     */
    private void configureProfile(Context context, String vpnProfileName, Server server) {
        try {
            ByteArrayInputStream fIn = new ByteArrayInputStream(server.getConfiguration().getBytes());
            ConfigParser cp = new ConfigParser();
            InputStreamReader isr = new InputStreamReader(fIn);
            cp.parseConfig(isr);
            ovpnProfile = cp.convertProfile();
            ovpnProfile.mName = vpnProfileName;
            ProfileManager vpnProfileManger = getVpnProfileManger(context);
            vpnProfileManger.addProfile(ovpnProfile);
            ovpnProfile = saveUserCredentialsInVPNProfile(context, ovpnProfile, vpnCredentials);
            // Port, protocol and host are written to the profile's last connection entry, so the
            // parsed configuration must contain at least one connection.
            Connection lastConnection = ovpnProfile.mConnections[ovpnProfile.mConnections.length - 1];
            // The match is exact and case-sensitive: only "UDP" selects UDP, and any other value,
            // such as "udp", selects TCP.
            boolean isUDP = server.getProtocol().equals("UDP");
            lastConnection.mUseUdp = isUDP;
            ovpnProfile.mUseUdp = isUDP;
            if (server.getMultiPort() == 1 && !TextUtils.isEmpty(server.getPortNumber())) {

                if (!TextUtils.isEmpty(server.getPortNumber())) {
                    applyDefaultPortsForOBF(server);
                    try {
                        // A port that is non-positive or not a number falls back to 53 for UDP and
                        // 80 for TCP.
                        if (Integer.parseInt(server.getPortNumber()) > 0) {
                            lastConnection.mServerPort = server.getPortNumber();
                        } else {
                            lastConnection.mServerPort = lastConnection.mUseUdp ? "53" : "80";
                        }
                    } catch (Exception e) {
                        lastConnection.mServerPort = lastConnection.mUseUdp ? "53" : "80";
                    }
                }

            } else {
                applyDefaultPortsForOBF(server);
                try {
                    // EXPLANATION : Multiport is disabled, so assign the port number only when it is a positive number.
                    if (Integer.parseInt(server.getPortNumber()) > 0) {
                        lastConnection.mServerPort = server.getPortNumber();
                    }
                } catch (Exception e) {
                    lastConnection.mServerPort = lastConnection.mUseUdp ? "53" : "80";
                }
            }


            if (vpnProperties != null) {
                // true if allowedApps are disallowed
                ovpnProfile.mAllowedAppsVpnAreDisallowed = !vpnProperties.isSplitTunnelingEnabled;
                if(vpnProperties.isReverseSplitTunnelingEnabled) {
                    ovpnProfile.mAllowedAppsVpnAreDisallowed = true;
                }
                if (vpnProperties.isSplitTunnelingEnabled || vpnProperties.isReverseSplitTunnelingEnabled) {
                    Common.saveBoolean(context, "atom_split_tunneling_enabled", true);
                    processSplitTunnelingApplications(context, vpnProperties.isReverseSplitTunnelingEnabled);
                } else {
                    // With neither mode set, no app is listed, so the profile lists no apps.
                    ovpnProfile.mAllowedAppsVpn.clear();
                }
            }
            if (!TextUtils.isEmpty(server.getHost())) {
                lastConnection.mServerName = server.getHost();
                ovpnProfile.mServerName = server.getHost();
                ConnectionDetails.getConnectionDetails().setDialedServer(ovpnProfile.mServerName);
            }
            if (!TextUtils.isEmpty(server.getPortNumber())) {
                ovpnProfile.mServerPort = lastConnection.mServerPort;
                // The dialed port is recorded only when the server supplied a port string. It must
                // parse as an integer, or the catch below aborts before the profile is saved.
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(ovpnProfile.mServerPort));
            }
            applyByPassLocalLANOnOVPN();
            vpnProfileManger.saveProfile(context, ovpnProfile);
            vpnProfileManger.saveProfileList(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private de.blinkt.openvpn.VpnProfile saveUserCredentialsInVPNProfile(Context context, de.blinkt.openvpn.VpnProfile vpnProfile, VPNCredentials vpnCredentials) {
        if (vpnCredentials != null && vpnProfile != null) {
            vpnProfile.mUsername = vpnCredentials.getUsername();
            vpnProfile.mPassword = vpnCredentials.getPassword();
            ProfileManager.getInstance(context).saveProfile(context, vpnProfile);
        }
        return vpnProfile;
    }

    /**
     * Attempts to redial the VPN connection if certain conditions are met.
     *
     * @param context            The application context.
     * @param atomException      The AtomException that occurred during the connection attempt.
     * @param connectionDetails  The connection details for the VPN connection.
     */
    private void tryRedialing(Context context, AtomException atomException, ConnectionDetails connectionDetails) {
        Server server = null;
        boolean isRedialingSuccessful = false;
        // Only a non-null exception whose code is not 5039 can lead to a redial; a null exception
        // or code 5039 goes straight to disconnectAndStopRetry with no further attempt.
        if (atomException != null && atomException.getCode() != 5039) {
            if (mServerQueue != null && !mServerQueue.isEmpty()) {
                // Stopping the OpenVPN service and reporting onRedialing are skipped when the last
                // connection was UTB. The next queued server is still polled in that case.
                if (!connectionDetails.isLastConnectionWasUTB()) {
                    // Both sides of this test compare against "UDP", so only a UDP protocol stops
                    // the running OpenVPN service before the next server is dialed.
                    if (connectionDetails.getProtocol() != null && (connectionDetails.getProtocol().getProtocol().equalsIgnoreCase("UDP")
                            || connectionDetails.getProtocol().getProtocol().equalsIgnoreCase("UDP"))) {
                        try {
                            if (mOVpnService != null) {
                                mOVpnService.stopVPN(false);
                                final Intent intent = new Intent();
                                intent.setAction("stopService");
                                intent.setClass(mContext, OpenVPNService.class);
                                mContext.startService(intent);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    onRedialing(atomException, connectionDetails);
                }
                // Each redial consumes one server from the queue. When the queue is non-empty the
                // attempt counts as handled even if the polled server is null, so
                // disconnectAndStopRetry runs only when the queue was null or empty on entry.
                if ((server = mServerQueue.poll()) != null) {
                    // The attempt counter stops rising at 6. For example, at 5 it becomes 6, and
                    // at 6 it stays 6, so later checks never see a value above 6.
                    if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() < 6) {
                        ConnectionDetails.getConnectionDetails().setConnectionAttempts(ConnectionDetails.getConnectionDetails().getConnectionAttempts() + 1);
                    }
                    final Server finalServer = server;
                    setConnectionDetails(finalServer, vpnProperties);
                    ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(!TextUtils.isEmpty(finalServer.getSpeedTestMethod()) && finalServer.getSpeedTestMethod().equalsIgnoreCase("LFO"));
                    // WireGuard takes the server host as its IP as given and returns early, with
                    // no IPv4 check or DNS lookup. Its port string must parse as an integer, or
                    // parseInt throws here.
                    if ("WireGuard".equalsIgnoreCase(finalServer.getProtocol())) {
                        ConnectionDetails.getConnectionDetails().setServerIP(finalServer.getHost());
                        ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(finalServer.getPortNumber()));
                        setServerOnVpnProfile(mContext, finalServer);
                        return;
                    }
                    String serverHost = finalServer.getHost();

                    if ("IKEV".equalsIgnoreCase(finalServer.getProtocol())) {
                        // For IKEV the protocol-specific IP is preferred over the host when one is
                        // present. If that value is not a valid IPv4 address, it still falls
                        // through to the general IPv4 check and DNS lookup below.
                        serverHost = TextUtils.isEmpty(finalServer.getProtocolIP()) ? finalServer.getHost() : finalServer.getProtocolIP();
                        if (Common.validateIPv4Address(serverHost)) {
                            ConnectionDetails.getConnectionDetails().setServerIP(serverHost);
                            setServerOnVpnProfile(context, finalServer);
                            return;
                        }
                    }
                    if (Common.validateIPv4Address(serverHost)) {
                        ConnectionDetails.getConnectionDetails().setServerIP(serverHost);
                        setServerOnVpnProfile(context, finalServer);
                    }
                    else {
                        // The lookup resolves the server address stored in ConnectionDetails, not
                        // finalServer's host. It relies on setConnectionDetails having just stored
                        // that address, and on offlineInventoryProvider and its remote config
                        // being non-null.
                        boolean isIpv4Supported = Common.isIPv4SupportedDNS(ConnectionDetails.getConnectionDetails().getServerAddress(), offlineInventoryProvider.getRemoteConfig().getIpv4SupportedDNS());
                        AsyncTask asyncTask = new GetIPTaskAsyncTask(ConnectionDetails.getConnectionDetails().getServerAddress(),
                                isIpv4Supported, serverIP -> {
                            // An empty lookup result keeps any server IP already stored. The
                            // profile is set up either way.
                            if (!TextUtils.isEmpty(serverIP)) {
                                ConnectionDetails.getConnectionDetails().setServerIP(serverIP);
                            }
                            setServerOnVpnProfile(context, finalServer);
                        });
                        // After a cancel the lookup is never started, so setServerOnVpnProfile is
                        // not reached for this server.
                        if (!mIsCancel) {
                            asyncTask.execute();
                        }
                    }
                }
                isRedialingSuccessful = true;
            }
        }
        if (!isRedialingSuccessful) {
            disconnectAndStopRetry(mContext, atomException, connectionDetails);
        }
    }

    /**
     * Sets the server configuration on the VPN profile for the given context and server.
     *
     * @param context The application context.
     * @param server  The server for which to set the VPN profile.
     */
    private void setServerOnVpnProfile(Context context, Server server) {
        // Multiport handling applies only to servers flagged 1 that use an OpenVPN protocol. Every
        // other server dials the single port it carries.
        if (server.getMultiPort() == 1 && isOVPNProtocol(server)) {
            ConnectionDetails.getConnectionDetails().setDialedWithMultiport(true);
            // The connect event is tracked only on the first attempt, so redials do not report it
            // again.
            if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() == 1) {
                trackVpnConnectEvent();
            }
            // A manual port above zero takes priority over a scanned UDP port.
            if (vpnProperties.manualPortNumber > 0) {
                setupPropertiesToVpnProfileWithMultiPort(context, server, ovpnProfile, vpnProperties.isAutomaticPortEnabled, vpnProperties.manualPortNumber);
            } else if (updScannedPort > 0 && server.getProtocol().equalsIgnoreCase("UDP")) {
                if (TextUtils.isEmpty(server.getPortNumber())) {
                    server.setPortNumber(String.valueOf(updScannedPort));
                }
                if (!TextUtils.isEmpty(server.getPortNumber())) {
                    ConnectionDetails.getConnectionDetails().setDialedPort(updScannedPort);
                }
                setupPropertiesToVpnProfile(context, server);
            } else {
                setupPropertiesToVpnProfileWithMultiPort(context, server, ovpnProfile, vpnProperties.isAutomaticPortEnabled, vpnProperties.manualPortNumber);
            }
        } else {
            ConnectionDetails.getConnectionDetails().setDialedWithMultiport(false);
            if (!TextUtils.isEmpty(server.getPortNumber())) {
                // The port string must parse as an integer, otherwise NumberFormatException is
                // thrown.
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(server.getPortNumber()));
            }

            // EXPLANATION : IKEV always dials its default port, so the port returned for the server is reset.
            if (server.getProtocol() != null && server.getProtocol().equals("IKEV")) {
                ConnectionDetails.getConnectionDetails().setDialedPort(0);
            }
            if (ConnectionDetails.getConnectionDetails().getConnectionAttempts() == 1) {
                trackVpnConnectEvent();
            }
            setupPropertiesToVpnProfile(context, server);
        }
    }

    /**
     * Call dial error callback with custom messages according to error code, disconnect vpn
     */
    private void disconnectAndStopRetry(Context context, AtomException exception,
                                        ConnectionDetails connectionDetails) {
        if (exception != null) {
            if (connectionDetails.getProtocol() != null && connectionDetails.getProtocol().getProtocol()
                    .equalsIgnoreCase("IKEV")) {
                Common.printTestLog("disconnectAndStopRetry IKEV");
                // The flag lets only the first IKEV dial error, raised while the state is still
                // CONNECTING, disconnect and report. Errors after that for the same IKEV attempt
                // do nothing here.
                if (!isIKEVDisconnectAndStopRetryCalled &&
                        getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
                    isIKEVDisconnectAndStopRetryCalled = true;
                    disconnectIKEV();
                    // The report is posted to the main looper after a delay, so the IKEV teardown
                    // can move the state on before the status is logged and listeners are told.
                    // With no registered listener only onDisconnected(false) runs, and no dial
                    // error is raised.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        Common.printTestLog("current VPN Status when on DialError: " + getCurrentVpnStatus(context));
                        if (mVpnStateListeners.isEmpty()) {
                            onDisconnected(false);
                        } else {
                            onDialError(exception, connectionDetails, "Disconnected");
                        }
                    }, 250);
                }
            } else {
                // Errors from protocols other than IKEV skip the CONNECTING check and the one-shot
                // flag, so each error clears the notification and schedules its own report after
                // 100 ms.
                clearNotificationIfExist(mContext);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    Common.printTestLog("current VPN Status when on DialError: " + getCurrentVpnStatus(context));
                    if (mVpnStateListeners.isEmpty()) {
                        onDisconnected(false);
                    } else {
                        onDialError(exception, connectionDetails, "Disconnected");
                    }
                }, 100);
            }
        } else {
            // A null exception means a plain disconnect with no error callback.
            disconnectVPN(context);
        }
        // This runs on every path, before the posted callbacks fire, so the OpenVPN status
        // listener is already switched off when the delayed report arrives.
        StatusListener.shouldCallDisconnect = false;
    }

    private boolean runningOnAndroidTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null &&
                (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION));
    }

    private String getDeviceType(Context context) {
        if (runningOnAndroidTV(context)) {
            return "androidtv";
        } else {
            return "android";
        }
    }

    private String parsedIpFromLogIKev() {
        try {
            String fileLog = Common.getStringFromFile(AtomManager.getAppInstance().getFilesDir().getAbsolutePath() + File.separator + "charon.log");
            if(TextUtils.isEmpty(fileLog)){
                return "";
            }
            // Splits the native strongSwan log on the virtual-IP marker, so the address the tunnel
            // was given sits in the text after the first marker. If that text has no dotted IPv4
            // address, the device's own IPv4 address is returned instead.
            String IpParts[] = fileLog.split("installing new virtual IP");
            if (IpParts.length > 0) {
                String pattern = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
                Pattern r = Pattern.compile(pattern);
                // With no marker in the log the split yields one element and this index throws;
                // the catch below then returns "", the same result as an empty or unreadable log.
                Matcher m = r.matcher(IpParts[1]);
                if (m.find()) {
                    return m.group();
                } else {
                    return Common.getIPAddress(true);
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private void tryDialingUsingDefaultCredentials(VPNCredentials defaultVpnCredentials,
                                                   VPNProperties vpnProperties) {
        if (defaultVpnCredentials != null) {
            // Marks that credentials must later be generated from the UUID, because this dial uses
            // the fallback defaults. Null defaults leave all state unchanged and do not dial.
            isUserGenerationNeeded = true;
            vpnCredentials = defaultVpnCredentials;
            connectVPN(mContext, vpnProperties);
        }
    }

    /**
     * generate user from UUID
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Deprecated(since = "6.0.0", forRemoval = true)
    private void generateUserFromUUID() {
        // Runs only after a dial with default credentials. The flag is cleared only on success, so
        // a failed request is tried again on the next call.
        if (isUserGenerationNeeded) {
            String requestTime = Common.getCurrentTime(Calendar.getInstance());
            atomRepository.generateUser(mApiUrls.getVam_generate(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), uUID, new Callback<VpnUserModel>() {
                @Override
                public void onSuccess(VpnUserModel object) {
                    String responseTime = Common.getCurrentTime(Calendar.getInstance());
                    ConnectionDetails.getConnectionDetails().setTimeTakenToGenerateUser(Common.getTimesDifferenceInDouble(requestTime, responseTime));
                    // Generated credentials are cached under the current UUID; a later generation
                    // for the same UUID replaces the entry.
                    credentialsHashMap.put(uUID, new VPNCredentials(object.getVpnUsername(), object.getVpnPassword()));
                    AtomManager.this.isUserGenerationNeeded = false;
                }

                @Override
                public void onError(AtomException exception) {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(exception, connectionDetails, false);
                }

                @Override
                public void onNetworkError(AtomException exception) {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(exception, connectionDetails, false);
                }
            });
        }
    }

    /**
     * Get the protocols from vpn server
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private void populateProtocols() {
        getProtocols(new CollectionCallback<Protocol>() {
            @Override
            public void onSuccess(List<Protocol> list) {
                // Failures are ignored, so mProtocolList keeps its earlier value, which may be
                // null. Code that reads it must allow for that.
                mProtocolList = list;
            }

            @Override
            public void onError(AtomException exception) {
            }

            @Override
            public void onNetworkError(AtomException exception) {
            }
        });
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private void populateConfigurations() {
        getAllConfigurations(new CollectionCallback<InventoryOvpnConfiguration>() {
            @Override
            public void onSuccess(List<InventoryOvpnConfiguration> configurationList) {
                mOvpnConfigurationList = configurationList;
            }

            @Override
            public void onError(AtomException exception) {
            }

            @Override
            public void onNetworkError(AtomException exception) {
            }
        });
    }

    /**
     * Dial the vpn using array of servers, it uses automated dialing, vpn profile creation and automated connection.
     *
     * @param serverQueue fastest server will be on this order.
     */

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private void dialVpnUsingServers(Context context, Queue<Server> serverQueue) {
        if (serverQueue == null || serverQueue.isEmpty()) {
            onDialError(new AtomException(5014,
                    Errors.getErrorMessage(5014),
                    new AtomException(5209,
                            Errors.getErrorMessage(5209))), ConnectionDetails.getConnectionDetails(), "Disconnected");
            return;
        }
        AutomationLogs.INSTANCE.printServerQueue(serverQueue);

        // The clone keeps only non-null servers, and each one is copied, so polling the top three
        // for reporting leaves serverQueue untouched for the dial below.
        Queue<Server> cloneQueue = new LinkedList<>();
        for (final Server mServer : serverQueue) {
            if (mServer != null) {
                cloneQueue.add(new Server(mServer));
            }
        }

        // Only the first three entries of the clone are recorded as the fastest servers, and
        // entries chosen by the "LFO" speed-test method are left out. A shorter queue just leaves
        // the missing slots unset.
        Server fastServer1 = cloneQueue.poll();
        if (fastServer1 != null && !fastServer1.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
            ConnectionDetails.getConnectionDetails().setFastestServer1(Common.objectToStringForServer(fastServer1));
        }
        Server fastServer2 = cloneQueue.poll();
        if (fastServer2 != null && !fastServer2.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
            ConnectionDetails.getConnectionDetails().setFastestServer2(Common.objectToStringForServer(fastServer2));
        }
        Server fastServer3 = cloneQueue.poll();
        if (fastServer3 != null && !fastServer3.getSpeedTestMethod().equalsIgnoreCase("LFO")) {
            ConnectionDetails.getConnectionDetails().setFastestServer3(Common.objectToStringForServer(fastServer3));
        }

        // This removal happens after the fastest-server snapshot, so a non-Linux IKEV server can
        // still show up as a fastest server even though it is never dialled. A server with no
        // server type is kept.
        for (Iterator<Server> it = serverQueue.iterator(); it.hasNext(); ) { // drop IKEV servers that are not Linux
            Server server = it.next();
            if (server != null && server.getProtocol() != null
                    && server.getProtocol().equals("IKEV")
                    && server.getServerType() != null &&
                    !server.getServerType().equalsIgnoreCase("linux")) {
                it.remove();
            }
        }

        // Only the head of the filtered queue is dialled here; the servers after it stay in
        // serverQueue. If filtering emptied the queue, error 5208 is raised, which differs from
        // 5209 for a queue that was empty or null on entry.
        Server serversArray = serverQueue.poll();
        if (serversArray != null) {
            setConnectionDetails(serversArray, vpnProperties);
            // A dial counts as smart dialing only when the caller enabled it and the chosen server
            // came from the "LFO" speed-test method.
            ConnectionDetails.getConnectionDetails().setDialedWithSmartDialing(vpnProperties.useSmartDialing
                    && !TextUtils.isEmpty(serversArray.getSpeedTestMethod()) &&
                    serversArray.getSpeedTestMethod().equalsIgnoreCase("LFO"));
            if ("WireGuard".equalsIgnoreCase(serversArray.getProtocol())) {
                ConnectionDetails.getConnectionDetails().setServerIP(serversArray.getHost());
                // parseInt throws NumberFormatException when the WireGuard port is null or not
                // numeric, and nothing here catches it.
                ConnectionDetails.getConnectionDetails().setDialedPort(Integer.parseInt(serversArray.getPortNumber()));
                setServerOnVpnProfile(context, serversArray);
            } else {
                String serverURL = serversArray.getHost();
                if ("IKEV".equalsIgnoreCase(serversArray.getProtocol())) {
                    // For IKEV, a protocol-specific IP wins over the host when one is present. A
                    // valid IPv4 is dialled directly and the method returns, so the host-based
                    // checks below are skipped.
                    serverURL = TextUtils.isEmpty(serversArray.getProtocolIP()) ?
                            serversArray.getHost() : serversArray.getProtocolIP();
                    if (Common.validateIPv4Address(serverURL)) {
                        ConnectionDetails.getConnectionDetails().setServerIP(serverURL);
                        setServerOnVpnProfile(context, serversArray);
                        return;
                    }
                }
                if (Common.validateIPv4Address(serverURL)) {
                    // serverURL equals the host at this point, because an IKEV protocol IP that
                    // was valid IPv4 already returned above. That makes recording the host here
                    // the same as recording the checked address.
                    ConnectionDetails.getConnectionDetails().setServerIP(serversArray.getHost());
                    setServerOnVpnProfile(context, serversArray);
                } else {
                    boolean isIPV4SupportedDNS = Common.isIPv4SupportedDNS(serverURL,
                            offlineInventoryProvider.getRemoteConfig().getIpv4SupportedDNS());
                    // The host name is resolved off the main thread. If resolution yields nothing,
                    // the profile is still set up, and the server IP keeps whatever value it had
                    // before.
                    new GetIPTaskAsyncTask(serverURL, isIPV4SupportedDNS, ipString -> {
                        if (!TextUtils.isEmpty(ipString)) {
                            ConnectionDetails.getConnectionDetails().setServerIP(ipString);
                        }
                        setServerOnVpnProfile(context, serversArray);
                    }).execute();
                }
            }
        } else {
            onDialError(new AtomException(5014,
                    Errors.getErrorMessage(5014),
                    new AtomException(5208,
                            Errors.getErrorMessage(5208))), ConnectionDetails.getConnectionDetails(), "Disconnected");
        }
    }

    private boolean isOVPNProtocol(Server mSelectedFastestServer) {
        if (mSelectedFastestServer != null) {
            // A non-null server with a null protocol throws here. Only "UDP" and "TCP", in exact
            // case, count as OpenVPN.
            return mSelectedFastestServer.getProtocol().equals("UDP") ||
                    mSelectedFastestServer.getProtocol().equals("TCP");
        } else return false;
    }

    private void buildMultiPortFromProtocolSwitch(VPNProperties vpnProperties) {
        if (mProtocolInventoryList != null) {
            // The filtered list is built and then thrown away, so this call has no effect apart
            // from the null check.
            Linq.stream(mProtocolInventoryList).where(p -> Objects.equals(p.getName(), vpnProperties.getProtocol() != null ? vpnProperties.getProtocol().getProtocol()
                    : "")).toList();
        }
    }

    /**
     * Build a server array for dedicated host details
     *
     * @param dedicatedHostName Host Name of the dedicated host
     * @param mProtocol         protocol to dial
     * @return Queue of servers to dial
     */
    private Queue<Server> buildServerQueueForDedicatedHost(String dedicatedHostName,
                                                           Protocol mProtocol) {
        String timeBefore = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> mSelectedFastestServer = new LinkedList<>();

        if (mOvpnConfigurationList != null) {
            for (int i = 0; i < mOvpnConfigurationList.size(); i++) {
                // Each OpenVPN configuration gives at most one server: the first protocol entry
                // whose name matches exactly and has a non-empty configuration. With no matches,
                // or a null configuration list, the returned queue is empty.
                InventoryProtocolConfiguration protocolMapping =
                        Linq.stream(mOvpnConfigurationList.get(i).getProtocol())
                                .where(p -> (p.getProtocol().equals(mProtocol.getProtocol()))).firstOrNull();
                if (protocolMapping != null && !TextUtils.isEmpty(protocolMapping.getConfiguration())) {
                    Server server = new Server();
                    server.setConfigurationVersion(mOvpnConfigurationList.get(i).getConfigurationVersion());
                    server.setConfiguration(protocolMapping.getConfiguration());
                    server.setHost(dedicatedHostName);
                    server.setSpeedTestMethod("DedicatedIP");
                    server.setProtocol(mProtocol.getProtocol());
                    // The port always comes from the protocol's default, whatever port the
                    // configuration holds.
                    server.setPortNumber(mProtocol.getDefaultPortNumber() + "");
                    mSelectedFastestServer.add(server);
                }
            }
        }
        String timeAfter = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(timeBefore, timeAfter));
        return mSelectedFastestServer;
    }

    private Queue<Server> buildServerQueueForDedicatedVPS(DedicatedVPS dedicatedVPS) {
        String timeBefore = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> mSelectedFastestServer = new LinkedList<>();

        Server server = new Server();
        // WireGuard configuration goes in its own field, and every other protocol uses the OpenVPN
        // configuration field. No port is set for a dedicated VPS server.
        if ("WireGuard".equals(dedicatedVPS.getProtocol().getProtocol())) {
            server.setWireguardConfiguration(dedicatedVPS.getConfiguration());
        } else {
            server.setConfiguration(dedicatedVPS.getConfiguration());
        }
        server.setConfigurationVersion("");
        server.setHost(dedicatedVPS.getDedicatedHostName());
        server.setSpeedTestMethod("Manual");
        server.setServerType(dedicatedVPS.getServerType());
        server.setProtocol(dedicatedVPS.getProtocol().getProtocol());
        mSelectedFastestServer.add(server);

        String timeAfter = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(timeBefore, timeAfter));
        return mSelectedFastestServer;
    }

    /**
     * Build a server array for dedicated host details
     *
     * @param verifyHost  details of the dedicated host
     * @param dialDetails host details
     * @return Queue of servers to dial
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private Queue<Server> buildServerQueueFromDedicatedHostApi(VerifyHost verifyHost, VPNProperties dialDetails) {
        String timeBefore = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> mSelectedFastestServer = new LinkedList<>();

        if (verifyHost != null && verifyHost.getConfigurations() != null) {
            for (int i = 0; i < verifyHost.getConfigurations().size(); i++) {
                Server server = new Server();
                server.setConfigurationVersion(verifyHost.getConfigurations().get(i).getConfigurationVersion());
                server.setConfiguration(verifyHost.getConfigurations().get(i).getConfiguration());
                server.setHost(dialDetails.getDedicatedHostName());
                server.setSpeedTestMethod("DedicatedIP");
                server.setProtocol(dialDetails.getProtocol().getProtocol());
                server.setPortNumber(dialDetails.getProtocol().getDefaultPortNumber() + "");
                mSelectedFastestServer.add(server);
            }
        }
        String timeAfter = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(timeBefore, timeAfter));
        return mSelectedFastestServer;
    }

    /**
     * A lower value means a higher preference: 0 for the primary protocol, 1 for the secondary, 2
     * for the tertiary, and 3 when the protocol matches none of them or a slot is null.
     */
    private int getPriority(String protocol, Protocol protocol1, Protocol protocol2, Protocol protocol3) {
        if (protocol1 != null && protocol1.getProtocol().equals(protocol)) {
            return 0;
        } else if (protocol2 != null && protocol2.getProtocol().equals(protocol)) {
            return 1;
        } else if (protocol3 != null && protocol3.getProtocol().equals(protocol)) {
            return 2;
        } else return 3;
    }

    private List<MultipleDedicatedDNS> sortMultiDedicatedDNS(List<MultipleDedicatedDNS> multiDNS) {
        // Duplicates are dropped by equals/hashCode, keeping first-seen order. Collections.sort is
        // stable, so entries with the same priority keep that order. For example, with primary TCP
        // and secondary UDP, the order [UDP a, TCP b, UDP c] becomes [TCP b, UDP a, UDP c].
        Set<MultipleDedicatedDNS> uniqueSet = new LinkedHashSet<>(multiDNS);
        multiDNS = new ArrayList<>(uniqueSet);
        if (getVPNProperties().isProtocolSwitchEnabled) {
            Collections.sort(multiDNS, (dedicatedDNS, t1) -> Integer.compare(getPriority(dedicatedDNS.getProtocol(), getVPNProperties().getProtocol(),
                    getVPNProperties().getSecondaryProtocol(), getVPNProperties().getTertiaryProtocol()),
                    getPriority(t1.getProtocol(), getVPNProperties().getProtocol(),
                            getVPNProperties().getSecondaryProtocol(), getVPNProperties().getTertiaryProtocol())));
            return multiDNS;
        } else {
            // When protocol switching is off, only entries whose protocol matches the primary
            // protocol, ignoring case, are kept. An entry with a null protocol throws here.
            return Linq.stream(multiDNS).where(dns -> dns.getProtocol().equalsIgnoreCase(getVPNProperties().getProtocol().getProtocol())).toList();
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private Queue<Server> buildServerQueueForMultiDedicatedDNS(List<MultipleDedicatedDNS> multiDNS) {
        String timeBefore = Common.getCurrentTime(Calendar.getInstance());
        Queue<Server> mSelectedFastestServer = new LinkedList<>();

        if (multiDNS != null) {
            List<MultipleDedicatedDNSRequest.DedicatedDNSRequest> smartDialingDNS = new ArrayList<>();
            for (MultipleDedicatedDNS dns : multiDNS) {
                MultipleDedicatedDNSRequest.DedicatedDNSRequest dnsRequest = new MultipleDedicatedDNSRequest.DedicatedDNSRequest();
                dnsRequest.setHost(dns.getHost());
                dnsRequest.setProtocol(dns.getProtocol());
                smartDialingDNS.add(dnsRequest);

                // IKEV entries need only to be validated; every other protocol also needs at least
                // one configuration. Only the first configuration is used.
                if ((dns.isValidated() && "IKEV".equals(dns.getProtocol())) ||
                        (dns.isValidated() && dns.getConfigurations() != null && !dns.getConfigurations().isEmpty())) {
                    Server server = new Server();
                    if (dns.getConfigurations() != null && !dns.getConfigurations().isEmpty()
                            && dns.getConfigurations().get(0).getConfiguration() != null) {
                        if ("WireGuard".equals(dns.getProtocol())) {
                            server.setWireguardConfiguration(dns.getConfigurations().get(0).getConfiguration());
                        } else {
                            server.setConfiguration(dns.getConfigurations().get(0).getConfiguration());
                            server.setConfigurationVersion(dns.getConfigurations().get(0).getConfigurationVersion());
                        }
                    }
                    server.setHost(dns.getHost());
                    server.setSpeedTestMethod("DedicatedIP");
                    server.setProtocol(dns.getProtocol());
                    server.setServerType(dns.getServerType());
                    // A server is queued only when its protocol is in mProtocolList and supported
                    // on Android, and that protocol's default port is used. If mProtocolList is
                    // still null, the stream call below is made on null.
                    Protocol configProtocol = Linq.stream(mProtocolList).where(p -> p.getProtocol().equals(dns.getProtocol())).firstOrNull();
                    if (configProtocol != null && isAndroidSupportedProtocol(configProtocol.getProtocol())) {
                        server.setPortNumber(String.valueOf(configProtocol.getDefaultPortNumber()));
                        mSelectedFastestServer.add(server);
                    }
                }
            }
            // The result of this conversion is not stored; the callback just returns its input.
            Utils.INSTANCE.objectToString(smartDialingDNS, dnsString -> dnsString);

        }
        String timeAfter = Common.getCurrentTime(Calendar.getInstance());
        timeTaken.setTimeTakenToBuildServerQueue(Common.getTimesDifferenceInDouble(timeBefore, timeAfter));
        return mSelectedFastestServer;
    }

    private boolean isValidResellerId(InventoryResponse response) {
        // A reseller id is valid only when present and strictly positive; zero or a negative value
        // is rejected.
        return response != null && response.getBody() != null
                && response.getBody().getResellerId() != null
                && response.getBody().getResellerId() > 0;
    }

    /**
     * Failure here is only logged. The analytics setup must never stop the application from
     * starting.
     */
    private void initializeMP(Application application) {
        try {
            // The key is kept in encrypted form. Only the decrypted value is passed on to the
            // analytics manager.
            lastMPKey = getMPKey();
            MPAnalyticsManager.getInstance(application.getApplicationContext(), getDecryptedMPKey(lastMPKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When local traffic is allowed, the device's local subnets are excluded from the tunnel.
     * Otherwise the exclusion is reset to null, so a setting from an earlier connection does not
     * carry over.
     */
    private void applyByPassLocalLANOnIKEv2() {
        if (mIkev2Profile != null) {
            if (getVPNProperties() != null && getVPNProperties().isAllowedLocalNetworkTraffic()) {
                String excludedIPs = org.strongswan.android.utils.Utils.INSTANCE.getExcludedIPs(mContext);
                mIkev2Profile.setExcludedSubnets(excludedIPs);
            } else {
                mIkev2Profile.setExcludedSubnets(null);
            }
        }
    }

    private void applyByPassLocalLANOnOVPN() {
        // If the properties are absent, the profile keeps whatever LAN setting it already had.
        if (ovpnProfile != null && getVPNProperties() != null) {
            ovpnProfile.mAllowLocalLAN = getVPNProperties().isAllowedLocalNetworkTraffic();
        }
    }

    /**
     * This assumes ovpnProfile and vpnProperties are non-null; neither is checked here. Reverse
     * split tunneling takes priority: it forces the app list to act as a disallow list, whatever
     * the plain split tunneling flag says.
     */
    private void applySplitTunnelingToVPNProfiles(Context context) {
        boolean isSplitTunnelingEnabled = vpnProperties.isSplitTunnelingEnabled;
        ovpnProfile.mAllowedAppsVpnAreDisallowed = !isSplitTunnelingEnabled;
        boolean isReverseSplitTunnelingEnabled = vpnProperties.isReverseSplitTunnelingEnabled;
        if (isReverseSplitTunnelingEnabled) {
            ovpnProfile.mAllowedAppsVpnAreDisallowed = true;
        }
        // With both modes off, the app list is emptied so that all traffic goes through the
        // tunnel. Otherwise a flag is saved and the app list is rebuilt.
        if (!isSplitTunnelingEnabled && !isReverseSplitTunnelingEnabled) {
            ovpnProfile.mAllowedAppsVpn.clear();
        } else {
            Common.saveBoolean(context, "atom_split_tunneling_enabled", true);
            processSplitTunnelingApplications(context, vpnProperties.isReverseSplitTunnelingEnabled);
        }
    }

    private void checkForDomainResolution() {
        // Only the first custom domain is checked. An empty list throws IndexOutOfBoundsException.
        AndroidUtilsKt.dnsLookupWithTimeout(customDomains.get(0), true,
                resolved -> onCustomDomainResolved(resolved), new Continuation<Unit>() {
            // The returned continuation has a null context and ignores its result. The outcome is
            // delivered only through the callback lambda.
            @NonNull
            public CoroutineContext getContext() {
                return null;
            }

            public void resumeWith(@NonNull Object o) {}
        });
    }

    // Dialing by IP is allowed only when the custom domain resolved to an address
    private Unit onCustomDomainResolved(String s) {
        offlineInventoryProvider.isAllowedToDialWithIP = s != null && !s.isEmpty();
        return null;
    }

    private static boolean isCityNamedByEntry(Map.Entry entry, com.lorrovia.core.models.City c) {
        return c.getName() != null && c.getName().equals(entry.getKey());
    }

    private static boolean isCityInCountry(com.lorrovia.core.models.Country country, com.lorrovia.core.models.City c) {
        return c.getCountry() != null && c.getCountry().equals(country.getCountry());
    }

    /**
     * Unlike the city match just above, this does not null-check the country name.
     */
    private static boolean isCountryNamedByEntry(Map.Entry entry, com.lorrovia.core.models.Country c) {
        return c.getCountry().equals(entry.getKey());
    }

    private static Object saveProcessedDNSList(String result) {
        ConnectionDetails.getConnectionDetails().processedDNSList = result;
        return null;
    }

    private static boolean isProtocolOfDedicatedDNS(MultipleDedicatedDNS dedicatedDNS,
            Protocol protocol) {
        return protocol.getName().equalsIgnoreCase(dedicatedDNS.getProtocol());
    }

    /**
     * Matches a DNS entry to the protocol currently selected. getVPNProperties() and its protocol
     * must be non-null when this runs.
     */
    private boolean isDedicatedDNSOfSelectedProtocol(MultipleDedicatedDNS dns) {
        return dns != null && dns.getProtocol() != null
                && dns.getProtocol().equalsIgnoreCase(getVPNProperties().getProtocol().getProtocol());
    }

    private static boolean isConfigurationOfProtocol(Protocol protocol,
            InventoryProtocolConfiguration protocolMapping) {
        return protocolMapping.getProtocol().equals(protocol.getProtocol());
    }

    // Marks multi-port as enabled when the inventory protocol matches one of the requested protocols
    private boolean enableMultiPortForRequestedProtocol(VPNProperties vpnProperties, InventoryProtocol p) {
        // The && binds tighter than ||. The whole parenthesised group is an OR of the three
        // protocol matches, and it is evaluated only when the entry is multi-port (value 1). The
        // flag is stored as the string "1", not as a boolean.
        if (p.isMultiPort() == 1 && (vpnProperties.getProtocol() != null
                && p.getProtocol().equals(vpnProperties.getProtocol().getProtocol())
                || vpnProperties.getSecondaryProtocol() != null
                && p.getProtocol().equals(vpnProperties.getSecondaryProtocol().getProtocol())
                || vpnProperties.getTertiaryProtocol() != null
                && p.getProtocol().equals(vpnProperties.getTertiaryProtocol().getProtocol()))) {
            setIsMultiPortEnabledFromProtocol("1");
            return true;
        }
        return false;
    }

    private static boolean isPhysicalCountry(com.lorrovia.core.models.Country c) {
        return !c.isVirtual();
    }

    private static boolean isFreeChannel(Channel c) {
        return c.isFreemium();
    }

    private static boolean isFreeCity(com.lorrovia.core.models.City c) {
        return c.isFreemium();
    }

    private static boolean isFreeCountry(com.lorrovia.core.models.Country c) {
        return c.isFreemium();
    }

    /**
     * The status notification is refreshed only while the VPN is CONNECTED, and it reuses the time
     * stored when the connection began. Listeners are notified in every state, as long as an
     * update is present.
     */
    private void onTrafficUpdate(TrafficUpdate trafficUpdate) {
        if (trafficUpdate != null) {
            if (getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                NotificationHelper.INSTANCE.updateStatusNotification(mContext, getAtomConfiguration(), "CONNECTED",
                        mConnectedNotificationTime, trafficUpdate);
            }
            // The lock is held for the whole loop, so adding or removing a listener at the same
            // time cannot cause a ConcurrentModificationException. Listener code runs while the
            // lock is held.
            synchronized (mVpnStateListeners) {
                for (VPNStateListener listener : mVpnStateListeners) {
                    listener.onPacketsTransmitted(trafficUpdate.getSessionDownloadString(),
                            trafficUpdate.getSessionUploadString(), trafficUpdate.getDownloadSpeedString(),
                            trafficUpdate.getUploadSpeedString());
                }
            }
        }
    }

    // Keeps only the Android-supported protocols and drops countries left without any
    private boolean keepSupportedProtocols(com.lorrovia.core.models.Country country) {
        // This changes the country object itself, which affects every other reference to it, not
        // just the filtered result.
        if (country.getProtocols() != null) {
            country.setProtocols(Linq.stream(country.getProtocols())
                    .where(protocol -> isSupportedProtocol(protocol))
                    .toList());
        }
        return country.getProtocols() != null && !country.getProtocols().isEmpty();
    }

    private boolean isSupportedProtocol(Protocol protocol) {
        return protocol != null && isAndroidSupportedProtocol(protocol.getProtocol());
    }

    private static boolean hasBlankHostIP(DedicatedDNS dns) {
        // This throws if a non-null DNS entry has a null IP or host name. A blank value, after
        // trimming, counts as a match.
        return dns != null && dns.getDedicatedHostIP().trim().isEmpty();
    }

    private static boolean hasBlankHostName(DedicatedDNS dns) {
        return dns != null && dns.getDedicatedHostName().trim().isEmpty();
    }

    private static boolean isProtocolOfServer(Server server, Protocol c) {
        return c.getProtocol().equals(server.getProtocol());
    }

    private static boolean isInventoryProtocolOfServer(Server server, InventoryProtocol c) {
        return c.getProtocol().equals(server.getProtocol());
    }

    private static boolean isWireGuard(Protocol proto) {
        return proto.getProtocol().equalsIgnoreCase("WireGuard");
    }

    private static boolean isIkev(Protocol proto) {
        return proto.getProtocol().equalsIgnoreCase("IKEV");
    }

    private static boolean isProtocolOfServerIgnoringCase(Server server, Protocol proto) {
        return proto.getProtocol().equalsIgnoreCase(server.getProtocol());
    }

    /**
     * These location matchers all read sourceCountry, so it must already be set before any of them
     * runs.
     */
    private boolean isSourceCountryForObfuscation(Country x) {
        return x.getIsoCode() != null && x.getIsoCode().equals(sourceCountry.getIso2());
    }

    private boolean isSourceCityForObfuscation(City x) {
        return x.getName() != null && x.getName().equals(sourceCountry.getCity());
    }

    private static boolean isProtocolNamed(String protocolName, Protocol p) {
        return p.getProtocol().equalsIgnoreCase(protocolName);
    }

    private boolean isSourceCountryForRecommendedProtocols(Country x) {
        return x.getIsoCode() != null && x.getIsoCode().equals(sourceCountry.getIso2());
    }

    private boolean isSourceCityForRecommendedProtocols(City x) {
        return x.getName() != null && x.getName().equals(sourceCountry.getCity());
    }

    private boolean isSourceCountry(Country x) {
        return x.getIsoCode() != null && x.getIsoCode().equals(sourceCountry.getIso2());
    }

    private boolean isSourceCity(City x) {
        return x.getName() != null && x.getName().equals(sourceCountry.getCity());
    }

    private static boolean isCityOfRecommendedCountry(com.lorrovia.core.models.Country recommendedCountry,
            com.lorrovia.core.models.City x) {
        // Matching compares the city's country field with the ISO code of the recommended country,
        // ignoring case.
        return x.getCountry().equalsIgnoreCase(recommendedCountry.getIsoCode());
    }

    private static boolean isFreeCityOfRecommendedCountry(com.lorrovia.core.models.Country recommendedCountry,
            com.lorrovia.core.models.City x) {
        return x.getCountry().equalsIgnoreCase(recommendedCountry.getIsoCode()) && x.isFreemium();
    }

    private static boolean isFreemiumDefaultProtocol(Protocol p) {
        return p.getProtocol().equalsIgnoreCase("UDP");
    }

    private boolean isFreeDefaultCountry(com.lorrovia.core.models.Country country1) {
        return country1.getCountry().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountry().getCountry())
                && country1.isFreemium();
    }

    private static boolean isDefaultProtocol(Protocol p) {
        return p.getProtocol().equalsIgnoreCase("UDP");
    }

    private boolean isDefaultCountry(com.lorrovia.core.models.Country country1) {
        return country1.getCountry().equalsIgnoreCase(offlineInventoryProvider.getDefaultCountry().getCountry());
    }

    private static boolean isSelectedChannel(VPNProperties vpnProperties,
            Channel c) {
        return c.getId() == vpnProperties.getChannel().getId();
    }

    private static boolean isCountryOfSelectedCity(VPNProperties vpnProperties,
            com.lorrovia.core.models.Country country1) {
        // Only the city's country is null-checked. vpnProperties.getCity() itself must be
        // non-null.
        if (country1 != null && vpnProperties.getCity().getCountry() != null) {
            return country1.getCountry().equals(vpnProperties.getCity().getCountry());
        }
        return false;
    }

    private static boolean isSelectedCity(VPNProperties vpnProperties,
            com.lorrovia.core.models.City c) {
        return c.getId() == vpnProperties.getCity().getId();
    }

    private static boolean isSelectedCountry(VPNProperties vpnProperties,
            com.lorrovia.core.models.Country c) {
        return c.getCountry().equalsIgnoreCase(vpnProperties.getCountry().getCountry());
    }

    private static boolean isSelectedInventoryCountry(VPNProperties vpnProperties, InventoryCountry value) {
        return value.getCountry().equalsIgnoreCase(vpnProperties.getCountry().getCountry());
    }

    private static boolean isSelectedInventoryCity(VPNProperties vpnProperties, InventoryCity value) {
        return value.getId() == vpnProperties.getCity().getId();
    }

    private static Object saveUserProvidedDNSList(String result) {
        ConnectionDetails.getConnectionDetails().userProvidedDNSList = result;
        return null;
    }

    // Registers for IKEv2 state updates and reflects the service's current state
    public void onIkevServiceCreated(Service service) {
        Common.printTestLog("mIkevServiceConnection onServiceConnected");
        VpnStateService stateService = (VpnStateService) service;
        mIkevStateService = stateService;
        stateService.registerListener(this);
        VpnStateService.State state = mIkevStateService.getState();
        switch (state) {
            case CONNECTED:
                onConnected();
                break;
            case DISCONNECTING:
                onDisconnecting();
                break;
            default:
                break;
        }
    }

    public IP2LocationResponse getIp2LocationResponse() {
        return sourceCountry;
    }

    /**
     * Each check below stops early. A missing feature object returns with no error. A feature that
     * was not requested reports error 5177, and an unsupported feature reports 5179. Nothing
     * starts if there are no properties or no inventory provider.
     */
    public void initializeAtomShield() {
        if (getVPNProperties() != null) {
            try {
                Preconditions.Conditions.checkNotNull(getVPNProperties().getAtomShieldFeatures(), "AtomShield Features",
                        5177);
            } catch (AtomValidationException e) {
                return;
            }
            if (!isAtomShieldFeatureRequested()) {
                atomShieldManager.executeError(new AtomShieldStatus.Error(new AtomException(5177,
                        Errors.getErrorMessage(5177),
                        new IllegalArgumentException("Please provide the AtomShield feature"))));
                return;
            }
            if (!isAtomShieldSupported()) {
                atomShieldManager.executeError(new AtomShieldStatus.Error(new AtomException(5179,
                        Errors.getErrorMessage(5179),
                        new IllegalArgumentException("Feature "
                        + Utils.INSTANCE.getAtomShieldFeatures(getVPNProperties().getAtomShieldFeatures())
                        + " is not supported in "
                        + ConnectionDetails.getConnectionDetails().getConnectionMethod()))));
                return;
            }
            if (offlineInventoryProvider != null) {
                RemoteConfig remoteConfig = offlineInventoryProvider.getRemoteConfig();
                String tbSocketDNS;
                String tbSocketPort;
                // Prefer the connected server's socket endpoint, fall back to the remote config
                if (mConnectedServer != null
                        && !TextUtils.isEmpty(mConnectedServer.getTbSocketDNS())
                        && !TextUtils.isEmpty(mConnectedServer.getTbSocketPort())) {
                    tbSocketDNS = mConnectedServer.getTbSocketDNS();
                    tbSocketPort = mConnectedServer.getTbSocketPort();
                } else {
                    tbSocketDNS = remoteConfig.getSocketIPForTB();
                    tbSocketPort = remoteConfig.getSocketPortForTB();
                }
                AtomShieldConfigs configs = new AtomShieldConfigs(tbSocketDNS, tbSocketPort,
                        getVPNProperties().getAtomShieldFeatures(), remoteConfig.getRetryCountForTBSocketConnection(),
                        remoteConfig.getTimeIntervalForTBUpdateInSeconds(),
                        remoteConfig.getTimeoutForTBSocketConnectionInSeconds());
                atomShieldManager.startConnection(configs);
            }
        }
    }

    public void addAtomShieldListener(AtomShieldListener listener) {
        synchronized (mAtomShieldListeners) {
            // The contains check keeps a listener from being added twice, and therefore from being
            // notified twice. Checking and adding happen under one lock.
            if (!mAtomShieldListeners.contains(listener)) {
                mAtomShieldListeners.add(listener);
            }
        }
    }

    public void removeAtomShieldListener(AtomShieldListener listener) {
        synchronized (mAtomShieldListeners) {
            mAtomShieldListeners.remove(listener);
        }
    }

    public void setUTBListener(UtbListener listener) {
        mUtbListener = listener;
    }

    public void setUserType(UserType sdkUserType) {
        if (mAtomConfiguration != null) {
            mAtomConfiguration.setSDKUserType(sdkUserType);
        }
    }

    public void pingDedicatedIPServer(DedicatedIPServerPing dedicatedIPServerPing,
            Callback<DedicatedIPServerPing> dedicatedIPServerPingCallback) {
        // The ping manager is created lazily and then reused for all later pings.
        if (mPingManager == null) {
            mPingManager = new PingManager();
        }
        try {
            Preconditions.Conditions.checkNotEmpty(dedicatedIPServerPing.getServerAddress(), "Server Address", 5126);
        } catch (AtomValidationException e) {
            dedicatedIPServerPingCallback.onError(e);
            return;
        }
        // Connectivity is checked with a 2000 timeout before pinging. Without connectivity,
        // onNetworkError is called with 5041 and the ping is never attempted.
        Common.internetConnectivityAvailable(getAppInstance().getApplicationContext(), 2000, mApiUrls,
                getInstance().getVPNProperties(), isBrowsing -> {
            if (!isBrowsing) {
                dedicatedIPServerPingCallback.onNetworkError(new AtomException(5041, Errors.getErrorMessage(5041)));
            } else {
                mPingManager.doPingDedicatedServer(dedicatedIPServerPing, new PingContract.DedicatedServerPing() {
                    @Override
                    public void onSuccess(DedicatedIPServerPing pingResult) {
                        dedicatedIPServerPingCallback.onSuccess(pingResult);
                    }

                    @Override
                    public void onPingError(String message) {
                        // A ping failure is wrapped as error 5127, and the raw message is kept as
                        // the cause.
                        dedicatedIPServerPingCallback.onError(new AtomException(5127, Errors.getErrorMessage(5127),
                                new Exception(message)));
                    }
                });
            }
        });
    }

    Context getContext() {
        return mContext;
    }

    @NonNull
    public AtomConfiguration getAtomConfiguration() {
        // Created lazily from the secret key with default settings if no configuration was set.
        // Because the field is static, this default then applies to every instance.
        if (mAtomConfiguration == null) {
            mAtomConfiguration = new AtomConfiguration.Builder(getDecAtomSecretKey()).build();
        }
        return mAtomConfiguration;
    }

    void setIsMultiPortEnabledFromProtocol(String isMultiPortEnabledFromProtocol) {
        this.isMultiPortEnabledFromProtocol = isMultiPortEnabledFromProtocol;
    }

    void setLocalSecondaryProtocol(Protocol secondaryProtocol) {
        this.secondaryProtocol = secondaryProtocol;
    }

    public void checkUTBDetection(String iKev2VPNState) {
        try {
            // UTB checks run only when detection is enabled in the VPN properties. On "Connected"
            // a ping session starts unless one is already running; "Disconnected" and "Paused"
            // tear all sessions down.
            if (getVPNProperties() != null && getVPNProperties().isUTBDetectionEnabled()) {
                if (iKev2VPNState.equalsIgnoreCase("Connected")) {
                    if (offlineInventoryProvider != null) {
                        RemoteConfig remoteConfig = offlineInventoryProvider.getRemoteConfig();
                        if (remoteConfig != null) {
                            if (!UtbManager.getInstance().isRunning()) {
                                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                // The target address is taken in order of preference: server IP,
                                // then the dialed server, then the server address.
                                String address = "";
                                if (!TextUtils.isEmpty(connectionDetails.getServerIP())) {
                                    address = connectionDetails.getServerIP();
                                } else if (!TextUtils.isEmpty(connectionDetails.getDialedServer())) {
                                    address = connectionDetails.getDialedServer();
                                } else address = connectionDetails.getServerAddress();
                                // With no usable address this throws on purpose, so the catch
                                // below closes every UTB session instead of leaving one half
                                // started.
                                if (TextUtils.isEmpty(address)) {
                                    String message = "server address/ip should not be null or empty. UTB checking during session is not started.";
                                    throw new NullPointerException(message);
                                }
                                UtilsKt.logD("serverAddress: " + address, TAG);
                                UtbManager.getInstance().preparePingRequest(remoteConfig, address);
                            }
                        }
                    }
                } else if ("Disconnected".equalsIgnoreCase(iKev2VPNState) || "Paused".equalsIgnoreCase(iKev2VPNState)) {
                    UtbManager.getInstance().disconnectAllUtbSession();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UtbManager.getInstance().disconnectAllUtbSession();
        }
    }

    /**
     * A pause keeps the session, so only a full disconnect clears the state, the traffic session
     * and the stored connected time.
     */
    public void onIkevDisconnected(boolean isPauseButtonClick) {
        disconnectAtomShield();
        if (isPauseButtonClick) {
            handlePauseFromNotification();
        } else {
            if (getInstance() != null) {
                vpnState = "Disconnected";
                trafficMonitor.endSession();
                clearConnectedStatus();
                clearLastConnectedTime();
            }

            try {
                ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
                ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.DisconnectedFromNotification);

                // With no state listeners registered, the disconnect analytics event is sent here
                // and the flags are saved in storage; "disconnect_event_sent" is set back to false
                // whenever sending fails.
                if (mVpnStateListeners != null && !mVpnStateListeners.isEmpty()) {
                    onDisconnected(mIsCancel);
                } else {
                    try {
                        Common.saveBoolean(getContext(), "notification_disconnect", true);
                        Common.saveBoolean(getContext(), "disconnect_event_sent", true);
                        Common.printTestLog("AtomManager.onDisconnectFromNotification Disconnected Event sent");
                        MPAnalyticsManager.trackVpnDisconnectedEvent(ConnectionDetails.getConnectionDetails(), getInstance().getVPNProperties());
                    } catch (JSONException e) {
                        Common.saveBoolean(getContext(), "disconnect_event_sent", false);
                    }
                }
            } catch (Exception e) {
                Common.saveBoolean(getContext(), "disconnect_event_sent", false);
            }
        }
    }


    /**
     * The dialing type is not used; this does the same as {@link AtomManager#reconnect(Context)}.
     */
    public void reconnect(Context context, DialingType dialingType) {
        reconnect(context);
    }

    /**
     * Dials the VPN again.
     *
     * @param context Context required for dialing.
     */
    public void reconnect(Context context) {
        // Reconnecting while a disconnect is still in progress fails at once with 5161 instead of
        // racing the teardown.
        if (isVPNDisconnecting(context)) {
            onDialError(new AtomException(5161, Errors.getErrorMessage(5161),
                    new IllegalStateException(Errors.getErrorMessage(5161))), ConnectionDetails.getConnectionDetails(), "Disconnecting");
            return;
        }
        ConnectionDetails.getConnectionDetails().setAlwaysOnVPNTriggered(false);
        Common.saveData(context, "start_time", Common.getCurrentTime(Calendar.getInstance()));
        Common.saveBoolean(mContext, "isReconnectingCalled", false);

        // A UTB session that is still up is torn down first and the dial runs 5000 ms later on the
        // main looper; with no queued servers it redials with the stored properties only when a
        // PSK is set, otherwise it fails with 5014, and a cancel during the wait stops the dial.
        if (getConnectionDetails().isLastConnectionWasUTB() && isVPNAlreadyConnected(context)) {
            isLastConnectionWasUTB = true;
            disconnectVPN(mContext);
            // give the current session time to go down before dialing again
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // A non-empty server queue takes priority over the stored properties: the next
                // queued server is tried through the redial path.
                if (mServerQueue == null || mServerQueue.isEmpty()) {
                    if (TextUtils.isEmpty(vpnProperties.getPSK())) {
                        onDialError(new AtomException(5014, Errors.getErrorMessage(5014),
                                new AtomException(5204, Errors.getErrorMessage(5204))), ConnectionDetails.getConnectionDetails(), "Disconnected");
                    } else {
                        if (!mIsCancel) {
                            enableIks();
                            connectVPN(context, vpnProperties);
                        }
                    }
                } else {
                    if (!mIsCancel) {
                        enableIks();
                        tryRedialing(mContext, new AtomException(5097, Errors.getErrorMessage(5097)), ConnectionDetails.getConnectionDetails());
                    }
                }

            }, 5000);
        } else if (!isVPNAlreadyConnected(context)) {
            // The cancel flag is reset here so that a cancel from an earlier dial does not block
            // this one; every later step checks it again because the user may cancel while the
            // connectivity check is running.
            mIsCancel = false;
            if (getCurrentVPNType().equalsIgnoreCase("STRONG_SWAN") && vpnProperties != null) {
                try {
                    if (validate()) {
                        // The connectivity check gives up after 4000 ms; when it reports no
                        // browsing the dial fails with 5041 instead of dialing without a usable
                        // network.
                        if (vpnProperties.doCheckInternetConnectivity) {
                            if (!mIsCancel) {
                                onStateChange("Waiting for usable network");
                                internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                                Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, getInstance().getVPNProperties(), isBrowsing -> {
                                    if (!mIsCancel) {
                                        // The check duration is stored only when the dial was not
                                        // cancelled in the meantime.
                                        timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime,
                                                Common.getCurrentTime(Calendar.getInstance())));
                                        if (isBrowsing) {
                                            if (!mIsCancel)
                                                connectVPN(mContext, vpnProperties);
                                        } else {
                                            timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime,
                                                    Common.getCurrentTime(Calendar.getInstance())));
                                            onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041),
                                                    new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails(), "Disconnected");
                                        }
                                    }
                                });
                            }
                        } else {
                            if (!mIsCancel)
                                connectVPN(mContext, vpnProperties);
                        }
                    }
                } catch (AtomValidationException e) {
                    onDialError(e, ConnectionDetails.getConnectionDetails(), "Disconnected");
                }

            } else if (getCurrentVPNType().equalsIgnoreCase("OPEN_VPN") && vpnProperties != null) {
                try {
                    if (validate()) {
                        // With a PSK the properties are dialed again; without one the last OpenVPN
                        // profile is reused, but only when it has a server name. If neither holds,
                        // nothing happens and no error is reported.
                        if (!TextUtils.isEmpty(vpnProperties.getPSK())) {
                            if (vpnProperties.doCheckInternetConnectivity) {
                                if (!mIsCancel) {
                                    onStateChange("Waiting for usable network");
                                    internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                                    Common.internetConnectivityAvailable(mContext, 4000, getInstance().mApiUrls, getInstance().getVPNProperties(), isBrowsing -> {
                                        // Unlike the StrongSwan branch, this callback records the
                                        // check time and reports 5041 even after a cancel; only
                                        // the dial itself is skipped.
                                        timeTaken.setTimeTakenToCheckInternet(Common.getTimesDifferenceInDouble(internetCheckTime,
                                                Common.getCurrentTime(Calendar.getInstance())));
                                        if (isBrowsing) {
                                            if (!mIsCancel)
                                                connectVPN(mContext, vpnProperties);
                                        } else {
                                            onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041),
                                                    new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails(), "Disconnected");
                                        }
                                    });
                                }

                            } else {
                                if (!mIsCancel)
                                    connectVPN(mContext, vpnProperties);
                            }
                        } else if (!TextUtils.isEmpty(ovpnProfile.mServerName)) {
                            if (!mIsCancel) {
                                reconnectVPNFromLastConnectedProfile(mContext);
                            } else {
                                ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                                onDialError(new AtomValidationException(5062, Errors.getErrorMessage(5062),
                                        new NullPointerException()), connectionDetails, "Disconnected");
                            }
                        }
                    }
                } catch (AtomValidationException e) {
                    onDialError(e, ConnectionDetails.getConnectionDetails(), "Disconnected");
                }

            } else {
                // For any other VPN type the last connected profile for the configured interface
                // is redialed; when there is none the dial fails with 5062.
                if (ProfileManager.getLastConnectedProfile(context, super.atomConfig.getVpnInterfaceName()) != null) {
                    internetCheckTime = Common.getCurrentTime(Calendar.getInstance());
                    if (!mIsCancel) {
                        reconnectVPN(mContext);
                    }

                } else {
                    ConnectionDetails connectionDetails = ConnectionDetails.getConnectionDetails();
                    onDialError(new AtomValidationException(5062, Errors.getErrorMessage(5062),
                            new NullPointerException()), connectionDetails, "Disconnected");
                }
            }
        } else {
            onDialError(new AtomValidationException(5043, Errors.getErrorMessage(5043),
                    new IllegalStateException(Errors.getErrorMessage(5043))), ConnectionDetails.getConnectionDetails(), "Disconnected");
        }
    }

    void setLocalTertiaryProtocol(Protocol tertiaryProtocol) {
        this.tertiaryProtocol = tertiaryProtocol;
    }

    /**
     * @param activity Activity passed to show VPN permission request screen to user.
     */
    public void getVPNServicePermission(Activity activity) {
        Intent intent = new Intent(activity, VpnPermission.class);
        // Request code 1001 identifies the permission result in onActivityResult.
        activity.startActivityForResult(intent, 1001);
    }

    /**
     * @param fragment Fragment passed to show VPN permission request screen to user.
     */
    public void getVPNServicePermission(Fragment fragment) {
        Intent intent = new Intent(getContext(), VpnPermission.class);
        fragment.startActivityForResult(intent, 1001);
    }


    /**
     * @param context if VPN service is prepared for application to run.
     * @return true if VPN service is installed in device and user had granted permission.
     */
    public boolean isVPNServicePrepared(Context context) {
        try {
            // prepare returns null only when this app already holds VPN permission; any exception
            // is treated as not prepared.
            Intent vpnServiceIntent = VpnService.prepare(context);
            return vpnServiceIntent == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One key pair is created lazily and shared with the public key getter, so both keys always
     * belong to the same pair until the field is replaced.
     */
    public String getWireGuardConnectionPrivateKey() {
        if (wireGuardKeyPairForDedicatedVPS == null) {
            wireGuardKeyPairForDedicatedVPS = new KeyPair();
        }
        return wireGuardKeyPairForDedicatedVPS.getPrivateKey().toBase64();
    }

    public String getWireGuardConnectionPublicKey() {
        if (wireGuardKeyPairForDedicatedVPS == null) {
            wireGuardKeyPairForDedicatedVPS = new KeyPair();
        }
        return wireGuardKeyPairForDedicatedVPS.getPublicKey().toBase64();
    }

    @Override
    public void onWireGuardStateChanged(Tunnel.State event) {
        Common.printTestLog("AtomManager.onWireGuardStateChanged " + event.name() + " mIsCancel = " + mIsCancel);
        switch (event) {
            case TOGGLE:
                // TOGGLE carries no direction, so the current tunnel state decides whether this
                // counts as a connect or a disconnect.
                if (WireguardGlobalController.getState(wireGuardVPNConfiguration.getTunnel())
                        == Tunnel.State.UP) {
                    onWireGuardConnected();
                } else {
                    onWireGuardDisconnected();
                }
                break;
            case UP:
                onWireGuardConnected();
                break;
            case DOWN:
                onWireGuardDisconnected();
                break;
            case HANDSHAKE_FAILED:
                // On a failed handshake the tunnel is brought down first, then the next queued
                // server is dialed; with an empty queue the dial fails with 5132.
                disconnectVPN(mContext);
                if (!mServerQueue.isEmpty()) {
                    onRedialing(new AtomException(5132, Errors.getErrorMessage(5132)), ConnectionDetails.getConnectionDetails());
                    dialVpnUsingServers(mContext, mServerQueue);
                } else {
                    onDialError(new AtomException(5132, Errors.getErrorMessage(5132),
                                    new IllegalStateException(Errors.getErrorMessage(5146))),
                            ConnectionDetails.getConnectionDetails(), vpnState);
                    wireGuardVPNConfiguration.updateNotification(vpnState);
                }
                break;
            default:
                break;
        }
    }

    public void onWireGuardConnected() {
        if (mIsCancel) { // cancelled by the user: bring the tunnel down again
            disconnectWireGuard(false);
        } else {
            saveLastConnectedTime();
            onStateChange("Connected");
            wireGuardVPNConfiguration.updateNotification("CONNECTED");
            onConnected();

            // Traffic observation is registered on the main looper because observeForever must be
            // called on the main thread. Each update refreshes the notification only while the
            // status is CONNECTED and is passed to every listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    trafficMonitor.startSession();
                    trafficMonitor.getTrafficStatus().observeForever(trafficUpdate -> {
                        if (trafficUpdate != null) {
                            if (getCurrentVpnStatus(getAppInstance()).equalsIgnoreCase("CONNECTED")) {
                                NotificationHelper.INSTANCE.updateStatusNotification(
                                        mContext, getAtomConfiguration(),
                                        "CONNECTED", mConnectedNotificationTime, trafficUpdate);
                            }
                            // The list is synchronized, so iteration must hold its lock to avoid a
                            // concurrent modification from another thread.
                            synchronized (mVpnStateListeners) {
                                for (VPNStateListener listener : mVpnStateListeners) {

                                    listener.onPacketsTransmitted(trafficUpdate.getSessionDownloadString(),
                                            trafficUpdate.getSessionUploadString(),
                                            trafficUpdate.getDownloadSpeedString(),
                                            trafficUpdate.getUploadSpeedString());
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    public void pauseWgFromNotification() {
        handlePauseFromNotification();
    }

    public void disconnectWireGuard(boolean isDisconnectedFromNotification) {
        try {
            Common.printTestLog("AtomManager.disconnectWireguard called");
            disconnectAtomShield();
            wireGuardVPNConfiguration.updateNotification("DISCONNECTING");
            // Disconnecting states are reported only for a disconnect from the notification that
            // is not part of a pause.
            if (isDisconnectedFromNotification && !isPausingVPN) {
                vpnState = "Disconnecting";
                onStateChange("Disconnecting");
                onDisconnecting();
            }
            ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(
                    isDisconnectedFromNotification);
            if (wireGuardVPNConfiguration != null && wireGuardVPNConfiguration.getTunnel() != null) {
                // The disconnect API call is skipped for dedicated VPS connections and for tunnels
                // that are not up; the tunnel is stopped in every case.
                if (wireGuardVPNConfiguration.getTunnel().getState() == Tunnel.State.UP &&
                        ConnectionDetails.getConnectionDetails().getConnectionType() != ConnectionType.MANUAL_WITH_DEDICATED_VPS) {
                    disconnectWireGuardApi();
                }
                wireGuardVPNConfiguration.stopWireGuard();
                // After a cancel the disconnected callback is fired here directly, because no
                // tunnel state change is waited for.
                if (mIsCancel) {
                    onWireGuardDisconnected();
                }
            } else {
                onWireGuardDisconnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getCountries(CollectionCallback<com.lorrovia.core.models.Country> callback) {
        // Countries are cached after the first load, and callers get a copy so they cannot change
        // the cache. If the repository is not injected yet, the request is tried again once after
        // 2000 ms.
        if (mCountryList == null) {
            if (atomRepository != null) {
                getRemoteCountries(callback);
            } else {
                try {
                    // new Handler() uses the calling thread's looper, so it throws on a thread
                    // without one; that failure is swallowed and the callback is never called.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> getRemoteCountries(callback), 2000);
                } catch (Exception e) {

                }
            }
        } else {
            callback.onSuccess(new ArrayList<>(mCountryList));
        }
    }

    public void isNetworkReachable(Common.ConnectivityInterface connectivityInterface) {
        try {
            if (Utils.INSTANCE.getInternetInfo(mContext).isConnected()) {
                // The reachability probe runs only when the device reports an active network; any
                // failure counts as not browsing.
                Common.internetConnectivityAvailable(mContext, 4000, sInstance.mApiUrls, connectivityInterface::isBrowsing);
            } else {
                connectivityInterface.isBrowsing(false);
            }
        } catch (Exception e) {
            connectivityInterface.isBrowsing(false);
        }
    }

    public void getCountries(CollectionCallback<com.lorrovia.core.models.Country> callback, DialingType dialingType) {
        // Other dialing types get no callback at all.
        if (dialingType == DialingType.VPN) {
            getCountries(callback);
        }
    }

    public void getVirtualCountries(CollectionCallback<com.lorrovia.core.models.Country> callback) {
        getCountries(new CollectionCallback<com.lorrovia.core.models.Country>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.Country> countries) {
                if (countries != null && !countries.isEmpty()) {
                    // An empty country list fails with 5056 and a list with no virtual countries
                    // fails with 5116.
                    List<com.lorrovia.core.models.Country> virtualCountries = getVirtualCountryList(countries);
                    if (virtualCountries != null && !virtualCountries.isEmpty()) {
                        callback.onSuccess(virtualCountries);
                    } else {
                        callback.onError(new AtomException(5116, Errors.getErrorMessage(5116)));
                    }
                } else {
                    callback.onError(new AtomException(5056, Errors.getErrorMessage(5056)));
                }
            }

            @Override
            public void onError(AtomException atomException) {
                callback.onError(atomException);
            }

            @Override
            public void onNetworkError(AtomException atomException) {
                callback.onNetworkError(atomException);
            }
        });
    }

    public void getFreeCountries(CollectionCallback<com.lorrovia.core.models.Country> callback) {
        getCountries(new CollectionCallback<com.lorrovia.core.models.Country>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.Country> countries) {
                if (countries != null && !countries.isEmpty()) {
                    // Free countries use 5168 both for an empty list and for a list with no free
                    // countries.
                    List<com.lorrovia.core.models.Country> freeCountries = getFreeCountryList(countries);
                    if (freeCountries != null && !freeCountries.isEmpty()) {
                        callback.onSuccess(freeCountries);
                    } else {
                        callback.onError(new AtomException(5168, Errors.getErrorMessage(5168)));
                    }
                } else {
                    callback.onError(new AtomException(5168, Errors.getErrorMessage(5168)));
                }
            }

            @Override
            public void onError(AtomException atomException) {
                callback.onError(atomException);
            }

            @Override
            public void onNetworkError(AtomException atomException) {
                callback.onNetworkError(atomException);
            }
        });
    }

    /**
     * Method to get all the free cities.
     *
     * @param callback
     */

    public void getFreeCities(final CollectionCallback<com.lorrovia.core.models.City> callback) {
        // An empty or null source list and an empty filtered list both give error 5169, so callers
        // cannot tell them apart.
        getCities(new CollectionCallback<com.lorrovia.core.models.City>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.City> cityList) {
                if (cityList != null && !cityList.isEmpty()) {
                    List<com.lorrovia.core.models.City> mFreeCities = getFreeCityList(cityList);
                    if (mFreeCities != null && !mFreeCities.isEmpty()) {
                        callback.onSuccess(mFreeCities);
                    } else {
                        callback.onError(new AtomException(
                                5169,
                                Errors.getErrorMessage(5169)
                        ));
                    }
                } else {
                    callback.onError(new AtomException(
                            5169,
                            Errors.getErrorMessage(5169)
                    ));
                }
            }

            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }
        });
    }

    /**
     * Method to get all the free channels.
     *
     * @param callback
     */
    public void getFreeChannels(final CollectionCallback<Channel> callback) {
        // An empty or null source list and an empty filtered list both give error 5170.
        getChannels(new CollectionCallback<Channel>() {
            @Override
            public void onSuccess(List<Channel> channelList) {
                if (channelList != null && !channelList.isEmpty()) {
                    List<Channel> mFreeChannels = getFreeChannelList(channelList);
                    if (mFreeChannels != null && !mFreeChannels.isEmpty()) {
                        callback.onSuccess(mFreeChannels);
                    } else {
                        callback.onError(new AtomException(
                                5170,
                                Errors.getErrorMessage(5170)
                        ));
                    }
                } else {
                    callback.onError(new AtomException(
                            5170,
                            Errors.getErrorMessage(5170)
                    ));
                }
            }

            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }
        });
    }

    /**
     * Method to get all Physical countries
     *
     * @param callback
     */
    public void getPhysicalCountries(final CollectionCallback<com.lorrovia.core.models.Country> callback) {
        getCountries(new CollectionCallback<com.lorrovia.core.models.Country>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.Country> countryList) {
                // Here the two cases differ: an empty source list gives 5056, and no physical
                // countries after filtering gives 5117.
                if (countryList != null && !countryList.isEmpty()) {
                    List<com.lorrovia.core.models.Country> mCountryList = getPhysicalCountryList(countryList);
                    if (mCountryList != null && !mCountryList.isEmpty()) {
                        callback.onSuccess(mCountryList);
                    } else {
                        callback.onError(new AtomException(
                                5117,
                                Errors.getErrorMessage(5117)));
                    }
                } else {
                    callback.onError(new AtomException(
                            5056, Errors.getErrorMessage(5056)));
                }
            }

            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }
        });
    }

    /**
     * Method to get list of cities
     *
     * @param callback {@link CollectionCallback}
     */
    public void getCities(final CollectionCallback<com.lorrovia.core.models.City> callback) {
        // A non-null mCityList acts as the cache, so only the first call goes to the network. An
        // empty list still counts as cached and is returned as is.
        if (mCityList == null) {
            if (atomRepository != null) {
                getRemoteCities(callback);
            }else {
                // If atomRepository has not been injected yet, the fetch is retried once after
                // 2000 ms. new Handler() binds to the calling thread's Looper and throws on a
                // thread without one. That exception is swallowed, so the callback is then never
                // invoked.
                try {
                    Handler handlerCity = new Handler();
                    handlerCity.postDelayed(() -> getRemoteCities(callback), 2000);
                }catch (Exception exception){

                }
            }
        } else {
            // A copy is handed out so the caller can change the list without touching the cache.
            ArrayList<com.lorrovia.core.models.City> cities = new ArrayList<>(mCityList);
            callback.onSuccess(cities);
        }
    }

    /**
     * Method to get list of channels available for a particular
     * dialing type
     *
     * @param callback {@link CollectionCallback}
     */
    public void getChannels(
            final CollectionCallback<Channel> callback, DialingType dialingType) {
        // Only DialingType.VPN is served. For any other value the callback is never invoked.
        if (dialingType == DialingType.VPN) {
            getChannels(callback);
        }
    }


    /**
     * Method to get list of channels
     *
     * @param callback {@link CollectionCallback}
     */
    public void getChannels(final CollectionCallback<Channel> callback) {
        // Same caching and delayed-retry rules as getCities: a null list triggers a fetch, and
        // with no Looper the callback is never called.
        if (mChannelList == null) {
            if (atomRepository != null) {
                getRemoteChannels(callback);
            }else {
                try {
                    Handler handlerChannel = new Handler();
                    handlerChannel.postDelayed(() -> getRemoteChannels(callback), 2000);
                }catch (Exception exception){

                }
            }
        } else {
            // A copy is handed out so the caller can change the list without touching the cache.
            ArrayList<Channel> channels = new ArrayList<>(mChannelList);
            callback.onSuccess(channels);
        }
    }

    /**
     * Method to get list of countries available
     * for smart dialing.
     *
     * @param callback {@link CollectionCallback}
     */

    public void getCountriesForSmartDialing(
            final CollectionCallback<com.lorrovia.core.models.Country> callback) {
        // An empty smart-dialing list is treated as not cached, so it is rebuilt on every call
        // until it holds at least one country.
        if (mCountriesForSmartDialingList != null && !mCountriesForSmartDialingList.isEmpty()) {
            List<com.lorrovia.core.models.Country> countries = new ArrayList<>(mCountriesForSmartDialingList);
            callback.onSuccess(countries);
        } else {
            if (mCountryList == null) {
                if (atomRepository != null) {
                    // This reads the mCountryList field rather than returnedList, so it relies on
                    // getRemoteCountries having filled that field before onSuccess runs.
                    getRemoteCountries(new CollectionCallback<com.lorrovia.core.models.Country>() {
                        @Override
                        public void onSuccess(List<com.lorrovia.core.models.Country> returnedList) {
                            // Only countries that have data centers are used for smart dialing
                            mCountriesForSmartDialingList = getSmartCountriesListFromCountryWithDataCenter(mCountryList);
                            if (mCountriesForSmartDialingList != null && !mCountriesForSmartDialingList.isEmpty()) {
                                List<com.lorrovia.core.models.Country> countries = new ArrayList<>(mCountriesForSmartDialingList);
                                callback.onSuccess(countries);
                            } else {
                                callback.onError(new AtomException(
                                        5056,
                                        Errors.getErrorMessage(5056)
                                ));
                            }
                        }

                        @Override
                        public void onError(AtomException exception) {
                            callback.onError(exception);
                        }

                        @Override
                        public void onNetworkError(AtomException exception) {
                            // A network error is reported through onError, not onNetworkError,
                            // unlike the other methods.
                            callback.onError(exception);
                        }
                    });
                }else {
                    // The delayed retry posts getCountries, so this callback receives the result
                    // of getCountries rather than a filtered smart-dialing list.
                    try {
                        Handler handlerCountry = new Handler();
                        handlerCountry.postDelayed(() -> getCountries(callback), 2000);
                    }catch (Exception exception){

                    }
                }
            } else {
                // Only countries that have data centers are used for smart dialing
                mCountriesForSmartDialingList = getSmartCountriesListFromCountryWithDataCenter(mCountryList);
                // Only null is rejected here, so an empty list is delivered through onSuccess. The
                // remote branch above reports an empty list as error 5056 instead.
                if (mCountriesForSmartDialingList != null) {
                    List<com.lorrovia.core.models.Country> countries = new ArrayList<>(mCountriesForSmartDialingList);
                    callback.onSuccess(countries);
                } else {
                    callback.onError(new AtomException(
                            5056,
                            Errors.getErrorMessage(5056)
                    ));
                }

            }
        }
    }

    /**
     * Method used to get the location of the host
     * the SDK is currently connected to.
     *
     * @param callback {@link Callback}
     */
    public void getConnectedLocation(final Callback<Location> callback) {
        // The status is checked before the delay to fail fast. It is checked again after the delay
        // because it can change within those 3000 ms.
        if (!"CONNECTED".equalsIgnoreCase(getCurrentVpnStatus(mContext))) {
            callback.onError(new AtomValidationException(
                    5102,
                    Errors.getErrorMessage(5102),
                    new IllegalStateException(Errors.getErrorMessage(5102))));
            return;
        }

        // The delay runs on the main looper, so the callback is delivered on the main thread
        // whichever thread called this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the VPN is no longer connected after the delay, or atomVPNRepository is null,
                // the callback is never invoked.
                if ("CONNECTED".equalsIgnoreCase(getCurrentVpnStatus(mContext)) && atomVPNRepository != null) {
                    atomVPNRepository.getConnectedLocationInfo(new Callback<LocationResponse>() {
                        @Override
                        public void onSuccess(LocationResponse locationResponse) {
                            // With a null response or a null mCountryList, nothing is reported to
                            // the callback.
                            if (locationResponse != null) {
                                if (mCountryList != null) {
                                    Location location = new Location();
                                    if (locationResponse.getIp() != null) {
                                        location.setIp(locationResponse.getIp().getClientIP());
                                    }
                                    if (locationResponse.getCountry() != null) {
                                        // Countries are matched by name, ignoring case. When
                                        // nothing matches, the location simply has no country set.
                                        com.lorrovia.core.models.Country country = Linq.stream(mCountryList).
                                                where(item -> item.getCountry().equalsIgnoreCase(locationResponse.getCountry().getCountry()))
                                                .firstOrNull();
                                        if (country != null) {
                                            location.setCountry(country);
                                        }
                                    }
                                    if (locationResponse.getCity() != null) {
                                        // Cities are matched by id. When nothing matches, the
                                        // location simply has no city set.
                                        com.lorrovia.core.models.City city = Linq.stream(mCityList).
                                                where(item -> item.getId() == locationResponse.getCity().getId())
                                                .firstOrNull();
                                        if (city != null) {
                                            location.setCity(city);
                                        }
                                    }
                                    if (locationResponse.getServer() != null) {
                                        location.setServer(locationResponse.getServer());
                                    }
                                    callback.onSuccess(location);
                                }
                            }
                        }

                        @Override
                        public void onError(AtomException exception) {
                            callback.onError(exception);
                        }

                        @Override
                        public void onNetworkError(AtomException exception) {
                            callback.onNetworkError(exception);
                        }
                    });
                }
            }
        }, 3000);
    }


    /**
     * Method used to get the recommended
     * country based on the user's location.
     *
     * @param callback {@link Callback}
     */

    @Deprecated
    public void getRecommendedCountry(final Callback<com.lorrovia.core.models.Country> callback) {
        // A filter with no country, city or protocol is used, and setCheckForCountryOnly makes
        // getRecommendedLocation stop after choosing a country.
        FilterLocation filters = new FilterLocation(null, null, null);
        filters.setCheckForCountryOnly(true);
        getRecommendedLocation(filters, new Callback<Location>() {
            @Override
            public void onSuccess(Location object) {
                callback.onSuccess(object.getCountry());
            }

            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }
        });
    }

    /**
     * Method used to get the recommended
     * location based on the user's location.
     *
     * @param callback {@link Callback}
     */

    public void getRecommendedLocation(final Callback<Location> callback) {
        // With an empty filter the closest country and city to the user's IP location are chosen.
        getRecommendedLocation(new FilterLocation(null, null, null), callback);
    }

    /**
     * Method used to get the recommended
     * location based on the user's location.
     *
     * @param filters  {@link FilterLocation} - contains the preferred country, city, protocol for
     *                 getting the filtered recommended location.
     * @param callback {@link Callback}
     */

    public void getRecommendedLocation(@NonNull FilterLocation filters, @NonNull final Callback<Location> callback) {
        // Without an injected repository this returns without calling the callback.
        if (atomRepository == null) return;
        // A recommendation is only given while the VPN is disconnected. Any other status,
        // including connecting, gives error 5113.
        if (!getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED")) {
            callback.onError(new AtomValidationException(5113,
                    Errors.getErrorMessage(5113),
                    new IllegalStateException(Errors.getErrorMessage(5113))));
            return;
        }
        // Every outcome of this request, error or network error included, ends in onSuccess with
        // some Location. A recommendation event is sent after each outcome.
        atomRepository.getLocationFromIP(mApiUrls.getIpmanagement_ip2location(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), new Callback<IP2LocationResponse>() {
            @Override
            public void onSuccess(IP2LocationResponse ip2LocationResponse) {

                // The source country is stored before any null check, so getBaseSpeedFromPolicy
                // sees this response, null included.
                updateUserSourceCountry(ip2LocationResponse);

                Location recommendedLocation;
                if (ip2LocationResponse != null && mCountryList != null) {
                    // An empty list is set here so the city lookups below never stream a null
                    // list.
                    if (mCityList == null) {
                        mCityList = new ArrayList<>();
                    }
                    recommendedLocation = new Location();

                    // A missing latitude or longitude makes closest-location search impossible, so
                    // the default location for the user type is used.
                    if (ip2LocationResponse.getLatitude().isEmpty() || ip2LocationResponse.getLongitude().isEmpty()) {
                        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                            recommendedLocation = getDefaultRecommendedLocationForFreemium();
                        } else {
                            recommendedLocation = getDefaultRecommendedLocation();
                        }
                        //if lat long not correct, use default recommended server
                        callback.onSuccess(recommendedLocation);
                        // The last argument is true here, while the no-country, no-city and
                        // request-failure paths send false.
                        sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, true);
                        return;
                    }

                    com.lorrovia.core.models.Country recommendedCountry = null;
                    // Freemium users are only matched to countries flagged isFreemium. The filter
                    // country is compared by its ISO code against Country.getCountry().
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        //for freemium
                        if (filters.getCountry() != null) {
                            recommendedCountry = Linq.stream(mCountryList)
                                    .where(country -> country.getCountry().equalsIgnoreCase(filters.getCountry().getIsoCode())
                                            && country.isFreemium())
                                    .firstOrNull();
                        } else {
                            //closest country to the user's IP location
                            recommendedCountry = getClosestCountry(ip2LocationResponse, filters.getProtocol());
                        }
                    } else {
                        //for premium
                        if (filters.getCountry() != null) {
                            recommendedCountry = Linq.stream(mCountryList)
                                    .where(country -> country.getCountry().equalsIgnoreCase(filters.getCountry().getIsoCode()))
                                    .firstOrNull();
                        } else {
                            //closest country to the user's IP location
                            recommendedCountry = getClosestCountry(ip2LocationResponse, filters.getProtocol());
                        }
                    }

                    if (recommendedCountry == null) {
                        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                            recommendedLocation = getDefaultRecommendedLocationForFreemium();
                        } else {
                            recommendedLocation = getDefaultRecommendedLocation();
                        }

                        //if no country found, use default recommended server
                        callback.onSuccess(recommendedLocation);
                        sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, false);
                        return;
                    }

                    // In country-only mode the returned Location carries a country and no city.
                    if (filters.getCheckForCountryOnly()) {
                        recommendedLocation.setCountry(recommendedCountry);
                        callback.onSuccess(recommendedLocation);
                        sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, true);
                        return;
                    }

                    // When the filter names a city, cities are matched by name across the whole
                    // city list, not limited to recommendedCountry.
                    com.lorrovia.core.models.City recommendedCity = null;
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        if (filters.getCity() == null) {
                            //fetch recommended city according to country selected
                            recommendedCity = getClosestCity(ip2LocationResponse, recommendedCountry, filters.getProtocol());
                        } else {
                            //find city return
                            recommendedCity = Linq.stream(mCityList)
                                    .where(city -> {
                                        if (city.getName() != null) {
                                            return city.getName().equalsIgnoreCase(filters.getCity().getName()) && city.isFreemium();
                                        } else {
                                            return false;
                                        }
                                    })
                                    .firstOrNull();
                        }
                    } else {
                        if (filters.getCity() == null) {
                            //fetch recommended city according to country selected
                            recommendedCity = getClosestCity(ip2LocationResponse, recommendedCountry, filters.getProtocol());
                        } else {
                            //find city return
                            recommendedCity = Linq.stream(mCityList)
                                    .where(city -> {
                                        if (city.getName() != null) {
                                            return city.getName().equalsIgnoreCase(filters.getCity().getName());
                                        } else {
                                            return false;
                                        }
                                    })
                                    .firstOrNull();
                        }

                    }
                    // If no city is found, the whole location falls back to the default, and the
                    // already chosen country is dropped.
                    if (recommendedCity == null) {
                        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                            recommendedLocation = getDefaultRecommendedLocationForFreemium();
                        } else {
                            recommendedLocation = getDefaultRecommendedLocation();
                        }

                        //if no city found, use default recommended server
                        callback.onSuccess(recommendedLocation);
                        sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, false);
                        return;
                    }

                    recommendedLocation.setCity(recommendedCity);
                    recommendedLocation.setCountry(recommendedCountry);
                    callback.onSuccess(recommendedLocation);
                } else {
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        recommendedLocation = getDefaultRecommendedLocationForFreemium();
                    } else {
                        recommendedLocation = getDefaultRecommendedLocation();
                    }

                    //if no IP location or no countries, return default recommended server
                    callback.onSuccess(recommendedLocation);
                }
                // This runs both after a full match and after the null-response or no-countries
                // fallback, and always passes true.
                sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, true);

            }

            @Override
            public void onError(AtomException exception) {
                // The exception is not passed on. The caller gets the default location through
                // onSuccess.
                Location recommendedLocation = new Location();
                if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                    recommendedLocation = getDefaultRecommendedLocationForFreemium();
                } else {
                    recommendedLocation = getDefaultRecommendedLocation();
                }

                //if ip2location API fails, return default recommended server
                callback.onSuccess(recommendedLocation);
                sendRecommendedLocationEvent(null, recommendedLocation, false);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                // A network error is handled exactly like onError: the default location is
                // delivered through onSuccess.
                Location recommendedLocation = new Location();
                if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                    recommendedLocation = getDefaultRecommendedLocationForFreemium();
                } else {
                    recommendedLocation = getDefaultRecommendedLocation();
                }

                //if ip2location API fails, return default recommended server
                callback.onSuccess(recommendedLocation);
                sendRecommendedLocationEvent(null, recommendedLocation, false);

            }
        });

    }

    /**
     * Method to get the base speed from policy
     *
     * @return double speed
     */
    public double getBaseSpeedFromPolicy() {
        // A value of 0.0 means no base speed was found. It also triggers the country lookup below.
        double defaultSpeed = 0.0d;
        try {
            // policy.json is read from local storage only once. After it loads successfully, the
            // cached value is reused.
            if (offlineInventoryProvider != null && policyJson == null) {
                policyJson = offlineInventoryProvider.getPolicyJsonFromLocal(mContext, "policy.json");
            }
            if (sourceCountry != null && sourceCountry.getCity() != null && policyJson != null) {
                // A city-level entry takes precedence over the country-level one. A city without
                // an entry leaves 0.0, so the country lookup below runs.
                City policyCity = Linq.stream(policyJson.getCity()).where(city -> isSourceCity((City) city)).firstOrNull();
                if (policyCity != null) defaultSpeed = policyCity.getBaseSpeed();
            }

            // The country entry is consulted only when no city speed was found, or when the city
            // entry's speed was 0.0.
            if (sourceCountry != null && sourceCountry.getCountry() != null && policyJson != null && defaultSpeed == 0.0d) {
                defaultSpeed = Linq.stream(policyJson.getCountry()).where(country -> isSourceCountry((Country) country)).firstOrNull().getBaseSpeed();
            }
        } catch (Exception exception) {
            // Any failure, including a missing match, is logged, and the method returns whatever
            // value was set before it.
            exception.printStackTrace();
        }
        return defaultSpeed;
    }

    /**
     * Builds up to three recommended protocols keyed primary, secondary and tertiary. A city entry
     * matching the source city wins; the country entry is consulted only when the city gave no
     * primary. Any exception is printed and whatever was collected so far is returned, so callers
     * may get an empty or partial map.
     */
    Map<String, Protocol> getRecommendedProtocolsFromPolicy() {
        Map<String, Protocol> recommendedMap = new HashMap<>();

        try {
            // The policy is read from the local "policy.json" only once, when no policy is held
            // yet; later calls reuse the cached value.
            if (offlineInventoryProvider != null && policyJson == null) {
                policyJson = offlineInventoryProvider.getPolicyJsonFromLocal(mContext, "policy.json");
            }

            if (sourceCountry != null && sourceCountry.getCity() != null && policyJson != null) {

                // City names are matched ignoring case, and only the first match is used.
                City city = Linq.stream(policyJson.getCity()).where(x -> x.getName().equalsIgnoreCase(sourceCountry.getCity())).firstOrNull();

                if (city != null && !city.getProtocol().isEmpty()) {
                    List<String> protocolList = city.getProtocol();

                    // Protocol lists longer than three entries fall into the empty-string key, so
                    // each extra entry overwrites the previous one under "". For example, five
                    // protocols give primary, secondary, tertiary, and "" holding the fifth.
                    for (int i = 0; i < protocolList.size(); i++) {
                        String keyStr = "";
                        switch (i) {
                            case 0:
                                keyStr = "key_recommended_protocol_primary";
                                break;
                            case 1:
                                keyStr = "key_recommended_protocol_secondary";
                                break;
                            case 2:
                                keyStr = "key_recommended_protocol_tertiary";
                                break;
                        }
                        recommendedMap.put(keyStr, findProtocol(protocolList.get(i)));
                    }
                }
            }

            // A primary found at city level ends the lookup here, so country protocols never mix
            // with city protocols.
            if (sourceCountry == null || sourceCountry.getCountry() == null || policyJson == null || recommendedMap.get("key_recommended_protocol_primary") != null)
                return recommendedMap;

            Country country = Linq.stream(policyJson.getCountry()).where(x -> x.getName().equalsIgnoreCase(sourceCountry.getCountry())).firstOrNull();

            // A country with an empty protocol list leaves the map empty rather than partly
            // filled.
            if (country == null || country.getProtocol().isEmpty()) return recommendedMap;

            List<String> protocolList = country.getProtocol();
            for (int i = 0; i < protocolList.size(); i++) {
                String keyStr = "";
                switch (i) {
                    case 0:
                        keyStr = "key_recommended_protocol_primary";
                        break;
                    case 1:
                        keyStr = "key_recommended_protocol_secondary";
                        break;
                    case 2:
                        keyStr = "key_recommended_protocol_tertiary";
                        break;
                }

                recommendedMap.put(keyStr, findProtocol(protocolList.get(i)));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return recommendedMap;
    }


    /**
     * The check order is city tag, then country tag from the loaded policy, then the first country
     * of the default policy in the local inventory file. Without a source country, the answer is
     * always false.
     */
    public boolean isObfuscatedServerRequired() {

        if (offlineInventoryProvider != null && policyJson == null) {
            policyJson = offlineInventoryProvider.getPolicyJsonFromLocal(mContext, "policy.json");
        }

        if (sourceCountry == null) {
            return false;
        }

        // Once a policy is present, the inventory fallback is never reached, even when neither
        // city nor country matched.
        if (policyJson != null) {

            if (sourceCountry.getCity() != null) {
                City city = Linq.stream(policyJson.getCity()).where(x -> x.getName().equalsIgnoreCase(sourceCountry.getCity())).firstOrNull();
                boolean cityHasTagOVPNOBF = city != null && city.getTag() != null && city.getTag().contains("TAG_OVPN_OBF");
                if (cityHasTagOVPNOBF) {
                    return true;
                }
            }

            if (sourceCountry.getCountry() != null) {
                Country country = Linq.stream(policyJson.getCountry()).where(x -> x.getName().equalsIgnoreCase(sourceCountry.getCountry())).firstOrNull();
                boolean countryHasTagOVPNOBF = country != null && country.getTag() != null && country.getTag().contains("TAG_OVPN_OBF");
                if (countryHasTagOVPNOBF) {
                    return true;
                }
            }

            return false;
        }

        // This path runs only when no policy could be loaded. It dereferences
        // offlineInventoryProvider without a null check, so that provider must be set whenever
        // policyJson can be null here.
        InventoryResponse inventoryResponse = offlineInventoryProvider.getLocalFileData();
        if (inventoryResponse == null || inventoryResponse.getBody() == null || inventoryResponse.getBody().getDefaultPolicy() == null
                || inventoryResponse.getBody().getDefaultPolicy().getCountry() == null || inventoryResponse.getBody().getDefaultPolicy().getCountry().isEmpty()) {
            return false;
        }

        // Only the first default-policy country is inspected; any others are ignored.
        Country country = inventoryResponse.getBody().getDefaultPolicy().getCountry().get(0);
        boolean countryHasTagOVPNOBF = country.getTag() != null && country.getTag().contains("TAG_OVPN_OBF");

        return countryHasTagOVPNOBF;
    }

    public List<String> getATagsFilter() {

        List<String> filterList = new ArrayList<>();

        Protocol protocol = getVPNProperties().getProtocol();
        Protocol secondaryProtocol = getVPNProperties().getSecondaryProtocol();
        Protocol tertiaryProtocol = getVPNProperties().getTertiaryProtocol();

        if (isObfuscatedServerRequired() && (isOpenVpnProtocols(protocol) ||
                (secondaryProtocol != null && isOpenVpnProtocols(secondaryProtocol)) ||
                (tertiaryProtocol != null && isOpenVpnProtocols(tertiaryProtocol)))) {
            ConnectionDetails.getConnectionDetails().setOVPNObfuscatedSupported(true);
            filterList.add("TAG_OVPN_OBF");
        }

        if (getVPNProperties() != null && getVPNProperties().dialWithQuantumResistantServer()) {
            filterList.add("TAG_QR");
        }

        return filterList;
    }

    /**
     * Preconditions are checked in order, and the first failure reports an error and returns. The
     * order matters: an in-progress connection over connection is rejected before an existing
     * connection can trigger a new one.
     */
    public void connect(Context context, VPNProperties vpnProperties) {
        checkIKEVStateServiceListener();


        // An always-on service that is running is asked to stop before a manual connect. Failure
        // to start the stop intent is ignored.
        try {
            Intent intent = new Intent(context, AtomAlwaysOnService.class);
            intent.setAction("stopService");
            context.startService(intent);
            ConnectionDetails.getConnectionDetails().setAlwaysOnVPNTriggered(false);
        } catch (Exception ignored) {

        }


        // A pending connection-over-connection request that is still connecting is refused with
        // 5129 instead of being queued a second time.
        if (cocVpnProperties != null && getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            Common.printTestLog("Connection over connection is already in progress");
            onDialError(new AtomValidationException(5129, Errors.getErrorMessage(5129), new IllegalStateException(Errors.getErrorMessage(5129))), ConnectionDetails.getConnectionDetails(), "Disconnected");
            return;
        }
        if (isVPNDisconnecting(context)) {
            onDialError(new AtomValidationException(5161, Errors.getErrorMessage(5161), new IllegalStateException(Errors.getErrorMessage(5161))), ConnectionDetails.getConnectionDetails(), "Disconnecting");
            return;
        }
        // When already connected or paused, the new properties are stored and the current tunnel
        // is torn down. The stored properties are then used for the reconnect, so this path
        // returns without dialing.
        if (isVPNAlreadyConnected(context) || isVPNPaused()) {
            cocVpnProperties = vpnProperties;
            vpnProperties.isConnectionOverConnection = true;
            initiatingCOCTime = Common.getCurrentTime(Calendar.getInstance());
            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.COCDisconnected);
            ConnectionDetails.getConnectionDetails().setConnectionOverConnection(true);
            disconnect(context);
            return;
        }
        // A plain connect while another connection is in progress fails with 5104.
        if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            onDialError(new AtomValidationException(5104, Errors.getErrorMessage(5104), new IllegalStateException(Errors.getErrorMessage(5104))), ConnectionDetails.getConnectionDetails(), "Disconnected");
            return;
        }
        if (!Utils.INSTANCE.getInternetInfo(context).isConnected()) {
            onDialError(new AtomValidationException(5041, Errors.getErrorMessage(5041), new ConnectException(Errors.getErrorMessage(5041))), ConnectionDetails.getConnectionDetails(), "Disconnected");
            return;
        }

        try {
            // For experiment users who have no base speed (0), the speed is taken from the policy.
            // Errors here are ignored so that the connect still proceeds.
            if (vpnProperties.getExperimentProperties() != null) {
                if (vpnProperties.getExperimentProperties().isExperimentedUser() && vpnProperties.getExperimentProperties().getBaseSpeed() == 0) {
                    vpnProperties.getExperimentProperties().setBaseSpeed(getBaseSpeedFromPolicy());
                    vpnProperties.getExperimentProperties().setBaseSpeedSource("PolicyJson");
                }
            }
        } catch (Exception ignored) {
        }

        // Clears the manual WireGuard disconnect flag so that state callbacks from the new session
        // are not treated as user-initiated.
        isWGDisconnectedManually = false;

        startConnect(vpnProperties, context);
    }

    /**
     * The service intent is created once and reused on later binds.
     */
    public void bindIKEVStateService(Context context) {
        if (vpnStateServiceIntent != null) {
            context.bindService(vpnStateServiceIntent, mIkevServiceConnection, Context.BIND_AUTO_CREATE);

        } else {
            vpnStateServiceIntent = new Intent(context, VpnStateService.class);

            context.bindService(vpnStateServiceIntent, mIkevServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unBindIKEVStateService(Context context) {
        if (mIkevServiceConnection != null) {
            context.unbindService(mIkevServiceConnection);
        }
    }

    /**
     * Any shield connection is stopped first. A paused VPN has no live tunnel, so it only reports
     * Disconnected.
     */
    public void disconnect(Context context) {

        disconnectAtomShield();
        checkIKEVStateServiceListener();

        if (isVPNPaused()) {
            onStateChange("Disconnected");
            onDisconnected(false);
        } else if (isVPNAlreadyConnected(context)) {

            // A pause goes through the same teardown but reports Pausing instead of Disconnecting.
            if (isPausingVPN) {
                onStateChange("Pausing");
            } else {
                onStateChange("Disconnecting");
                onDisconnecting();
            }

            mIsCancel = false;
            if (atomController != null && AtomController.mStatus != null) {
                AtomController.mStatus.setIsCancel(false);
            }
            try {
                // With no recorded tunnel type, nothing is stopped; only the manual-disconnect
                // state is recorded.
                if (vpnType == null) {
                    ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                    ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(false);
                    // An existing method type, such as COCDisconnected set by connect, is kept, so
                    // it is not overwritten with ManualDisconnected.
                    if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == null)
                        ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.ManualDisconnected);
                    vpnState = "Disconnected";

                    return;
                }
                switch (vpnType) {
                    case "STRONG_SWAN":
                        if (mIkevStateService != null) {
                            ConnectionDetails.getConnectionDetails().setCancelled(false);
                            ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                            ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(false);
                            if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == null)
                                ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.ManualDisconnected);
                            mIkevStateService.disconnect();
                        }
                        break;
                    case "OPEN_VPN":
                        ConnectionDetails.getConnectionDetails().setCancelled(false);
                        ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                        ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(false);
                        if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == null)
                            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.ManualDisconnected);
                        // Unlike the IKEv2 branch, the OpenVPN service reference is not
                        // null-checked. A null service throws, and the catch below swallows it.
                        mOVpnService.stopVPN(false);
                        break;
                    case "WIRE_GUARD": {
                        ConnectionDetails.getConnectionDetails().setCancelled(false);
                        ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
                        if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == null)
                            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.ManualDisconnected);
                        disconnectWireGuard(false);

                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            new StringBuilder().append("disconnect() called with: context = [").append(context).append("]");

        } else if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            new StringBuilder().append(TAG).append(".disconnect()");
        } else {
            new StringBuilder().append(TAG).append(".disconnect()");
        }
    }

    void disconnectAtomShield() {
        try {
            if (atomShieldManager != null && atomShieldManager.getAtomShieldStatus() != null) {

                // Only an establishing or established shield is stopped; other states are left
                // alone.
                if (atomShieldManager.getAtomShieldStatus() instanceof AtomShieldStatus.Establishing || atomShieldManager.getAtomShieldStatus() instanceof AtomShieldStatus.Established) {
                    UtilsKt.logD("disconnectAtomShield AtomManager disconnect called", "TBlocker");
                    atomShieldManager.stopConnection();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pause is refused when pausing is disabled (5198), when not connected (5195), or when
     * always-on VPN is active (5196). These checks run in that order.
     */
    public void pause(@NonNull PauseVPNTimer timer) {

        if (getAtomConfiguration() != null && !getAtomConfiguration().isVPNPauseEnabled()) {
            invokeOnPauseError(5198);
            return;
        }

        if (!isVPNAlreadyConnected(mContext)) {
            invokeOnPauseError(5195);
            return;
        }

        if (AndroidUtils.INSTANCE.isAlwaysOnActive(mContext)) {
            invokeOnPauseError(5196);
            return;
        }

        // The timer is stored both here and in the shared connection details before disconnect
        // reads isPausingVPN.
        pauseTimer = timer;
        ConnectionDetails.getConnectionDetails().setPauseVPNTimer(pauseTimer);
        isPausingVPN = true;
        disconnect(mContext);
    }

    public void resume() {
        resumeVPNAfterPause(false);
    }

    /**
     * Only a connection in progress can actually be cancelled. In the idle branch, a cancel-failed
     * analytics event fires only for a session id not seen on the last idle cancel, and only more
     * than 800 ms after the last real cancel. For example, a tap 500 ms after a cancel is ignored.
     */
    public void cancel(Context context) {
        String sessionId = ConnectionDetails.getConnectionDetails().getSessionId();
        isPausingVPN = false;
        mIsCancel = true;
        if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTING")) {
            if (atomController != null && AtomController.mStatus != null) {
                AtomController.mStatus.setIsCancel(true);
            }
            ConnectionDetails.getConnectionDetails().setDisconnectionMethodType(DisconnectionMethodType.Cancelled);
            ConnectionDetails.getConnectionDetails().setLastStateConnected(false);
            disconnectVPN(context);
            onDisconnected(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                disableIks();
            }
            lastTimeInMs = System.currentTimeMillis();
            new StringBuilder().append(TAG).append(".cancel()");
        } else if (isVPNDisconnecting(context)) {
            new StringBuilder().append(TAG).append(".cancel()");
        } else if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED")) {
            new StringBuilder().append(TAG).append(".cancel()");
        } else {
            new StringBuilder().append(TAG).append(".cancel()");
            long duration = System.currentTimeMillis() - lastTimeInMs;
            // sessionId is dereferenced directly, so the connection details must hold a non-null
            // session id here.
            if (!sessionId.equals(lastSessionId) && duration > 800) {
                eventListener.onAnalyticsEvent("AnalyticsCancelFailedEvent", null, ConnectionDetails.getConnectionDetails());
            }
            lastSessionId = sessionId;
        }
    }

    /**
     * Setting credentials clears any UUID; setUUID does the reverse. Only one identity is held at
     * a time.
     */
    public AtomManager setVPNCredentials(VPNCredentials vpnCredentials) {
        if (!Common.isJUnitTest()) {
            Common.saveBooleanMultiProcess(mContext, "isVPNProfileSet", true);
        }
        this.vpnCredentials = vpnCredentials;
        this.uUID = null;
        return this;
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    public AtomManager setUUID(String uUID) {
        this.uUID = uUID;
        this.vpnCredentials = null;
        return this;
    }

    public void getOptimizedCountries(CollectionCallback<com.lorrovia.core.models.Country> callback) {
        // Data centers are fetched once before pinging. If the fetch returns null, countries are
        // returned unpinged. If no country inventory is loaded, the callback is never invoked.
        if (mCountryInventoryList != null && mInventoryDataCenterList == null) {
            getDataCenters(new CollectionCallback<InventoryDataCenter>() {

                @Override
                public void onSuccess(List<InventoryDataCenter> list) {
                    mInventoryDataCenterList = list;
                    if (mInventoryDataCenterList != null)
                        doPingProcess(mCountryInventoryList, callback);
                    else {
                        List<com.lorrovia.core.models.Country> countryList = new ArrayList<>(offlineInventoryProvider.getCountriesFromInventoryCountries(mCountryInventoryList));
                        callback.onSuccess(countryList);
                    }
                }

                @Override
                public void onError(AtomException error) {
                    callback.onError(error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    callback.onNetworkError(error);
                }
            });

        } else if (mCountryInventoryList != null) {
            doPingProcess(mCountryInventoryList, callback);
        }
    }

    public void getProtocols(CollectionCallback<Protocol> callback) {
        // If the repository has not been injected yet, the fetch is retried once after 2000 ms.
        // Creating a Handler needs a thread with a Looper, and a failure there is ignored.
        if (mProtocolList == null) {
            if (atomRepository != null) {
                getRemoteProtocols(callback);
            } else {
                try {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> getRemoteProtocols(callback), 2000);
                } catch (Exception ignore) {
                }
            }
        } else {
            // A copy is returned so that callers cannot modify the cached list.
            callback.onSuccess(new ArrayList<>(mProtocolList));
        }
    }

    /**
     * Under JUnit every protocol is accepted. Otherwise only UDP, TCP, IKEV and WireGuard are
     * accepted, case-insensitively, and null or empty input is rejected.
     */
    boolean isAndroidSupportedProtocol(String protocol) {
        if(Common.isJUnitTest()) return true;
        if (!TextUtils.isEmpty(protocol)) {
            return protocol.equalsIgnoreCase("UDP") || protocol.equalsIgnoreCase("TCP")
                    || protocol.equalsIgnoreCase("IKEV") || protocol.equalsIgnoreCase("WireGuard");
        }
        return false;
    }

    // ------------------API section------------------

    public void getLastConnectionDetails(@NonNull final Callback<ConnectionDetails> callback) {
        // A UUID without credentials means a VPN user must first be generated. Its credentials are
        // stored, and the lookup then uses the generated username.
        if (uUID != null && vpnCredentials == null) {
            // If the repository was not injected, nothing happens and the callback is never
            // invoked.
            if (atomRepository != null) {
                atomRepository.generateUser(mApiUrls.getVam_generate(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), uUID, new Callback<VpnUserModel>() {
                    @Override
                    public void onSuccess(VpnUserModel object) {
                        setVPNCredentials(new VPNCredentials(object.getVpnUsername(),object.getVpnPassword()));
                        atomRepository.getLastConnectionDetail(mApiUrls.getCa_getLastConnectionDetails(),
                                mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), vpnCredentials.getUsername(), callback);
                    }

                    @Override
                    public void onError(AtomException exception) {
                        // Generation failures are wrapped as 5044, keeping the original exception
                        // as the cause.
                        AtomException e = new AtomException(5044, Errors.getErrorMessage(5044), exception);
                        callback.onError(e);
                    }

                    @Override
                    public void onNetworkError(AtomException atomException) {
                        AtomException e = new AtomException(5044, Errors.getErrorMessage(5044), atomException);
                        callback.onNetworkError(e);
                    }
                });
            }
        } else if (vpnCredentials != null) {
            // Credentials that fail validation are reported through onError without any network
            // call.
            try {
                vpnCredentials.validate();
                if (atomRepository != null) {
                    atomRepository.getLastConnectionDetail(mApiUrls.getCa_getLastConnectionDetails(),
                            mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), vpnCredentials.getUsername(), callback);
                }
            } catch (AtomValidationException exception) {
                callback.onError(exception);
            }
        } else {
            // Neither a UUID nor credentials are set, so error 5008 is reported.
            callback.onError(new AtomException(5008, Errors.getErrorMessage(5008)));
        }
    }

    @Deprecated
    public String getLastDialedHost() {
        return mLastDialedHost;
    }

    @Deprecated
    public Protocol getLastDialedProtocol() {
        return mLastDialedProtocol;
    }

    @Deprecated
    public String getLastDialedHostServerType() {
        return mLastDialedHostServerType;
    }


    @Deprecated
    public String getLastDialedHostMethod() {
        return mLastDialedHostMethod;
    }

    @Deprecated
    public String getConnectedIp() {
        String _ipaddress = "";

        if (vpnType == null) {
            return _ipaddress;
        }

        // The IKEv2 IP is read only while the service reports CONNECTED; any other state returns
        // "".
        if (vpnType.equals("STRONG_SWAN")) {
            if (mIkevStateService != null && mIkevStateService.getState() == VpnStateService.State.CONNECTED) {
                _ipaddress = parsedIpFromLogIKev();
            }
        } else if (vpnType.equals("OPEN_VPN")) {
            String mLastLog = VpnStatus.getLastCleanLogMessage(mContext);
            if (mLastLog != null && !TextUtils.isEmpty(mLastLog)) {
                String[] parts = mLastLog.split(":");
                if (parts.length > 1) {
                    String[] mRestOfTheLogData = parts[1].split(",");
                    if (mRestOfTheLogData.length > 1) {
                        _ipaddress = mRestOfTheLogData[1];
                    } else {
                        _ipaddress = Common.getIPAddress(true);
                    }
                }
            }
        }
        return _ipaddress;
    }

    @Deprecated
    public String getConnectedIp(Context context) {
        String _ipaddress = "";
        if (vpnType == null) {
            return _ipaddress;
        }
        if (vpnType.equals("STRONG_SWAN")) {
            if (mIkevStateService != null && mIkevStateService.getState() == VpnStateService.State.CONNECTED) {
                _ipaddress = parsedIpFromLogIKev();
            }
        } else if (vpnType.equals("OPEN_VPN")) {
            String mLastLog = VpnStatus.getLastCleanLogMessage(context);
            if (mLastLog != null && !TextUtils.isEmpty(mLastLog)) {
                String[] parts = mLastLog.split(":");
                if (parts.length > 1) {
                    String[] mRestOfTheLogData = parts[1].split(",");
                    if (mRestOfTheLogData.length > 1) {
                        _ipaddress = mRestOfTheLogData[1];
                    } else {
                        _ipaddress = Common.getIPAddress(true);
                    }
                }
            }
        }
        return _ipaddress;
    }

    // -------------- Manager Callbacks section-------------

    @Override
    public void stateChanged(VpnStateService.State state) {
        ConnectionDetails details = ConnectionDetails.getConnectionDetails();

        VpnStateService.State connectionState = mIkevStateService.getState();
        VpnStateService.ErrorState mErrorState = mIkevStateService.getErrorState();
        Common.printTestLog("Atom Manager IKEV connectionState " + connectionState.name());
        Common.printTestLog("Atom Manager IKEV errors " + mErrorState.name());

        switch (connectionState) {
            case CONNECTING:
                // The IKEv2 service can report CONNECTING repeatedly. This guard keeps
                // onConnecting and the "Connecting" state change from firing again once connecting
                // is already under way, or after retries were stopped.
                if(isConnectingCalled || isIKEVDisconnectAndStopRetryCalled)
                    break;
                onConnecting();
                // reset last connected time when IKEV is connecting
                StatusListener.mLastConnectedTime = "";
                onStateChange("Connecting");

                break;
            case CONNECTED:
                onStateChange("Connected");
                saveLastConnectedTime();
                onConnected();
                stopIKEVConnectionTimer();
                trafficMonitor.startSession();
                // A new observer is attached every time CONNECTED is reported, and none is removed
                // in this method.
                if(trafficMonitor.getTrafficStatus()!=null)
                    trafficMonitor.getTrafficStatus().observeForever(
                            trafficUpdate -> onTrafficUpdate((TrafficUpdate) trafficUpdate));
                checkUTBDetection("Connected");
                break;
            case DISABLED:
                StatusListener.mLastConnectedTime = "";
                stopIKEVConnectionTimer();
                checkUTBDetection("Disconnected");
                // On DISABLED, onDisconnected is reported only for a manual disconnect that did
                // not come from the notification, and only when the attempt was not cancelled.
                // Other disables are left to the error handling below.
                if(!mIsCancel){
                    if(ConnectionDetails.getConnectionDetails().isDisconnectedManually() &&
                            !ConnectionDetails.getConnectionDetails().isDisconnectedFromNotification()) {
                        Common.printTestLog("Ikev stateChanged DISABLED: onDisconnected called");
                        // During a pause, "Paused" is emitted before onDisconnected, so listeners
                        // see the paused state first.
                        if (isPausingVPN) {
                            onStateChange("Paused");
                        }

                        onDisconnected(mIsCancel);
                        // The redial counter is reset after a deliberate disconnect, so the next
                        // connection starts with a full set of retries.
                        if(getInstance()!=null)
                            getInstance().getVPNProperties().autoRedialCount = 0;
                    }
                }else {
                    Common.printTestLog("IKEV DISABLED but Canceled true");
                }
                break;
            case DISCONNECTING:
                trafficMonitor.endSession();
                clearConnectedStatus();
                String vpn_state = "Disconnecting";
                // A failed notification update is only logged, so the DISCONNECTING handling still
                // completes.
                try {
                    TrafficUpdate trafficUpdate = null;
                    if(trafficMonitor.getTrafficStatus() != null)
                        trafficUpdate = (TrafficUpdate) trafficMonitor.getTrafficStatus().getValue();
                    NotificationHelper.INSTANCE.updateStatusNotification(mContext, getAtomConfiguration(),
                            vpn_state, 0L, trafficUpdate);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // The error state is checked on every callback, after the connection state. Each error
        // triggers a redial with its own code, and LOOKUP_FAILED and UNREACHABLE share code 5064.
        switch (mErrorState) {
            case AUTH_FAILED:
                StatusListener.mLastConnectedTime = "";
                tryRedialing(mContext, new AtomException(5038, Errors.getErrorMessage(5038),new AtomException(0,"AUTH_FAILED")), details);
                break;
            case GENERIC_ERROR:
                StatusListener.mLastConnectedTime = "";
                tryRedialing(mContext, new AtomException(5063, Errors.getErrorMessage(5063),new AtomException(0,"GENERIC_ERROR")), details);
                break;
            case LOOKUP_FAILED:
                StatusListener.mLastConnectedTime = "";
                tryRedialing(mContext, new AtomException(5064, Errors.getErrorMessage(5064),new AtomException(0,"LOOKUP_FAILED")), details);
                break;
            case UNREACHABLE:
                StatusListener.mLastConnectedTime = "";
                tryRedialing(mContext, new AtomException(5064, Errors.getErrorMessage(5064),new AtomException(0,"UNREACHABLE")), details);
                break;
            case PEER_AUTH_FAILED:
                StatusListener.mLastConnectedTime = "";
                tryRedialing(mContext, new AtomException(5065, Errors.getErrorMessage(5065),new AtomException(0,"PEER_AUTH_FAILED")), details);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the active tunnel type to one of CONNECTED, CONNECTING, DISCONNECTING, DISCONNECTED,
     * PAUSING or PAUSED. Text is compared case-insensitively, and some OpenVPN states are matched
     * against localized resource strings.
     */
    public String getCurrentVpnStatus(Context context) {
        // When no tunnel type is known yet, it is inferred in this order: an active OpenVPN, then
        // a connected IKEv2 service, then a WireGuard protocol in the properties. The result is
        // stored in vpnType, so later calls skip this inference.
        if (vpnType == null) {
              if (VpnStatus.isVPNActive())
                  vpnType = "OPEN_VPN";
              else if (mIkevStateService != null && mIkevStateService.getState().equals(VpnStateService.State.CONNECTED))
                  vpnType = "STRONG_SWAN";
              else if (vpnProperties != null && vpnProperties.getProtocol()!=null &&
                       vpnProperties.getProtocol().getProtocol().equalsIgnoreCase("WireGuard"))
                      vpnType = "WIRE_GUARD";
              else
                return "DISCONNECTED";
        }
        // PAUSING is reported only while a pause is actually in progress, but PAUSED is reported
        // whenever vpnState says so. Both take priority over the tunnel's own state.
        if ("Pausing".equalsIgnoreCase(vpnState) && isPausingVPN) {
            return "PAUSING";
        }
        if ("Paused".equalsIgnoreCase(vpnState)) {
            return "PAUSED";
        }
        switch (vpnType) {
            case "OPEN_VPN": {
                String mLastLog = VpnStatus.getLastCleanLogMessage(context);
                if (mLastLog != null && !TextUtils.isEmpty(mLastLog)) {
                    String[] parts = mLastLog.split(":");
                    if (parts.length > 0) {
                        if (parts[0] != null && parts[0].equalsIgnoreCase(context.getString(R.string.state_connected))) {
                            return "CONNECTED";
                        }
                    }
                }
                // The first check matches OpenVPN's own log text, the second the manager's phase
                // text in vpnState, so a dial counts as connecting before the OpenVPN process has
                // logged anything.
                if (mLastLog != null &&
                        (mLastLog.equalsIgnoreCase(context.getString(R.string.state_auth)) ||
                                mLastLog.equalsIgnoreCase(context.getString(R.string.state_get_config)) ||
                                mLastLog.contains(context.getString(R.string.state_assign_ip)) ||
                                mLastLog.contains(context.getString(R.string.state_add_routes)) ||
                                mLastLog.equalsIgnoreCase(context.getString(R.string.state_reconnecting)) ||
                                mLastLog.equalsIgnoreCase("Server replied") ||
                                mLastLog.equalsIgnoreCase("Waiting for server reply") ||
                                mLastLog.equalsIgnoreCase("Waiting for usable network")
                        )) {
                    return "CONNECTING";
                } else if (vpnState != null &&
                        (vpnState.equalsIgnoreCase("Getting fastest server") ||
                                vpnState.equalsIgnoreCase("Server replied") ||
                                vpnState.equalsIgnoreCase("Reconnecting") ||
                                vpnState.equalsIgnoreCase("Optimizing connection") ||
                                vpnState.equalsIgnoreCase("Generating new user") ||
                                vpnState.equalsIgnoreCase("Validating") ||
                                vpnState.equalsIgnoreCase("Connecting dedicated hostname") ||
                                vpnState.equalsIgnoreCase("Waiting for server reply") ||
                                vpnState.equalsIgnoreCase("Waiting for usable network") ||
                                vpnState.equalsIgnoreCase("CONNECTING"))) {
                    return "CONNECTING";
                } else if ("DISCONNECTING".equalsIgnoreCase(vpnState)) {
                    // Reached only when vpnState is "DISCONNECTING", and mLastLog is dereferenced
                    // without a null check, so this branch assumes OpenVPN has written a log line.
                    // Once the log says no process is running, DISCONNECTED is returned instead.
                    if (!mLastLog.equalsIgnoreCase(context.getString(R.string.state_noprocess)) &&
                            !mLastLog.equalsIgnoreCase(context.getString(R.string.state_noprocess_running))) {
                        return "DISCONNECTING";
                    }
                }
                return "DISCONNECTED";
            }
            case "STRONG_SWAN": {
                // After the IKEv2 disconnect-and-stop-retry path has run, the service state is
                // ignored, so a late CONNECTING from the service is not reported.
                if (mIkevStateService != null && isIKEVDisconnectAndStopRetryCalled == false) {
                    if (mIkevStateService.getState() == VpnStateService.State.CONNECTED) {
                        return "CONNECTED";
                    } else if (mIkevStateService.getState() == VpnStateService.State.CONNECTING) {
                        return "CONNECTING";
                    } else if (mIkevStateService.getState() == VpnStateService.State.DISCONNECTING) {
                        return "DISCONNECTING";
                    } else if (mIkevStateService.getState() == VpnStateService.State.DISABLED) {
                        if (vpnState != null &&
                                (vpnState.equalsIgnoreCase("Getting fastest server") ||
                                        vpnState.equalsIgnoreCase("Server replied") ||
                                        vpnState.equalsIgnoreCase("Reconnecting") ||
                                        vpnState.equalsIgnoreCase("Optimizing connection") ||
                                        vpnState.equalsIgnoreCase("Generating new user") ||
                                        vpnState.equalsIgnoreCase("Validating") ||
                                        vpnState.equalsIgnoreCase("Connecting dedicated hostname") ||
                                        vpnState.equalsIgnoreCase("Waiting for server reply") ||
                                        vpnState.equalsIgnoreCase("Waiting for usable network") ||
                                        vpnState.equalsIgnoreCase("CONNECTING"))) {
                            return "CONNECTING";
                        }
                        return "DISCONNECTED";
                    }
                }
                if (vpnState != null &&
                        (vpnState.equalsIgnoreCase("Getting fastest server") ||
                                vpnState.equalsIgnoreCase("Server replied") ||
                                vpnState.equalsIgnoreCase("Reconnecting") ||
                                vpnState.equalsIgnoreCase("Optimizing connection") ||
                                vpnState.equalsIgnoreCase("Generating new user") ||
                                vpnState.equalsIgnoreCase("Validating") ||
                                vpnState.equalsIgnoreCase("Connecting dedicated hostname") ||
                                vpnState.equalsIgnoreCase("Waiting for server reply") ||
                                vpnState.equalsIgnoreCase("Waiting for usable network") ||
                                vpnState.equalsIgnoreCase("CONNECTING"))) {
                    return "CONNECTING";
                }
                // otherwise falls through to the WireGuard tunnel check
            }
            // Reached by fall-through from STRONG_SWAN when the IKEv2 service is null, retry was
            // stopped, or the state matched no branch and vpnState is not a connecting phase; the
            // WireGuard tunnel state then decides, and is DISCONNECTED when there is no tunnel.
            case "WIRE_GUARD":
                String wgstatus = "DISCONNECTED";
                if (wireGuardVPNConfiguration != null && wireGuardVPNConfiguration.getTunnel() != null) {
                    Tunnel.State state = this.wireGuardVPNConfiguration.getTunnel().getState();
                    switch (state) {
                        case DOWN:
                            wgstatus = "DISCONNECTED";
                            break;
                        // TOGGLE is a transition, so the controller is asked for the tunnel's
                        // state; only a confirmed UP counts as connected.
                        case TOGGLE:
                            if (WireguardGlobalController.getState(this.wireGuardVPNConfiguration.getTunnel()) == Tunnel.State.UP) {
                                wgstatus = "CONNECTED";
                            } else {
                                wgstatus = "DISCONNECTED";
                            }
                            break;
                        case UP:
                            wgstatus = "CONNECTED";
                            break;
                        case HANDSHAKE_FAILED:
                            wgstatus = "DISCONNECTED";
                            break;
                        default:
                            break;
                    }
                }
                // A tunnel that reads DOWN or HANDSHAKE_FAILED still reports CONNECTING while the
                // manager's own phase text shows a dial in progress, so callers do not see a
                // disconnect during server selection or user generation.
                if (wgstatus.equals("DISCONNECTED") && vpnState != null) {
                    if (vpnState.equalsIgnoreCase("Connecting") || vpnState.equalsIgnoreCase("Getting fastest server")
                            || vpnState.equalsIgnoreCase("Optimizing connection") || vpnState.equalsIgnoreCase("Generating new user")
                            || vpnState.equalsIgnoreCase("Validating") || vpnState.equalsIgnoreCase("Connecting dedicated hostname")
                            || vpnState.equalsIgnoreCase(context.getString(R.string.state_nonetwork))) {
                        wgstatus = "CONNECTING";
                    }
                }
                return wgstatus;
            default:
                return"DISCONNECTED";
        }
    }


    @Deprecated
    public String getLastConnectedTime() {
        // Returns the stored connected time only when the last OpenVPN log line has at least two
        // comma fields after its first colon; otherwise it returns "" and clears the cached value.
        String mLastLog = VpnStatus.getLastCleanLogMessage(mContext);
        if (mLastLog != null && !TextUtils.isEmpty(mLastLog)) {
            String[] parts = mLastLog.split(":");
            if (parts.length > 1) {
                    String[] mRestOfTheLogData = parts[1].split(",");
                    if (mRestOfTheLogData.length > 1) {
                        mLastConnectedTime = StatusListener.mLastConnectedTime;
                    }else{
                        mLastConnectedTime = "";
                    }
            } else{
                mLastConnectedTime = "";
            }
        } else{
            mLastConnectedTime = "";
        }
        return mLastConnectedTime;
    }

    @Nullable
    public Date getConnectedTime(Context context) {
        // The format must match how the connected time was saved. For example, "2020-01-02
        // 03:04:05.678" parses to that local instant.
        DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        if (getCurrentVpnStatus(context).equalsIgnoreCase("CONNECTED")) {
            mLastConnectedTime = StatusListener.mLastConnectedTime;
            // If the in-memory time was cleared, for example because the process restarted, the
            // value saved in preferences is used instead.
            if (TextUtils.isEmpty(mLastConnectedTime)) {
                SharedPreferences prefs = de.blinkt.openvpn.core.Preferences.getDefaultSharedPreferences(context);
                mLastConnectedTime = prefs.getString("lastConnectedTime", "");
            }
            if (!TextUtils.isEmpty(mLastConnectedTime)) {
                try {
                    return DATE_TIME_FORMAT.parse(mLastConnectedTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    mLastConnectedTime = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    mLastConnectedTime = "";
                }
            }
        }
        // Every path that does not return a parsed date, including a status other than CONNECTED
        // and a parse failure, clears the cached time and returns null.
        mLastConnectedTime = "";
        return null;
    }

    @VisibleForTesting
    void populateCountries() {
        getCountries(new CollectionCallback<com.lorrovia.core.models.Country>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.Country> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }

    /**
     * Fetches the acknowledgement servers through {@link #getAcknowledgementServers(CollectionCallback)}.
     */
    @VisibleForTesting
    void populateAcknowledgmentServers() {
        getAcknowledgementServers(new CollectionCallback<InventoryAcknowledgementServer>() {
            @Override
            public void onSuccess(List<InventoryAcknowledgementServer> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }

    /**
     * Fetches the smart connect inventory through {@link #getSmartConnect(CollectionCallback)}.
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    @VisibleForTesting
    void populateSmartConnect() {
        getSmartConnect(new CollectionCallback<InventorySmartConnect>() {
            @Override
            public void onSuccess(List<InventorySmartConnect> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }

    /**
     * Fetches the cities through {@link #getCities(CollectionCallback)}.
     */
    @VisibleForTesting
    void populateCities() {
        getCities(new CollectionCallback<com.lorrovia.core.models.City>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.City> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }

    /**
     * Fetches the channels through {@link #getChannels(CollectionCallback)}.
     */
    @VisibleForTesting
    void populateChannels() {
        getChannels(new CollectionCallback<Channel>() {
            @Override
            public void onSuccess(List<Channel> data) {
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }

    /**
     * Fetches the data centers through {@link #getDataCenters(CollectionCallback)}, keeps them in
     * {@link #mInventoryDataCenterList} and pings them unless ping optimization already succeeded.
     */
    @VisibleForTesting
    void populateDataCenters() {
        getDataCenters(new CollectionCallback<InventoryDataCenter>() {
            @Override
            public void onSuccess(List<InventoryDataCenter> data) {
                mInventoryDataCenterList = data;
                // Skips the ping when an earlier optimization already succeeded, so a fresh
                // inventory alone does not trigger another round.
                if (!isPingOptimizationSuccessful) {
                    pingAllDataCenters();
                }
            }

            @Override
            public void onError(AtomException error) {
            }

            @Override
            public void onNetworkError(AtomException error) {
            }
        });
    }

    public ConnectionDetails getConnectionDetails() {
        // Saved details replace the in-memory ConnectionDetails only when persistence is on and
        // the saved data parses to a non-null object; any read or parse failure keeps the current
        // in-memory value.
        if (super.atomConfig.isPersistVPNDetails()) {
            try {
                String data = Common.getSaveData(mContext, "ConnectionDetails");
                if (!TextUtils.isEmpty(data)) {
                    ConnectionDetails connectionDetails = (ConnectionDetails) Common.getObjectFromXStream(data);
                    if (connectionDetails != null) {
                        ConnectionDetails.setConnectionDetails(connectionDetails);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return ConnectionDetails.getConnectionDetails();

    }
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<DataCenter> getDataCenterList() {
        return mDataCenterList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.Country> getCountryList() {
        return mCountryList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.Country> getVirtualCountryList(List<com.lorrovia.core.models.Country> countryList) {
        // These filters return a new list and leave the input untouched.
        return Linq.stream(countryList).where(country -> country.isVirtual()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.Country> getFreeCountryList(List<com.lorrovia.core.models.Country> countryList) {
        return Linq.stream(countryList).where(country -> country.isFree()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.City> getFreeCityList(List<com.lorrovia.core.models.City> cityList) {
        return Linq.stream(cityList).where(c -> c.isFree()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Channel> getFreeChannelList(List<Channel> channelList) {
        return Linq.stream(channelList).where(channel -> channel.isFree()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.Country> getPhysicalCountryList(List<com.lorrovia.core.models.Country> countryList) {
        return Linq.stream(countryList).where(country -> !country.isVirtual()).toList();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Protocol> getProtocolList() {
        return mProtocolList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<com.lorrovia.core.models.City> getCitiesList() {
        return mCityList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    List<Channel> getChannelsList() {
        return mChannelList;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> getServerQueue() {
        // Created lazily so callers always receive a non-null queue.
        if (mServerQueue == null) {
            mServerQueue = new LinkedList<>();
        }
        return mServerQueue;
    }

    /**
     * Returns the {@link VPNProperties}, restoring them from saved data when they are not set and
     * VPN details are persisted.
     *
     * @return vpnProperties
     */
    public VPNProperties getVPNProperties() {
        if (vpnProperties == null) {
            if (super.atomConfig.isPersistVPNDetails()) {
                final String savedData = Common.getSaveData(mContext, "VPNProperties");
                // Restores from storage only while vpnProperties is null, so a later set is not
                // overwritten by saved data.
                vpnProperties = Common.getObjectFromXStream(savedData);
                // Mirrors the restored value onto the singleton, which may be a different instance
                // from this one.
                if (sInstance != null) {
                    sInstance.setVpnProperties(vpnProperties);
                }
            }
        }
        return vpnProperties;
    }

    /**
     * This method will set the {@link VPNProperties} instance
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    void setVpnProperties(VPNProperties vpnProperties) {
        this.vpnProperties = vpnProperties;
    }

    /**
     * get the resellerId
     *
     * @return resellerId
     */
    public int getResellerId() {
        return resellerId;
    }

    /**
     * set the ResellerId
     */
    void setResellerId(int resellerId) {
        this.resellerId = resellerId;
    }

    @NotNull
    public Koin getKoin() {
        return GlobalContext.INSTANCE.get();
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    public boolean isSmartConnectAvailableOnProtocolAndTags(@NonNull Protocol protocol, @Nullable List<SmartConnectTag> tags) throws AtomException {
        Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
        Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
        // Without a singleton the check is skipped and false is returned even for a valid
        // protocol.
        if (sInstance != null) {
            Preconditions.Conditions.checkProtocolSupport(mProtocolList, protocol);
            try {
                if (offlineInventoryProvider == null) {
                    offlineInventoryProvider = new OfflineInventoryProvider(sInstance);
                }
                // An empty or null smart connect inventory is reported as error 5096, the same
                // code used when the lookup itself throws.
                if (mSmartConnectInventoryList != null && !mSmartConnectInventoryList.isEmpty())
                    return offlineInventoryProvider.isSmartConnectServerExist(protocol, tags);
                else {
                    throw new AtomException(5096, Errors.getErrorMessage(5096));
                }
            } catch (Exception exception) {
                throw new AtomException(5096, Errors.getErrorMessage(5096));
            }
        }
        return false;
    }

    @Override
    public void onInternetConnectivityChanged(boolean isNetworkAvailable) {
        if (isNetworkAvailable) {
            // Any time the network state changes
            int isOptimizeOnNetworkChangeEnable = 0;
            // A value of -1 keeps the interval branch below off unless remote config supplies a
            // positive interval.
            double optimizationTimeIntervalInSeconds = -1.0;
            try {
                // offlineInventoryProvider may still be null here; the resulting exception is
                // caught, leaving both flags at their defaults so only the VPN properties branch
                // can trigger a ping.
                if (offlineInventoryProvider.getRemoteConfig().isOptimizationOnNetworkChangeEnable() == 1) {
                    isOptimizeOnNetworkChangeEnable = 1;
                    optimizationTimeIntervalInSeconds = offlineInventoryProvider.getRemoteConfig().getOptimizationTimeIntervalInSeconds();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            String currentDateString = Common.getCurrentTime(Calendar.getInstance());
            double diffBetweenPingTimes = Common.getTimesDifferenceInDouble(lastSuccessfulPingTime, currentDateString);
            // Pings when either optimization is on for the VPN properties and remote config
            // enables it on network change, or the interval since the last successful ping has
            // passed; in both cases only while disconnected and with exactly one running activity.
            // With an interval of 300 seconds and 420 seconds since the last ping, the second
            // branch passes.
            if (((vpnProperties != null && vpnProperties.isUseOptimization() && isOptimizeOnNetworkChangeEnable == 1)
                    || (optimizationTimeIntervalInSeconds > 0 && diffBetweenPingTimes >= optimizationTimeIntervalInSeconds))
                    && getCurrentVpnStatus(appInstance).equalsIgnoreCase(VPNStatus.DISCONNECTED)
                    && mContext != null && numOfRunningActivities == 1) {
                pingAllDataCenters();
            }
        }
    }

    com.lorrovia.core.models.Country getClosestCountry(IP2LocationResponse ip2LocationResponse) {
        Map<String, Float> distanceMap = new HashMap<>();
        android.location.Location currentLocation = new android.location.Location(ip2LocationResponse.getIso2());
        // Double.parseDouble throws on a null or non-numeric latitude or longitude, and nothing
        // here catches it.
        currentLocation.setLatitude(Double.parseDouble(ip2LocationResponse.getLatitude()));
        currentLocation.setLongitude(Double.parseDouble(ip2LocationResponse.getLongitude()));
        if (mCountryList != null && !mCountryList.isEmpty()) {
            for (int i = 0; i < mCountryList.size(); i++) {
                com.lorrovia.core.models.Country country = mCountryList.get(i);
                if (country != null && !country.isVirtual()) {
                    android.location.Location targetLocation = new android.location.Location(country.getIsoCode());
                    targetLocation.setLatitude(country.getLatitude());
                    targetLocation.setLongitude(country.getLongitude());
                    float distance = currentLocation.distanceTo(targetLocation);
                    distanceMap.put(country.getCountry(), distance);
                }
            }
        }

        // distanceMap is empty when mCountryList is null or empty or holds only virtual countries,
        // so iterator().next() then throws NoSuchElementException. The first entry is taken as the
        // nearest, so this relies on sortHasMapByValue ordering by ascending distance.
        Map.Entry<String, Float> nearestLocationEntry = Common.sortHasMapByValue(distanceMap).entrySet().iterator().next();
        // Countries are keyed by name, so two countries with the same name keep only the last
        // distance put, and the match returns the first country in list order with that name.
        return Linq.stream(mCountryList).where(country -> country.getCountry().equals(nearestLocationEntry.getKey())).firstOrNull();

    }

    com.lorrovia.core.models.City getClosestCity(IP2LocationResponse ip2LocationResponse) {
        Map<String, Float> distanceMap = new HashMap<>();
        // The location label falls back to the country name when the city is empty; it is only a
        // provider name and does not affect distanceTo.
        android.location.Location currentLocation = new android.location.Location(ip2LocationResponse.getCity().isEmpty() ? ip2LocationResponse.getCountry() : ip2LocationResponse.getCity());
        currentLocation.setLatitude(Double.parseDouble(ip2LocationResponse.getLatitude()));
        currentLocation.setLongitude(Double.parseDouble(ip2LocationResponse.getLongitude()));
        if (mCityList != null) {
            List<com.lorrovia.core.models.City> physicalCities = new ArrayList<>();
            // Only cities whose country is physical are measured, so virtual-country cities are
            // never chosen as closest.
            List<com.lorrovia.core.models.Country> countryList = getPhysicalCountryList(mCountryList);
            for (com.lorrovia.core.models.Country country : countryList) {
                if (country != null && mCityList != null) {
                    List<com.lorrovia.core.models.City> list = Linq.stream(mCityList).where(city -> city.getCountryId() == country.getCountryId()).toList();
                    if (list != null && !list.isEmpty()) {
                        physicalCities.addAll(list);
                    }
                }
            }

            // Returns null rather than throwing when no physical city is found, unlike
            // getClosestCountry.
            if (!physicalCities.isEmpty()) {
                for (int i = 0; i < physicalCities.size(); i++) {
                    com.lorrovia.core.models.City city = physicalCities.get(i);
                    if (city != null) {
                        android.location.Location targetLocation = new android.location.Location(city.getName());
                        targetLocation.setLatitude(city.getLatitude());
                        targetLocation.setLongitude(city.getLongitude());
                        float distance = currentLocation.distanceTo(targetLocation);
                        distanceMap.put(city.getName(), distance);
                    }
                }

                Map.Entry<String, Float> nearestLocationEntry = Common.sortHasMapByValue(distanceMap).entrySet().iterator().next();
                // Cities are keyed by name, so two cities sharing a name collapse to one entry,
                // and the first city in mCityList with that name is returned, which may belong to
                // a different country than the one measured.
                return Linq.stream(mCityList).where(city -> city.getName().equals(nearestLocationEntry.getKey())).firstOrNull();
            } else {
                return null;
            }

        }

        return null;

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public void disableIks() {
        IKSManager.getInstance(getContext()).disableIks();
    }

    public boolean enableIks() {
        // A manual disconnect by the COC disconnection method blocks IKS from being enabled,
        // regardless of the VPN properties.
        if (ConnectionDetails.getConnectionDetails().getDisconnectionMethodType() == DisconnectionMethodType.COCDisconnected &&
                ConnectionDetails.getConnectionDetails().isDisconnectedManually()) {
            return false;
        }
        // IKS is enabled only on API 22 or later and only when the VPN properties request it;
        // otherwise false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && vpnProperties != null && vpnProperties.enableIKS) {
            return IKSManager.getInstance(getContext()).enableIks();
        }
        return false;
    }

    public boolean isIKSServiceRunning() {
        return IKSManager.getInstance(getContext()).isIKSEnabled();
    }

    public void setTimeTakenToGetConnectionSpeedResponse(double millis) {
        this.timeTaken.setTimeTakenToGetConnectionSpeedResponse(millis);
    }

    public void clearVPNProfile() {
        // Clears the profile flag and the saved WireGuard config together so neither is left stale
        // for the next connection.
        Common.saveBooleanMultiProcess(mContext, "isVPNProfileSet", false);
        Common.saveData(mContext, "lastSavedWireGuardConfig", "");
        AutomationLogs.INSTANCE.printClearProfile();
    }

    public void clearLockDownNotification() {
        try {
            Intent intent = new Intent(mContext.getApplicationContext(), OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.CLEAR_LOGOUT_NOTIFICATION");
            mContext.getApplicationContext().startService(intent);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public String decrypt(String encryptedText) {
        try {
            // On any failure the input is returned unchanged, so callers cannot tell a failed
            // decrypt from its result.
            return CryptoHelper.decrypt(encryptedText, Xyz.getDC());
        } catch (Exception e) {
            e.printStackTrace();
            return encryptedText;
        }
    }

    public String encrypt(String plainText) {
        try {
            // On any failure the plain text is returned unchanged, so a caller may store
            // unencrypted text without noticing.
            return CryptoHelper.encrypt(plainText, Xyz.getDC());
        } catch (Exception e) {
            e.printStackTrace();
            return plainText;
        }
    }

    public void clearCache() {
        try {
            AtomValidations.INSTANCE.clearUseLastSuccessfulDialedProtocol(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCustomDomainNames(ArrayList<String> customDomains) {
        // A null or empty list is ignored and leaves the earlier domains and resolution in place.
        if (customDomains != null && !customDomains.isEmpty()) {
            this.customDomains = customDomains;
            checkForDomainResolution();
        }
    }

    public void clearProtocolCache() {
        setLocalSecondaryProtocol(null);
        setLocalTertiaryProtocol(null);
    }

    // Throws any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable reaches the caller unwrapped;
        // the declared return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    public interface InitializeCallback {
        void onInitialized(AtomManager atomManager);
    }

    /**
     * Holds timing measurements for the connection stages; the unit is not fixed here, though the
     * connection speed setter takes milliseconds.
     */
    class TimeTaken {
        double timeTakenToCheckInternet;
        double timeTakenToOptimize;
        double timeTakenToMultiPortScan;
        double timeTakenToBuildServerQueue;
        double timeTakenToValidateHost;
        double timeTakenToGetConnectionSpeedResponse;
        double timeTakenToInitiateCOC;

        double getTimeTakenToCheckInternet() {
            return timeTakenToCheckInternet;
        }

        void setTimeTakenToCheckInternet(double timeTakenToCheckInternet) {
            this.timeTakenToCheckInternet = timeTakenToCheckInternet;
        }

        double getTimeTakenToOptimize() {
            return timeTakenToOptimize;
        }

        void setTimeTakenToOptimize(double timeTakenToOptimize) {
            this.timeTakenToOptimize = timeTakenToOptimize;
        }

        double getTimeTakenToMultiPortScan() {
            return timeTakenToMultiPortScan;
        }

        void setTimeTakenToMultiPortScan(double timeTakenToMultiPortScan) {
            this.timeTakenToMultiPortScan = timeTakenToMultiPortScan;
        }

        double getTimeTakenToBuildServerQueue() {
            return timeTakenToBuildServerQueue;
        }

        void setTimeTakenToBuildServerQueue(double timeTakenToBuildServerQueue) {
            this.timeTakenToBuildServerQueue = timeTakenToBuildServerQueue;
        }

        double getTimeTakenToValidateHost() {
            return timeTakenToValidateHost;
        }

        void setTimeTakenToValidateHost(double timeTakenToValidateHost) {
            this.timeTakenToValidateHost = timeTakenToValidateHost;
        }

        double getTimeTakenToGetConnectionSpeedResponse() {
            return timeTakenToGetConnectionSpeedResponse;
        }

        void setTimeTakenToGetConnectionSpeedResponse(double timeTakenToGetConnectionSpeedResponse) {
            this.timeTakenToGetConnectionSpeedResponse = timeTakenToGetConnectionSpeedResponse;
        }

        double getTimeTakenToInitiateCOC() {
            return timeTakenToInitiateCOC;
        }

        void setTimeTakenToInitiateCOC(double timeTakenToInitiateCOC) {
            this.timeTakenToInitiateCOC = timeTakenToInitiateCOC;
        }
    }

    /**
     * Source-retained only, so these strings serve as constants and the annotation is absent at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VPNStatus {
        String CONNECTED = "CONNECTED";
        String DISCONNECTED = "DISCONNECTED";
        String CONNECTING = "CONNECTING";
        String DISCONNECTING = "DISCONNECTING";

        String PAUSING = "PAUSING";
        String PAUSED = "PAUSED";
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VPNType {
        String OPEN_VPN = "OPEN_VPN";
        String STRONG_SWAN = "STRONG_SWAN";
        String WIRE_GUARD = "WIRE_GUARD";
    }

}
