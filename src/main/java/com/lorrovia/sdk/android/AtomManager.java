package com.lorrovia.sdk.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.PreferenceDataStoreFile;
import androidx.datastore.preferences.core.PreferenceDataStoreFactory;
import androidx.datastore.preferences.core.Preferences;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.common.UtilsKt;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.data.remote.AtomVPNRepository;
import com.lorrovia.sdk.android.delegete.AtomCallback;
import com.lorrovia.sdk.android.delegete.StatusListenerRegistry;
import com.lorrovia.sdk.android.di.AtomController;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetAvailabilityChecker;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.shield.AtomShieldManager;
import com.lorrovia.sdk.android.shield.delegate.AtomShieldListener;
import com.lorrovia.sdk.android.state.PauseVPNServiceState;
import com.lorrovia.sdk.android.state.StatusListenerState;
import com.lorrovia.sdk.android.utb.PingsStats;
import com.lorrovia.sdk.android.utb.UtbListener;
import com.lorrovia.sdk.android.wireguard.WireGuardVPNConfiguration;
import com.lorrovia.sdk.android.wireguard.WireguardGlobalController;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import com.wireguard.crypto.KeyPair;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;
import org.json.JSONException;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService;

/**
 * Central manager for the SDK. It listens for IKEv2 state, network connectivity and WireGuard
 * state changes, and keeps process-wide state in static fields shared with the singleton in
 * sInstance.
 */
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

}
