// Stand-in for icmp4j's IcmpPingRequest, written from the SDK's calls.
package org.icmp4j;

/**
 * The host to ping, the time to wait for the echo reply in milliseconds, and the payload size.
 */
public final class IcmpPingRequest {

    private String host;
    private long timeout = 1000;
    private int packetSize = 32;

    IcmpPingRequest() {
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }
}
