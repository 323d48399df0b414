package com.lorrovia.core.models;

import java.util.Objects;

/**
 * A VPN protocol the SDK can dial. {@code protocol} is its slug (UDP, TCP, IKEV, WireGuard), and
 * two protocols are equal when their slugs are.
 */
public class Protocol {

    private String name;
    private String protocol;
    private boolean multiport;
    private String multiportRange;
    private Integer defaultPortNumber = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isMultiport() {
        return multiport;
    }

    public void setMultiport(boolean multiport) {
        this.multiport = multiport;
    }

    public String getMultiportRange() {
        return multiportRange;
    }

    public void setMultiportRange(String multiportRange) {
        this.multiportRange = multiportRange;
    }

    public Integer getDefaultPortNumber() {
        return defaultPortNumber;
    }

    public void setDefaultPortNumber(int defaultPortNumber) {
        this.defaultPortNumber = defaultPortNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Protocol)) return false;
        return Objects.equals(protocol, ((Protocol) o).protocol);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(protocol);
    }
}
