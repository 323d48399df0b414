package com.lorrovia.sdk.android.common

import android.content.Context
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * Samples this app's byte counters from TrafficStats once a second while a session runs and posts
 * a TrafficUpdate to trafficStatus on the main thread. The app's own counters hold the tunnel's
 * traffic, since the VPN engines run in its process; where they are not supported the device
 * totals are used.
 *
 * @param clock milliseconds of a monotonic clock, used to measure the speed intervals
 */
class TrafficMonitor(context: Context, private val clock: () -> Long) {

    val trafficStatus = MutableLiveData<TrafficUpdate>()

    private val uid = context.applicationInfo.uid
    private val handler = Handler(Looper.getMainLooper())

    private var startRx = 0L
    private var startTx = 0L
    private var lastRx = 0L
    private var lastTx = 0L
    private var lastTime = 0L

    private val sampler = object : Runnable {
        override fun run() {
            val rx = rxBytes()
            val tx = txBytes()
            val now = clock()
            val seconds = (now - lastTime).coerceAtLeast(1L) / 1000.0
            trafficStatus.value = TrafficUpdate(
                rx - startRx, tx - startTx,
                ((rx - lastRx) / seconds).toLong(), ((tx - lastTx) / seconds).toLong()
            )
            lastRx = rx
            lastTx = tx
            lastTime = now
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    private val starter = Runnable {
        startRx = rxBytes()
        startTx = txBytes()
        lastRx = startRx
        lastTx = startTx
        lastTime = clock()
        handler.postDelayed(sampler, INTERVAL_MS)
    }

    /**
     * Starts a session at once when the VPN is already connected, e.g. after the app was restarted
     * during a session.
     */
    fun init(vpnStatus: String?) {
        if ("CONNECTED".equals(vpnStatus, ignoreCase = true)) {
            startSession()
        }
    }

    /**
     * Counts from zero again; a session already running is restarted.
     */
    fun startSession() {
        handler.removeCallbacks(sampler)
        handler.removeCallbacks(starter)
        handler.post(starter)
    }

    fun endSession() {
        handler.removeCallbacks(starter)
        handler.removeCallbacks(sampler)
    }

    private fun rxBytes(): Long = counter(TrafficStats.getUidRxBytes(uid), TrafficStats.getTotalRxBytes())

    private fun txBytes(): Long = counter(TrafficStats.getUidTxBytes(uid), TrafficStats.getTotalTxBytes())

    private fun counter(uidBytes: Long, totalBytes: Long): Long = when {
        uidBytes != TrafficStats.UNSUPPORTED.toLong() -> uidBytes
        totalBytes != TrafficStats.UNSUPPORTED.toLong() -> totalBytes
        else -> 0L
    }

    private companion object {
        const val INTERVAL_MS = 1000L
    }
}
