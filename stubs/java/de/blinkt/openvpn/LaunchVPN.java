// Stand-in for the OpenVPN library's LaunchVPN, written from the SDK's calls.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Asks for the VPN permission when needed, then starts the profile named by the shortcut extra
 * on OpenVPNService and closes. A refused permission is reported as a cancelled dial.
 */
public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the answer of the permission dialog.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
            return;
        }
        try {
            startActivityForResult(intent, START_VPN_PROFILE);
        } catch (ActivityNotFoundException e) {
            // The device offers no VPN support.
            onActivityResult(START_VPN_PROFILE, RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == RESULT_OK) {
                LaunchVPNService.startProfile(this, getIntent().getStringExtra(EXTRA_KEY));
            } else {
                LaunchVPNService.cancelPermission(this);
            }
            finish();
        }
    }
}
