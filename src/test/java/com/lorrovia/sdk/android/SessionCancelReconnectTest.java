package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Reconnect and cancel over IKEv2. */
@RunWith(RobolectricTestRunner.class)
public class SessionCancelReconnectTest {

    @Test
    public void reconnectRedialsTheLastSessionAndCancelEndsADial() throws Exception {
        SdkTestSupport android = new SdkTestSupport().start().credentials();
        AtomManager manager = android.manager;
        // Nothing to redial yet, nothing to cancel
        assertEquals(Collections.singletonList("onDialError:5062"), android.after(() -> manager.reconnect(android.app), 300));
        assertEquals(Collections.emptyList(), android.after(() -> manager.cancel(android.app), 300));

        android.connect();
        // Already connected
        assertEquals(Collections.singletonList("onDialError:5043"), android.after(() -> manager.reconnect(android.app), 300));

        // After a disconnect, reconnect dials the same location again
        manager.disconnect(android.app);
        android.awaitEvent("onDisconnected:false");
        android.events.log.clear();
        manager.reconnect(android.app);
        android.awaitEvent("onConnected");
        assertEquals("CONNECTED", manager.getCurrentVpnStatus(android.app));
        assertEquals("US", manager.getVPNProperties().getCountry().getCountry());

        // A cancel while dialing ends the attempt as cancelled, and no connection follows
        manager.disconnect(android.app);
        android.awaitEvent("onDisconnected:false");
        android.events.log.clear();
        manager.connect(android.app, android.builder("US", "IKEV").build());
        assertEquals("CONNECTING", manager.getCurrentVpnStatus(android.app));
        manager.cancel(android.app);
        android.awaitEvent("onDisconnected:true");
        assertTrue(android.events.details.isCancelled());
        assertFalse(android.after(() -> { }, 8000).contains("onConnected"));
        assertEquals("DISCONNECTED", manager.getCurrentVpnStatus(android.app));
    }
}
