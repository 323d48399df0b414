package com.lorrovia.sdk.android;
import android.content.Context;
import android.text.TextUtils;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.DedicatedDNS;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.netguard.IKSManager;
import com.lorrovia.sdk.android.common.AndroidUtilsKt;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Utils;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import com.wireguard.crypto.KeyPair;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

/**
 * Connects through strongSwan, WireGuard or a server queue, and listens for VPN state, WireGuard
 * state and internet availability changes.
 */
public class AtomManager extends Manager implements VpnStateService.VpnStateListener, InternetConnectivityListener, WireguardStateChangeListener {

    private static AtomConfiguration mAtomConfiguration;
    @Inject
    AtomRepository atomRepository;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    Queue<Server> mServerQueue;
    List<InventoryCountry> mCountryInventoryList;
    List<InventoryCity> mCityInventoryList;
    OfflineInventoryProvider offlineInventoryProvider;
    MultipleDedicatedDNSRequest multipleDedicatedDNSBody;
    KeyPair wireGuardKeyPairForDedicatedVPS;
    public Context mContext;
    private VPNCredentials vpnCredentials;
    public VPNProperties vpnProperties;
    private String uUID;
    private PingManager mPingManager;
    private boolean mIsCancel;
    private Protocol mLastDialedProtocol;
    private final HashMap<String, VPNCredentials> credentialsHashMap;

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
            Utils.INSTANCE.objectToString(multipleDedicatedDNSBody, json -> _lambda$connectVPN$13((String) json));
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

    protected TimeTaken timeTaken;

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

                    InventoryCity city = (InventoryCity) Linq.stream(mCityInventoryList).where(value -> _lambda$proceedConnection$15(vpnProperties, (InventoryCity) value)).firstOrNull();
                    if (city != null) {
                        dataCenters = offlineInventoryProvider.getDataCentersByCityId(city.getId());
                    }
                } else if (vpnProperties.getCountry() != null) {

                    InventoryCountry country = (InventoryCountry) Linq.stream(mCountryInventoryList).where(value -> _lambda$proceedConnection$16(vpnProperties, (InventoryCountry) value)).firstOrNull();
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
}
