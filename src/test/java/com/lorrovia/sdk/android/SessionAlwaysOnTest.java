package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 32: the always-on service brings the last successful protocol's engine back up. */
@RunWith(RobolectricTestRunner.class)
public class SessionAlwaysOnTest {

    @Test
    public void alwaysOnRestartsTheLastSuccessfulProtocol() throws Exception {
        SdkTestSupport android = new SdkTestSupport().start();
        AtomManager manager = android.manager;
        // (32e) no protocol has connected yet: nothing is started
        android.run(() -> false, 300);
        android.startService(new Intent(android.app, AtomAlwaysOnService.class));
        assertNull(shadowOf(android.app).peekNextStartedService());

        // The host sets the credentials on a thread of its own, where the SDK's test switch
        // (Common.isJUnitTest) does not skip saving the profile flag that the service reads.
        Thread host = new Thread(android::credentials);
        host.start();
        host.join();
        android.connect();
        manager.disconnect(android.app);
        android.awaitEvent("onDisconnected:false");

        android.events.log.clear();
        android.startService(new Intent(android.app, AtomAlwaysOnService.class));
        android.awaitEvent("onConnected");
        assertEquals("CONNECTED", manager.getCurrentVpnStatus(android.app));
        assertTrue(android.events.details.isAlwaysOnVPNTriggered());
    }
}
