// Stand-in for the ping checker library's PingConfiguration, written from the SDK's calls.
package com.pingchecker.ping;

import com.pingchecker.event.UtbPingHostType;

/**
 * What to ping: the host, how many pings make a round, the pause between rounds, and the kind of
 * host, which is carried into the statistics.
 */
public final class PingConfiguration {

    private final String host;
    private final int packetCount;
    private final int pingIntervalInSeconds;
    private final UtbPingHostType utbPingHostType;

    public PingConfiguration(String host, int packetCount, int pingIntervalInSeconds, UtbPingHostType utbPingHostType) {
        this.host = host;
        this.packetCount = packetCount;
        this.pingIntervalInSeconds = pingIntervalInSeconds;
        this.utbPingHostType = utbPingHostType;
    }

    public String getHost() {
        return host;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public int getPingIntervalInSeconds() {
        return pingIntervalInSeconds;
    }

    public UtbPingHostType getUtbPingHostType() {
        return utbPingHostType;
    }
}
