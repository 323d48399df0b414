// Stand-in for icmp4j's IcmpPingUtil, written from the SDK's calls.
package org.icmp4j;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Sends one echo request through InetAddress.isReachable (ICMP where the process may, else a TCP
 * probe) and times it. The payload size is kept on the request but isReachable does not take one.
 */
public final class IcmpPingUtil {

    private IcmpPingUtil() {
    }

    public static IcmpPingRequest createIcmpPingRequest() {
        return new IcmpPingRequest();
    }

    public static IcmpPingResponse executePingRequest(IcmpPingRequest request) {
        String host = request.getHost();
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException("No host to ping");
        }
        int timeout = (int) Math.min(Integer.MAX_VALUE, Math.max(0, request.getTimeout()));
        try {
            InetAddress address = InetAddress.getByName(host.trim());
            long start = System.nanoTime();
            boolean reachable = address.isReachable(timeout);
            int rtt = (int) ((System.nanoTime() - start) / 1_000_000L);
            return new IcmpPingResponse(reachable, reachable ? rtt : 0);
        } catch (IOException e) {
            return new IcmpPingResponse(false, 0);
        }
    }
}
