package com.lorrovia.sdk.android.multiport

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Tries a TCP connection to each port of one chunk in turn and stops at the first open port or
 * when its thread is interrupted. Calls to the delegate are serialised on the delegate, since
 * several chunks run at once.
 */
class ScanPortsIperfRunnable(
    private val ip: String,
    private val ports: List<Int>,
    private val delegate: HostAsyncResponse
) : Runnable {

    override fun run() {
        for (port in ports) {
            if (Thread.currentThread().isInterrupted) {
                return
            }
            try {
                Socket().use { it.connect(InetSocketAddress(ip, port), Host.TIMEOUT_MS) }
                synchronized(delegate) { delegate.onPortOpenSuccess(port) }
                return
            } catch (e: SocketTimeoutException) {
                synchronized(delegate) { delegate.onPortOpenFail(port) }
            } catch (e: Exception) {
                synchronized(delegate) { delegate.onPortOpenFail(port, e) }
            }
        }
        if (!Thread.currentThread().isInterrupted) {
            synchronized(delegate) { delegate.onSinglePortFail() }
        }
    }
}
