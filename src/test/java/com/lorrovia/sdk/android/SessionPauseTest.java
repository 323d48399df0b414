package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.provider.Settings;

import com.lorrovia.core.models.AtomNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import de.blinkt.openvpn.R;

/** Pause and resume, and the notification's disconnect, pause and resume, over IKEv2. */
@RunWith(RobolectricTestRunner.class)
public class SessionPauseTest {

    private static final int NOTIFICATION_ID = 4242;

    @Test
    public void pauseResumesByCallAndFromTheNotification() throws Exception {
        SdkTestSupport android = new SdkTestSupport().start(SdkTestSupport.config().enableVPNPause()
                .withAtomNotification(new AtomNotification(NOTIFICATION_ID, R.drawable.ic_stat_icn_connected, Color.BLUE, "Connected")))
                .credentials();
        AtomManager manager = android.manager;
        // Nothing to pause, nothing to resume
        assertEquals(Collections.singletonList("onPaused:5195"), android.after(() -> manager.pause(PauseVPNTimer.MANUAL), 300));
        assertEquals(Collections.singletonList("onDialError:5194"), android.after(manager::resume, 300));

        // A manual pause, then resume
        android.connect();
        assertEquals(Arrays.asList("state:Pausing", "state:Paused", "onPaused:"), android.after(() -> manager.pause(PauseVPNTimer.MANUAL), 1000));
        assertEquals("PAUSED", manager.getCurrentVpnStatus(android.app));
        android.events.log.clear();
        manager.resume();
        android.awaitEvent("onConnected");
        assertEquals("CONNECTED", manager.getCurrentVpnStatus(android.app));

        // Pause for 5 minutes from the connected notification, resume from the paused one
        android.events.packets.clear();
        assertTrue(android.run(() -> android.events.packets.size() > 0));
        android.events.log.clear();
        android.tapNotificationAction(NOTIFICATION_ID, "com.lorrovia.sdk.android.PAUSE_VPN_FROM_NOTIFICATION");
        android.awaitEvent("onPaused:");
        assertEquals(DisconnectionMethodType.DisconnectedFromNotification, android.events.details.getDisconnectionMethodType());
        assertEquals(PauseVPNTimer.MINUTES_5, android.events.details.getPauseVPNTimer());
        assertTrue(android.run(() -> shadowTitle(android).equals("VPN protection is paused")));
        android.events.log.clear();
        android.tapNotificationAction(NOTIFICATION_ID, "com.lorrovia.sdk.android.RESUME_VPN");
        android.awaitEvent("onConnected");

        // Disconnect from the notification
        android.events.packets.clear();
        assertTrue(android.run(() -> android.events.packets.size() > 0));
        android.events.log.clear();
        android.tapNotificationAction(NOTIFICATION_ID, "org.strongswan.android.logic.VpnStateService.DISCONNECT");
        android.awaitEvent("onDisconnected:false");
        assertTrue(android.events.details.isDisconnectedFromNotification());
        assertEquals("DISCONNECTED", manager.getCurrentVpnStatus(android.app));

        // No pause while the app is the always-on VPN
        android.connect();
        android.events.packets.clear();
        assertTrue(android.run(() -> android.events.packets.size() > 0));
        Settings.Secure.putString(android.app.getContentResolver(), "always_on_vpn_app", android.app.getPackageName());
        assertEquals(Collections.singletonList("onPaused:5196"), android.after(() -> manager.pause(PauseVPNTimer.MINUTES_10), 300));
        assertEquals(Collections.singletonList("onPaused:5196"), android.after(() -> {
            try {
                android.tapNotificationAction(NOTIFICATION_ID, "com.lorrovia.sdk.android.PAUSE_VPN_FROM_NOTIFICATION");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 500));
        assertEquals("CONNECTED", manager.getCurrentVpnStatus(android.app));
    }

    private static String shadowTitle(SdkTestSupport device) {
        Notification n = shadowOf(device.app.getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_ID);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
