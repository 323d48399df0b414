// Stand-in for the OpenVPN library's Connection, written from the SDK's calls.
package de.blinkt.openvpn.core;

import java.io.Serializable;

/**
 * One server entry ("remote") of a profile.
 */
public class Connection implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public boolean mUseCustomConfig;
    public String mCustomConfiguration = "";
}
