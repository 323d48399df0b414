// Stand-in for the strongSwan library's Utils, written from the SDK's calls.
package org.strongswan.android.utils;

import android.content.Context;

import de.blinkt.openvpn.core.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Utils {

    public static final Utils INSTANCE = new Utils();

    private Utils() {
    }

    /**
     * The device's local subnets (IPv4 and IPv6), space-separated, as a profile's excluded
     * subnets. The subnets are read with the OpenVPN stand-in's NetworkUtils, which does the same
     * job.
     */
    public String getExcludedIPs(Context context) {
        List<String> subnets = new ArrayList<>(Arrays.asList(NetworkUtils.getLocalNetworks(context, false)));
        subnets.addAll(Arrays.asList(NetworkUtils.getLocalNetworks(context, true)));
        return String.join(" ", subnets);
    }
}
