// Stand-in for the OpenVPN library's LaunchVPN, written from the SDK's calls.
package de.blinkt.openvpn;

/**
 * Asks for the VPN permission when needed, then starts the profile named by the shortcut extra
 * on OpenVPNService and closes. A refused permission is reported as a cancelled dial.
 */
public class LaunchVPN extends VpnPermission {

    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onPermission(boolean granted) {
        if (granted) {
            LaunchVPNService.startProfile(this, getIntent().getStringExtra(EXTRA_KEY));
        } else {
            LaunchVPNService.cancelPermission(this);
        }
    }
}
