package com.lorrovia.core.models;

/**
 * A smart connect tag, e.g. TAG_QR: a server qualifies when its inventory entry carries every
 * requested tag. {@link #toString()} gives the tag as the inventory writes it.
 */
public class SmartConnectTag {

    private final String tag;

    public SmartConnectTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return tag;
    }
}
