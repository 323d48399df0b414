// Stand-in for the ping checker library's UtbPingHostType, written from the SDK's calls.
package com.pingchecker.event;

/**
 * What the pinged host is: the VPN server, a public address seen from the device, or unknown.
 */
public enum UtbPingHostType {
    SERVER,
    LOCAL,
    NONE
}
