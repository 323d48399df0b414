package com.lorrovia.core.models;

/**
 * A dedicated host to dial: its host name, its dedicated IP and the protocol to use.
 */
public class DedicatedDNS {

    private final String dedicatedHostName;
    private final String dedicatedHostIP;
    private final Protocol protocol;

    public DedicatedDNS(String dedicatedHostName, String dedicatedHostIP, Protocol protocol) {
        this.dedicatedHostName = dedicatedHostName;
        this.dedicatedHostIP = dedicatedHostIP;
        this.protocol = protocol;
    }

    public String getDedicatedHostName() {
        return dedicatedHostName;
    }

    public String getDedicatedHostIP() {
        return dedicatedHostIP;
    }

    public Protocol getProtocol() {
        return protocol;
    }
}
