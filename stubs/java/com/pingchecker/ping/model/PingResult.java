// Stand-in for the ping checker library's PingResult, written from the SDK's calls.
package com.pingchecker.ping.model;

/**
 * The outcome of one ping: whether the host answered, and in how many milliseconds.
 */
public final class PingResult {

    private final String host;
    private final int sequence;
    private final boolean reachable;
    private final double roundTripTime;

    public PingResult(String host, int sequence, boolean reachable, double roundTripTime) {
        this.host = host;
        this.sequence = sequence;
        this.reachable = reachable;
        this.roundTripTime = roundTripTime;
    }

    @Override
    public String toString() {
        return "PingResult{host=" + host + ", seq=" + sequence
                + (reachable ? ", time=" + roundTripTime + " ms}" : ", lost}");
    }
}
