package com.lorrovia.sdk.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Asks for the VPN permission when needed, then hands the saved strongSwan profile to the IKEv2
 * engine and closes. A refused permission is reported as a cancelled dial.
 */
public class LaunchIkevVpn extends Activity {

    private static final int PREPARE_VPN_SERVICE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the answer of the permission dialog.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
            return;
        }
        try {
            startActivityForResult(intent, PREPARE_VPN_SERVICE);
        } catch (ActivityNotFoundException e) {
            // The device offers no VPN support.
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PREPARE_VPN_SERVICE) {
            if (resultCode == RESULT_OK) {
                LaunchIkevVpnService.startCharonVpnService(this);
            } else {
                LaunchIkevVpnService.cancelPermission(this);
            }
            finish();
        }
    }
}
