// Stand-in for the OpenVPN library's ConnectionStatus, written from the SDK's calls.
package de.blinkt.openvpn.core;

/**
 * The level of an OpenVPN state, from not running to connected.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_AUTH_FAILED,
    LEVEL_NOTCONNECTED
}
