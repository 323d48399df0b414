/*
 * Groups the socket address, features and connection timing, each defaulting to a Constants value,
 * so callers set only what differs.
 */
package com.lorrovia.sdk.android.shield.model

import com.lorrovia.sdk.android.shield.config.Constants
import com.lorrovia.sdk.android.shield.states.AtomShieldFeature

/**
 * The port stays a String like its constant, and features default to an empty list.
 */
data class AtomShieldConfigs (
    val socketIP: String = Constants.ATOM_SHIELD_SOCKET_IP,
    val socketPort: String = Constants.ATOM_SHIELD_SOCKET_PORT,
    val atomShieldFeatures: List<AtomShieldFeature> = mutableListOf(),
    val retryCountForTBSocketConnection: Int = Constants.ATOM_SHIELD_RETRY_COUNT_TB_SOCKET,
    val timeIntervalForTBUpdateInSeconds: Int = Constants.ATOM_SHIELD_TIME_INTERVAL_TB_STATS,
    val timeoutForTBSocketConnectionInSeconds: Int = Constants.ATOM_SHIELD_TIMEOUT_TB_SOCKET
)
