// Stand-in for the OpenVPN library's NetworkUtils, written from the SDK's calls.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Set;

public class NetworkUtils {

    /**
     * The subnets ("address/prefix", host bits cleared) of the device's networks other than VPNs,
     * IPv6 ones if ipv6 is set, IPv4 ones otherwise.
     */
    public static String[] getLocalNetworks(Context context, boolean ipv6) {
        Set<String> networks = new LinkedHashSet<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return new String[0];
        }
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            LinkProperties properties = connectivityManager.getLinkProperties(network);
            if (properties == null || (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                continue;
            }
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                if ((address instanceof Inet6Address) == ipv6 && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                    networks.add(subnet(address, linkAddress.getPrefixLength()));
                }
            }
        }
        return networks.toArray(new String[0]);
    }

    private static String subnet(InetAddress address, int prefixLength) {
        byte[] bytes = address.getAddress();
        for (int i = 0; i < bytes.length; i++) {
            int bitsKept = Math.max(0, Math.min(8, prefixLength - i * 8));
            bytes[i] &= (byte) (0xFF << (8 - bitsKept));
        }
        try {
            return InetAddress.getByAddress(bytes).getHostAddress() + "/" + prefixLength;
        } catch (UnknownHostException e) {
            // Cannot happen: the array has the length of the address it came from.
            throw new IllegalStateException(e);
        }
    }
}
