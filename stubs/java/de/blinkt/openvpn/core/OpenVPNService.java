// Stand-in for the OpenVPN library's OpenVPNService (no OpenVPN process), written from the SDK's calls.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.lorrovia.sdk.android.OVPNStatusListener;

import de.blinkt.openvpn.VpnProfile;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Runs the OpenVPN connection of the profile it is started with, and stops it when a bound
 * client calls stopVPN. No tunnel is built: the states of a connection are reported to VpnStatus
 * one main-loop turn apart, ending in CONNECTED, or earlier where the profile's own data stops it.
 */
public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    /**
     * Extra with the UUID of the profile to connect, given by LaunchVPN and LaunchVPNService.
     */
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts the connections started and stopped; a pending step of an older one is dropped.
     */
    private int generation;
    private boolean running;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("stopService".equals(action)) {
            stopVPN();
            stopSelf();
            return START_NOT_STICKY;
        }
        VpnProfile profile = null;
        if (intent != null && intent.hasExtra(EXTRA_PROFILE_UUID)) {
            profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        } else if ("ACTION_ALWAYS_ON_CONNECT".equals(action) || SERVICE_INTERFACE.equals(action)) {
            profile = ProfileManager.getLastConnectedProfile(this, null);
        }
        // Other starts (START_SERVICE, the notification actions) have nothing to run: this
        // stand-in shows no notification of its own.
        if (profile != null) {
            // The SDK's OVPNStatusListener follows the connection: kill switch and redial on drops.
            startService(new Intent(this, OVPNStatusListener.class).putExtra("service_flag", true));
            startVPN(profile);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        stopVPN();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    private void startVPN(VpnProfile profile) {
        stopVPN();
        running = true;
        final int current = ++generation;
        ProfileManager.setConnectedVpnProfile(this, profile);
        VpnStatus.setConnectedVPN(profile.getUUIDString());

        final String server = serverName(profile);
        step(current, () -> {
            VpnStatus.updateStateString("WAIT", "Waiting for server reply", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            // Without a server nothing ever replies; the connection waits until it is stopped.
            if (server == null) {
                return;
            }
            step(current, () -> {
                if (profile.mAuthUserPass && (TextUtils.isEmpty(profile.mUsername) || TextUtils.isEmpty(profile.mPassword))) {
                    running = false;
                    VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
                    return;
                }
                VpnStatus.updateStateString("AUTH", "", 0, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
                step(current, () -> {
                    VpnStatus.updateStateString("GET_CONFIG", "", 0, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
                    step(current, () -> {
                        VpnStatus.updateStateString("ASSIGN_IP", "", 0, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
                        step(current, () -> {
                            VpnStatus.updateStateString("ADD_ROUTES", "", 0, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
                            // No tunnel address is assigned, so the device's own address is reported.
                            step(current, () -> VpnStatus.updateStateString("CONNECTED",
                                    "SUCCESS," + localAddress() + "," + server, 0, ConnectionStatus.LEVEL_CONNECTED));
                        });
                    });
                });
            });
        });
    }

    /**
     * Stops the connection under way; false if none was running.
     */
    private boolean stopVPN() {
        if (!running) {
            return false;
        }
        running = false;
        generation++;
        // Reported even when a new connection replaces this one; nothing is reported if the
        // connection had not reached VpnStatus yet.
        handler.post(() -> {
            if (VpnStatus.isVPNActive()) {
                VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        });
        return true;
    }

    private void step(int forGeneration, Runnable step) {
        handler.post(() -> {
            if (forGeneration == generation) {
                step.run();
            }
        });
    }

    /**
     * The first entry that names a server, as OpenVPN tries the entries in order.
     */
    private static String serverName(VpnProfile profile) {
        for (Connection connection : profile.mConnections) {
            if (!TextUtils.isEmpty(connection.mServerName)) {
                return connection.mServerName;
            }
        }
        return null;
    }

    private static String localAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // No interface list: the address stays empty.
        }
        return "";
    }
}
