// Stand-in for the strongSwan library's CharonVpnService (no IKE daemon), written from the SDK's calls.
package org.strongswan.android.logic;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.common.Common;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Runs the IKEv2 connection of the profile it is started with. No tunnel is built: the state
 * goes CONNECTING and then, one main-loop turn later, CONNECTED, or DISABLED with the error that
 * the profile's own data causes. The notification's disconnect and pause actions come here too.
 */
public class CharonVpnService extends VpnService {

    private static final String LOG_FILE = "charon.log";
    private static final String PAUSE_VPN_FROM_NOTIFICATION = "com.lorrovia.sdk.android.PAUSE_VPN_FROM_NOTIFICATION";

    /**
     * Counts the attempts; a step of an attempt that was stopped or replaced is dropped.
     */
    private static int sAttempt;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        AtomManager atomManager = AtomManager.getInstance();
        if (VpnStateService.DISCONNECT.equals(action)) {
            // The SDK records the disconnect as coming from the notification before the state
            // reaches DISABLED.
            if (atomManager != null) {
                atomManager.onIkevDisconnected(false);
            }
            stopConnection();
            stopSelf();
        } else if (PAUSE_VPN_FROM_NOTIFICATION.equals(action)) {
            // The SDK's pause disconnects through VpnStateService.disconnect().
            if (atomManager != null) {
                atomManager.onIkevDisconnected(true);
            }
        } else if (intent != null && intent.hasExtra("_id")) {
            VpnProfile profile = new VpnProfileDataSource(this).open().getVpnProfile(intent.getLongExtra("_id", 0L));
            if (profile != null) {
                if (intent.hasExtra("username")) {
                    profile.setUsername(intent.getStringExtra("username"));
                }
                if (intent.hasExtra("password")) {
                    profile.setPassword(intent.getStringExtra("password"));
                }
            }
            startConnection(profile, new File(getFilesDir(), LOG_FILE));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        stopConnection();
        super.onRevoke();
    }

    private static void startConnection(VpnProfile profile, File log) {
        final int attempt = ++sAttempt;
        VpnStateService.setState(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.NO_ERROR);
        final VpnStateService.ErrorState error = check(profile);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (attempt != sAttempt) {
                return;
            }
            if (error == VpnStateService.ErrorState.NO_ERROR) {
                writeVirtualIp(log);
                VpnStateService.setState(VpnStateService.State.CONNECTED, error);
            } else {
                VpnStateService.setState(VpnStateService.State.DISABLED, error);
            }
        });
    }

    /**
     * The daemon logs the address the tunnel was given; with no tunnel, that is the device's own
     * IPv4 address, as in the OpenVPN stand-in.
     */
    private static void writeVirtualIp(File log) {
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("installing new virtual IP " + Common.getIPAddress(true) + "\n");
        } catch (IOException e) {
            // No log: the SDK finds no virtual IP.
        }
    }

    static void stopConnection() {
        sAttempt++;
        if (VpnStateService.getCurrentVPNState() != VpnStateService.State.DISABLED) {
            VpnStateService.setState(VpnStateService.State.DISCONNECTING, VpnStateService.ErrorState.NO_ERROR);
            VpnStateService.setState(VpnStateService.State.DISABLED, VpnStateService.ErrorState.NO_ERROR);
        }
    }

    /**
     * What the profile itself rules out: no profile, a gateway that can't be looked up, or no
     * credentials for a type that authenticates with them.
     */
    private static VpnStateService.ErrorState check(VpnProfile profile) {
        if (profile == null) {
            return VpnStateService.ErrorState.GENERIC_ERROR;
        }
        if (TextUtils.isEmpty(profile.getGateway())) {
            return VpnStateService.ErrorState.LOOKUP_FAILED;
        }
        try {
            InetAddress.getByName(profile.getGateway());
        } catch (UnknownHostException e) {
            return VpnStateService.ErrorState.LOOKUP_FAILED;
        }
        if (profile.getVpnType() != null && profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS)
                && (TextUtils.isEmpty(profile.getUsername()) || TextUtils.isEmpty(profile.getPassword()))) {
            return VpnStateService.ErrorState.AUTH_FAILED;
        }
        return VpnStateService.ErrorState.NO_ERROR;
    }
}
