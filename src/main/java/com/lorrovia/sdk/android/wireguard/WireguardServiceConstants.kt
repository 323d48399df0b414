/*
 * Shared constant keys for the WireGuard SDK: intent action and extra names prefixed with the
 * package name, connection status labels without a prefix, and an integer request code.
 */
package com.lorrovia.sdk.android.wireguard

interface WireguardServiceConstants {
    companion object {
        const val PACKAGE_NAME = "com.lorrovia.sdk.android.wireguard"
        const val DISCONNECT_VPN = "$PACKAGE_NAME.DISCONNECT_VPN"
        const val NOTIFICATION_ACTION = "$PACKAGE_NAME.NOTIFICATION_ACTION"
        const val NOTIFICATION_ACTION_EXTRA = "$PACKAGE_NAME.NOTIFICATION_ACTION_EXTRA"
        const val DISCONNECT_ACTION = "$PACKAGE_NAME.DISCONNECT_ACTION"
        /**
         * The value drops the CONNECTING_ part of the constant's name, so compare against the
         * constant rather than a hand-written string.
         */
        const val WIREGUARD_CONNECTING_GETTING_FASTEST_SERVER = "WIREGUARD_GETTING_FASTEST_SERVER"
        const val WIREGUARD_CONNECTING = "WIREGUARD_CONNECTING"
        const val WIREGUARD_CONNECTED = "WIREGUARD_CONNECTED"
        const val WIREGUARD_DISCONNECTED = "WIREGUARD_DISCONNECTED"
        const val WIREGUARD_DISCONNECTING = "WIREGUARD_DISCONNECTING"
        const val VPN_REQUEST_CODE = 119
    }
}
