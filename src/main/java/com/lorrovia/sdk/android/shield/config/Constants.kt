/*
 * Holds the compile-time defaults and string keys used by the shield code: the socket address,
 * retry, timeout and interval values, socket command strings, and the pause-VPN intent actions and
 * notification identifiers. AtomShieldConfigs takes the socket and timing values as its
 * constructor defaults, so changing them here changes every config built without explicit
 * arguments.
 */
package com.lorrovia.sdk.android.shield.config

object Constants {

    const val ATOM_SHIELD_RETRY_COUNT_TB_SOCKET = 3
    /**
     * Default for AtomShieldConfigs.timeoutForTBSocketConnectionInSeconds, so the value counts
     * seconds.
     */
    const val ATOM_SHIELD_TIMEOUT_TB_SOCKET = 30
    const val ATOM_SHIELD_TIME_INTERVAL_TB_STATS = 30

    const val ATOM_SHIELD_SOCKET_IP = "172.30.0.5"
    const val ATOM_SHIELD_SOCKET_PORT = "431"

    // Commands sent to the AtomShield socket
    const val ATOM_SHIELD_TB_ENABLE_AD_DISABLE = "set:tb:1:ad:0"
    /**
     * Each set command writes 1 or 0 for both tb and ad, and these four cover every combination.
     */
    const val ATOM_SHIELD_TB_DISABLE_AD_DISABLE = "set:tb:0:ad:0"
    const val ATOM_SHIELD_TB_ENABLE_AD_ENABLE = "set:tb:1:ad:1"
    const val ATOM_SHIELD_TB_DISABLE_AD_ENABLE = "set:tb:0:ad:1"
    const val ATOM_SHIELD_GET_STATS = "get:stats"

    const val ALWAYS_ON_FLAG = "always_on_flag"

    const val ACTION_PAUSE_VPN = "com.lorrovia.sdk.android.PAUSE_VPN"
    const val ACTION_PAUSE_VPN_FROM_NOTIFICATION = "com.lorrovia.sdk.android.PAUSE_VPN_FROM_NOTIFICATION"
    const val ACTION_RESUME_VPN = "com.lorrovia.sdk.android.RESUME_VPN"
    const val ACTION_DISCONNECT_VPN = "com.lorrovia.sdk.android.DISCONNECT_VPN"
    const val ACTION_STOP_PAUSE_VPN_SERVICE = "com.lorrovia.sdk.android.STOP_PAUSE_VPN_SERVICE"
    const val PAUSE_VPN_DURATION = "com.lorrovia.sdk.android.PAUSE_VPN_DURATION"

    const val PAUSE_VPN_CHANNEL_ID = "com.lorrovia.sdk.android.PAUSE_VPN_CHANNEL_ID_0"
    const val PAUSE_VPN_CHANNEL_NAME = "VPN Pause"
    const val PAUSE_VPN_TITLE = "VPN protection is paused"
    const val PAUSE_VPN_NOTIFICATION_ID = 99999

}
