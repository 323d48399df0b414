package com.lorrovia.core.models;

/**
 * A dedicated VPS to dial: its host name, the protocol, the OpenVPN configuration (not used for
 * IKEV) and the server type.
 */
public class DedicatedVPS {

    private final String dedicatedHostName;
    private final Protocol protocol;
    private final String configuration;
    private final String serverType;

    public DedicatedVPS(String dedicatedHostName, Protocol protocol, String configuration, String serverType) {
        this.dedicatedHostName = dedicatedHostName;
        this.protocol = protocol;
        this.configuration = configuration;
        this.serverType = serverType;
    }

    public String getDedicatedHostName() {
        return dedicatedHostName;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getConfiguration() {
        return configuration;
    }

    public String getServerType() {
        return serverType;
    }
}
