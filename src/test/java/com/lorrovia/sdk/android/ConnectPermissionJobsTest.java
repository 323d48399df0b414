package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.VpnPermission;

/** Ask for and check the VPN permission; a connect without it fails with 5187. */
@RunWith(RobolectricTestRunner.class)
public class ConnectPermissionJobsTest {

    @Test
    public void asksForThePermissionAndConnectsOnlyWithIt() throws Exception {
        SdkTestSupport vpn = new SdkTestSupport().start().credentials();
        AtomManager manager = vpn.manager;
        assertTrue(manager.isVPNServicePrepared(vpn.app));
        assertEquals(AtomManager.RESULT_VPN_PERMISSION_APPROVED, askPermission(manager, null));

        // Not granted yet: Android shows its dialog, and the user refuses it.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertFalse(manager.isVPNServicePrepared(vpn.app));
        assertEquals(AtomManager.RESULT_VPN_PERMISSION_CANCELED, askPermission(manager, Activity.RESULT_CANCELED));
        assertNull(vpn.connect(new VPNProperties.Builder(vpn.country("US"), vpn.protocol("UDP")).build(), 40000));
        assertEquals(5187, vpn.errorCode());
    }

    /** The host's request (code 1001) and the result VpnPermission hands back, after the dialog's answer if Android shows one. */
    private static int askPermission(AtomManager manager, Integer dialogAnswer) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.getVPNServicePermission(host);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals(VpnPermission.class.getName(), request.intent.getComponent().getClassName());
        VpnPermission permission = Robolectric.buildActivity(VpnPermission.class, request.intent).setup().get();
        if (dialogAnswer != null) {
            ShadowActivity.IntentForResult dialog = shadowOf(permission).getNextStartedActivityForResult();
            shadowOf(permission).receiveResult(dialog.intent, dialogAnswer, null);
        }
        assertTrue(permission.isFinishing());
        return shadowOf(permission).getResultCode();
    }
}
