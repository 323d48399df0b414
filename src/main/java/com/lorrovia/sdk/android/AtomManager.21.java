package com.lorrovia.sdk.android;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.NotificationHelper;
import com.lorrovia.sdk.android.common.TrafficMonitor;
import com.lorrovia.sdk.android.common.TrafficUpdate;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireGuardVPNConfiguration;
import com.lorrovia.sdk.android.wireguard.WireguardGlobalController;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import com.wireguard.android.backend.Tunnel;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.StatusListener;
import de.blinkt.openvpn.core.VpnStatus;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

public class AtomManager extends Manager implements
        VpnStateService.VpnStateListener, InternetConnectivityListener,
        WireguardStateChangeListener {

    public String vpnState;
    @Inject
    TrafficMonitor trafficMonitor;
    @Inject
    public WireGuardVPNConfiguration wireGuardVPNConfiguration;
    @Inject
    AtomRepository atomRepository;
    @VisibleForTesting(otherwise = 3)
    private ApiUrls mApiUrls;
    public Context mContext;
    private VPNCredentials vpnCredentials;
    public VPNProperties vpnProperties;
    private String uUID;
    private boolean mIsCancel;
    private String mLastDialedHost;
    private String mLastDialedHostServerType;
    private String mLastDialedHostMethod;
    private String vpnType;
    private Protocol mLastDialedProtocol;
    private String mLastConnectedTime;
    private VpnStateService mIkevStateService;
    private boolean isConnectingCalled;
    private boolean isIKEVDisconnectAndStopRetryCalled;
    private boolean isPausingVPN;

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
                            trafficUpdate -> _lambda$stateChanged$56((TrafficUpdate) trafficUpdate));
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

}
