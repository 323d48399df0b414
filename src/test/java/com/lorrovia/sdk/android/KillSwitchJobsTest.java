package com.lorrovia.sdk.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorrovia.netguard.IKSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.core.OpenVPNService;

@RunWith(RobolectricTestRunner.class)
public class KillSwitchJobsTest {

    @Test
    public void killSwitchBlocksWhileTheOpenVpnConnectionIsDownAndOnRequest() throws Exception {
        SdkTestSupport android = new SdkTestSupport().start().credentials();
        // nothing asked for it yet
        assertFalse(android.manager.enableIks());

        assertTrue(android.events.log.toString(), android.connect(android.builder("US", "UDP").doCheckInternetConnectivity(false).withIKSEnabled().build(), 20000) != null);
        assertTrue(ConnectionDetails.getConnectionDetails().isIKSEnabled());
        assertTrue(android.services.containsKey(IKSService.class.getName()));
        assertFalse(android.manager.isIKSServiceRunning());

        // the system takes the tunnel away: blocked until the SDK has redialed
        android.events.clear();
        ((OpenVPNService) android.controller(new Intent(android.app, OpenVPNService.class)).get()).onRevoke();
        assertTrue(android.run(() -> android.manager.isIKSServiceRunning(), 5000));
        assertTrue(android.events.log.toString(), android.await("onConnected", 20000));
        assertTrue(android.run(() -> !android.manager.isIKSServiceRunning(), 5000));

        assertTrue(android.manager.enableIks());
        assertTrue(android.manager.isIKSServiceRunning());
        android.manager.disableIks();
        assertFalse(android.manager.isIKSServiceRunning());
    }
}
