// Stand-in for the OpenVPN library's VpnProfile, written from the SDK's calls.
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

/**
 * An OpenVPN profile as ConfigParser builds it and the SDK adjusts it; ProfileManager stores it.
 */
public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID mUuid = UUID.randomUUID();

    public String mName;
    public Connection[] mConnections = new Connection[0];
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public String mCaFilename;
    /**
     * Set by "auth-user-pass": the server then wants mUsername and mPassword.
     */
    public boolean mAuthUserPass;
    public String mUsername;
    public String mPassword;
    public boolean mUseCustomConfig;
    public String mCustomConfigOptions = "";
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    public boolean mAllowLocalLAN;

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
