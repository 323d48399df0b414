package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.core.OpenVPNService;

/** The always-on service brings the last successful protocol's engine (here OpenVPN) back up. */
@RunWith(RobolectricTestRunner.class)
public class SessionAlwaysOnTest {

    @Test
    public void alwaysOnRestartsTheLastSuccessfulProtocol() throws Exception {
        SdkTestSupport android = new SdkTestSupport().start();
        AtomManager manager = android.manager;
        // No protocol has connected yet: nothing is started
        android.run(() -> false, 300);
        android.startService(new Intent(android.app, AtomAlwaysOnService.class));
        assertNull(shadowOf(android.app).peekNextStartedService());

        // The host sets the credentials on a thread of its own, where the SDK's test switch
        // (Common.isJUnitTest) does not skip saving the profile flag that the service reads.
        Thread host = new Thread(android::credentials);
        host.start();
        host.join();
        android.dial(android.builder("US", "UDP").build());
        // The traffic session runs over OpenVPN as over the other engines.
        assertTrue(android.run(() -> !android.events.packets.isEmpty(), 8000));
        manager.disconnect(android.app);
        android.awaitEvent("onDisconnected:false");

        android.events.log.clear();
        android.startService(new Intent(android.app, AtomAlwaysOnService.class));
        assertEquals(OpenVPNService.class.getName(), shadowOf(android.app).peekNextStartedService().getComponent().getClassName());
        android.awaitEvent("onConnected");
        assertEquals("CONNECTED", manager.getCurrentVpnStatus(android.app));
        assertTrue(android.events.details.isAlwaysOnVPNTriggered());
    }
}
