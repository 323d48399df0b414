package com.lorrovia.sdk.android.multiport

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Scans a server's ports. scanPorts probes one range over TCP (a connection is accepted) or UDP
 * (the server answers a datagram) and reports on the main thread; scanPortsIperf tries TCP
 * connections in parallel chunks and reports from the scanning threads. One scan of each kind runs
 * at a time; a new one replaces the previous.
 */
class Host {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var portScan: PortScan? = null
    @Volatile
    private var iperfScan: ScanPortsIperfAsyncTask? = null

    fun scanPorts(host: String?, startPort: Int, stopPort: Int, isUdp: Boolean, delegate: HostAsyncResponse) {
        portScan?.stop(true)
        portScan = PortScan(host, startPort..stopPort, isUdp, delegate).also { it.start() }
    }

    /**
     * No further results of the running scanPorts scan are reported.
     *
     * @param interrupt also interrupt the probes already running
     */
    fun stopExecution(interrupt: Boolean) {
        portScan?.stop(interrupt)
    }

    fun scanPortsIperf(ip: String, ports: ArrayList<Int>, delegate: HostAsyncResponse) {
        stopIperfExecution(true)
        iperfScan = ScanPortsIperfAsyncTask(delegate).also {
            it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ip, ports)
        }
    }

    /**
     * Stops the chunks of the running scanPortsIperf scan that have not started yet.
     *
     * @param interrupt also interrupt the chunks already running
     */
    fun stopIperfExecution(interrupt: Boolean) {
        iperfScan?.let { task ->
            task.cancel(interrupt)
            task.getExecutorService()?.let { if (interrupt) it.shutdownNow() else it.shutdown() }
        }
    }

    private inner class PortScan(
        private val host: String?,
        private val ports: IntRange,
        private val isUdp: Boolean,
        private val delegate: HostAsyncResponse
    ) {
        @Volatile
        private var stopped = false
        private val found = AtomicBoolean(false)
        private val remaining = AtomicInteger(ports.count())
        private val executor: ExecutorService =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 4)

        fun start() {
            if (ports.isEmpty()) {
                deliver { onSinglePortFail() }
            }
            for (port in ports) {
                executor.execute { probe(port) }
            }
            executor.shutdown()
        }

        fun stop(interrupt: Boolean) {
            stopped = true
            if (interrupt) executor.shutdownNow() else executor.shutdown()
        }

        private fun probe(port: Int) {
            if (stopped) {
                return
            }
            try {
                if (if (isUdp) isUdpPortOpen(port) else isTcpPortOpen(port)) {
                    found.set(true)
                    deliver { onPortOpenSuccess(port) }
                } else {
                    deliver { onPortOpenFail(port) }
                }
            } catch (e: Exception) {
                deliver { onPortOpenFail(port, e) }
            }
            if (remaining.decrementAndGet() == 0) {
                val open = found.get()
                deliver {
                    processFinish(open)
                    if (!open) onSinglePortFail()
                }
            }
        }

        private fun isTcpPortOpen(port: Int): Boolean = try {
            Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
            true
        } catch (e: SocketTimeoutException) {
            false
        }

        private fun isUdpPortOpen(port: Int): Boolean = try {
            DatagramSocket().use { socket ->
                socket.soTimeout = TIMEOUT_MS
                socket.connect(InetSocketAddress(host, port))
                socket.send(DatagramPacket(UDP_PROBE, UDP_PROBE.size))
                val buffer = ByteArray(512)
                socket.receive(DatagramPacket(buffer, buffer.size))
            }
            true
        } catch (e: SocketTimeoutException) {
            false
        }

        private fun deliver(result: HostAsyncResponse.() -> Unit) {
            mainHandler.post {
                if (!stopped) delegate.result()
            }
        }
    }

    internal companion object {
        const val TIMEOUT_MS = 1000
        private val UDP_PROBE = "ping".toByteArray()
    }
}
