// Stand-in for the OpenVPN library's VpnPermission, written from the SDK's calls.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.lorrovia.sdk.android.AtomManager;

/**
 * Asks Android for the VPN permission and answers the activity that started it with
 * RESULT_VPN_PERMISSION_APPROVED or RESULT_VPN_PERMISSION_CANCELED.
 */
public class VpnPermission extends Activity {

    private static final int PREPARE_VPN = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the answer of the permission dialog.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            onActivityResult(PREPARE_VPN, RESULT_OK, null);
            return;
        }
        try {
            startActivityForResult(intent, PREPARE_VPN);
        } catch (ActivityNotFoundException e) {
            // The device offers no VPN support.
            onActivityResult(PREPARE_VPN, RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PREPARE_VPN) {
            onPermission(resultCode == RESULT_OK);
            finish();
        }
    }

    /**
     * Called once Android has answered, just before the activity closes.
     */
    protected void onPermission(boolean granted) {
        setResult(granted
                ? AtomManager.RESULT_VPN_PERMISSION_APPROVED
                : AtomManager.RESULT_VPN_PERMISSION_CANCELED);
    }
}
