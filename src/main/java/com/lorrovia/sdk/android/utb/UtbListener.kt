/*
 * Defines the callbacks for ping results: either stats with connection details, or an access
 * failure with packet-loss details.
 */
package com.lorrovia.sdk.android.utb

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.sdk.android.ConnectionDetails

interface UtbListener {
    fun onPingStats(pingStats: PingsStats, connectionDetails: ConnectionDetails)
    fun onUnableToAccessInternet(
        atomException: AtomException,
        packetLossDetails: PingsStats,
        connectionDetails: ConnectionDetails
    )
}
