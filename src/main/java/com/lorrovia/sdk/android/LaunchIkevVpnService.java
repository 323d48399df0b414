package com.lorrovia.sdk.android;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.R;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;

/**
 * Hands the saved strongSwan profile to the IKEv2 engine when the dial starts in the background,
 * where no activity can ask for the VPN permission. It is in the foreground only while it does so.
 * Without the permission the dial is reported as cancelled, as when the user refuses it.
 */
public class LaunchIkevVpnService extends Service {

    private static final int NOTIFICATION_ID = 99998;
    private static final long PROFILE_ID = 1L;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        if (VpnService.prepare(this) == null) {
            startCharonVpnService(this);
        } else {
            cancelPermission(this);
        }
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts CharonVpnService with the profile AtomManager saved under id 1; nothing is started
     * when no profile is saved.
     */
    static void startCharonVpnService(Context context) {
        VpnProfileDataSource dataSource = new VpnProfileDataSource(context);
        dataSource.open();
        VpnProfile profile = dataSource.getVpnProfile(PROFILE_ID);
        dataSource.close();
        if (profile == null) {
            return;
        }
        Intent intent = new Intent(context, CharonVpnService.class);
        intent.putExtra("_id", PROFILE_ID);
        intent.putExtra("username", profile.getUsername());
        intent.putExtra("password", profile.getPassword());
        intent.putExtra("org.strongswan.android.MainActivity.REQUIRES_PASSWORD", profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        intent.putExtra("org.strongswan.android.MainActivity.PROFILE_NAME", profile.getName());
        context.startService(intent);
    }

    /**
     * AtomManager reports a cancelled dial when it receives this broadcast.
     */
    static void cancelPermission(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cancelPermission"));
    }

    private Notification buildNotification() {
        // "openvpn_bg" is the SDK's background channel, created by AtomController.
        return new NotificationCompat.Builder(this, "openvpn_bg")
                .setSmallIcon(R.drawable.ic_stat_icn_connected)
                .setContentTitle("Connecting VPN")
                .setOngoing(true)
                .build();
    }
}
