// Stand-in for icmp4j's IcmpPingResponse, written from the SDK's calls.
package org.icmp4j;

/**
 * Whether the host answered, and the measured round-trip time in milliseconds.
 */
public final class IcmpPingResponse {

    private final boolean successFlag;
    private final int rtt;

    IcmpPingResponse(boolean successFlag, int rtt) {
        this.successFlag = successFlag;
        this.rtt = rtt;
    }

    public boolean getSuccessFlag() {
        return successFlag;
    }

    public int getRtt() {
        return rtt;
    }
}
