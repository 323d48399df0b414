// Stand-in for the ping checker library's UtbPingsStats, written from the SDK's calls.
package com.pingchecker.ping.model;

import com.pingchecker.event.UtbPingHostType;

/**
 * Statistics of a round of pings: packets sent and answered, loss in percent, and round-trip
 * times in milliseconds over the answered packets.
 */
public final class UtbPingsStats {

    private final int packetsSent;
    private final int packetsReceived;
    private final double packetsLoss;
    private final double roundTripTimeMin;
    private final double roundTripTimeMax;
    private final double roundTripTimeAvg;
    private final double standardDeviation;
    private final String pingHost;
    private final UtbPingHostType utbPingHostType;

    public UtbPingsStats(int packetsSent, int packetsReceived, double packetsLoss,
                         double roundTripTimeMin, double roundTripTimeMax, double roundTripTimeAvg,
                         double standardDeviation, String pingHost, UtbPingHostType utbPingHostType) {
        this.packetsSent = packetsSent;
        this.packetsReceived = packetsReceived;
        this.packetsLoss = packetsLoss;
        this.roundTripTimeMin = roundTripTimeMin;
        this.roundTripTimeMax = roundTripTimeMax;
        this.roundTripTimeAvg = roundTripTimeAvg;
        this.standardDeviation = standardDeviation;
        this.pingHost = pingHost;
        this.utbPingHostType = utbPingHostType;
    }

    public int getPacketsSent() {
        return packetsSent;
    }

    public int getPacketsReceived() {
        return packetsReceived;
    }

    public double getPacketsLoss() {
        return packetsLoss;
    }

    public double getRoundTripTimeMin() {
        return roundTripTimeMin;
    }

    public double getRoundTripTimeMax() {
        return roundTripTimeMax;
    }

    public double getRoundTripTimeAvg() {
        return roundTripTimeAvg;
    }

    public double getStandardDeviation() {
        return standardDeviation;
    }

    public String getPingHost() {
        return pingHost;
    }

    public UtbPingHostType getUtbPingHostType() {
        return utbPingHostType;
    }

    @Override
    public String toString() {
        return "UtbPingsStats{host=" + pingHost + ", type=" + utbPingHostType
                + ", sent=" + packetsSent + ", received=" + packetsReceived + ", loss=" + packetsLoss + "%"
                + ", rtt min/avg/max/stddev=" + roundTripTimeMin + "/" + roundTripTimeAvg + "/"
                + roundTripTimeMax + "/" + standardDeviation + " ms}";
    }
}
