/*
 * Opens the TCP socket for the service. The status becomes Establishing unless reconnecting, then
 * the socket connects using the config's address and timeouts. The socket and its streams are
 * stored on the service before handshake runs, and any exception goes to retrySocketConnection.
 */
package com.lorrovia.sdk.android.shield

import com.lorrovia.sdk.android.common.logD
import com.lorrovia.sdk.android.shield.model.AtomShieldConfigs
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus
import java.net.InetSocketAddress
import java.net.Socket

internal suspend fun AtomShieldService.connectAttempt(
    isReconnecting: Boolean,
    atomShieldConfigs: AtomShieldConfigs?,
    isRetryAfterInterruption: Boolean
) {
    try {
        if (!isReconnecting)
            updateStatus(AtomShieldStatus.Establishing())

        // A null config skips the connection entirely, so no socket is created and no retry
        // happens.
        atomShieldConfigs?.let {
            val socket = Socket()
            mSocket = socket
            // The read timeout is half the update interval in milliseconds, halved with integer
            // division: an interval of 15 gives 7 * 1000 = 7000.
            mSocket?.soTimeout = (it.timeIntervalForTBUpdateInSeconds / 2) * 1000

            // Connect to the server and configure socket
            socket.connect(
                InetSocketAddress(
                    it.socketIP,
                    it.socketPort.toInt()
                ),
                it.timeoutForTBSocketConnectionInSeconds * 1000
            )
            mSocketInputStream = mSocket?.getInputStream()
            mSocketOutputStream = mSocket?.getOutputStream()

            logD("connect with $it", "TBlocker")
            handshake()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        retrySocketConnection(
            e, isRetryAfterInterruption
        )
    }
}
