// Stand-in for the OpenVPN library's LaunchVPNService, written from the SDK's calls.
package de.blinkt.openvpn;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Starts the profile named by the shortcut extra on OpenVPNService when the dial starts in the
 * background, where no activity can ask for the VPN permission. It is in the foreground only
 * while it does so. Without the permission the dial is reported as cancelled.
 */
public class LaunchVPNService extends Service {

    private static final int NOTIFICATION_ID = 99996;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        if (VpnService.prepare(this) == null) {
            startProfile(this, intent == null ? null : intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        } else {
            cancelPermission(this);
        }
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the saved profile with this UUID; nothing is started for an unknown profile.
     */
    static void startProfile(Context context, String uuid) {
        if (uuid == null || ProfileManager.get(context, uuid) == null) {
            return;
        }
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, uuid);
        context.startService(intent);
    }

    /**
     * AtomManager reports a cancelled dial when it receives this broadcast.
     */
    static void cancelPermission(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cancelPermission"));
    }

    private Notification buildNotification() {
        // "openvpn_bg" is the background channel the SDK creates.
        return new NotificationCompat.Builder(this, "openvpn_bg")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Connecting VPN")
                .setOngoing(true)
                .build();
    }
}
