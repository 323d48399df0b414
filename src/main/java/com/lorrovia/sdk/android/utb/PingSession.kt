/*
 * Ping session settings as integers, each defaulting to zero when omitted.
 */
package com.lorrovia.sdk.android.utb

data class PingSession(
    val sessionIntervalInSeconds: Int = 0,
    val sessionReInitiateFactor: Int = 0,
    val packetLossThreshold: Int = 0
)
