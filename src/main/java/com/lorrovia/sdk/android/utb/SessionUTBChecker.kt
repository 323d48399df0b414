/*
 * Runs repeated ping rounds and reports an averaged result for each. startSession launches a
 * coroutine on an IO scope that waits the session interval and then starts a ping. Each finished
 * result reaches handlePingStats through the listener and is stored. Once three have been
 * collected, the summary is passed to the callback, the round is stopped and cleared, and a new
 * round is scheduled with the interval multiplied by the session's re-initiate factor.
 * stopAllActiveSession ends the ping session and cancels the scope for good.
 */
package com.lorrovia.sdk.android.utb

import com.lorrovia.sdk.android.common.logD
import com.lorrovia.sdk.android.common.logE
import com.pingchecker.UTBChecker
import com.pingchecker.event.PingListener
import com.pingchecker.event.UtbPingHostType
import com.pingchecker.ping.Ping
import com.pingchecker.ping.PingConfiguration
import com.pingchecker.ping.model.PingResult
import com.pingchecker.ping.model.UtbPingsStats
import com.pingchecker.util.error.PingException

import java.util.ArrayList
import java.util.concurrent.CancellationException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SessionUTBChecker constructor(
    private val pingSession: PingSession,
    private val pingConfiguration: PingConfiguration,
    private val callback: (UtbPingsStats) -> Unit
) : UTBChecker {

    private val TAG = SessionUTBChecker::class.java.name
    /**
     * Uncaught exceptions from coroutines launched in the scope are logged and printed here rather
     * than going to the thread's default handler.
     */
    private val coroutineExceptionHandler = object :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logE("coroutineExceptionHandler, ${exception.message}", TAG)
            exception.printStackTrace()
        }
    }

    private val pingStatsList = arrayListOf<UtbPingsStats>()
    private val ping by lazy { Ping.newInstance() }
    private var currentPingCount = 0
    /**
     * This is mutable because each rescheduled round scales it; for example, 10 with a factor of 2
     * becomes 20, then 40. A value of zero or less stops any further scheduling.
     */
    private var sessionIntervalInSecond: Int = pingSession.sessionIntervalInSeconds
    private val scope = CoroutineScope(Dispatchers.IO + coroutineExceptionHandler)
    private var job: Job? = null

    private val pingListener = object : PingListener {
        override fun onResult(pingResult: PingResult?) {
            logD("$ping ${this@SessionUTBChecker}: RESULT $pingResult")
        }

        override fun onFinish(utbPingsStats: UtbPingsStats) {
            logD("$ping ${this@SessionUTBChecker}: STATS $utbPingsStats")
            handlePingStats(utbPingsStats);
        }
    }

    private fun handlePingStats(utbPingsStats: UtbPingsStats) {
        // The counter and the list are reset only by clearSessionData, so they build up across
        // results until the third arrives.
        currentPingCount += 1
        pingStatsList.add(utbPingsStats);
        if (currentPingCount >= 3) {
            callback(calculateSummary())
            scheduleSessionPing()
        }
    }

    private fun scheduleSessionPing() {
        try {
            // Stopping first resets the counter and list, stops the ping and cancels the old job,
            // so the next round starts from empty.
            stopSession()
            if (sessionIntervalInSecond > 0) {
                val updatedIntervalInSecond =
                    sessionIntervalInSecond * pingSession.sessionReInitiateFactor;
                sessionIntervalInSecond = updatedIntervalInSecond
                startSession();
            }
        } catch (exception: CancellationException) {
            exception.printStackTrace()
            logE("scheduleNextPing cancelled. ${exception.message}")
            // The exception is rethrown so that coroutine cancellation still propagates after it
            // has been logged.
            throw exception
        }
    }

    private fun clearSessionData() {
        currentPingCount = 0
        pingStatsList.clear()
    }

    private fun startPing() {
        ping.startPing(pingConfiguration, pingListener)
    }

    private fun stopPing() {
        ping.stopPing()
    }

    // Packet counts are summed; the other values are averaged over the collected stats.
    fun calculateSummary(): UtbPingsStats {
        // Packet counts are summed and the other values are divided by the list size. For example,
        // average RTTs of 10 and 20 give 15. If the list is empty, the divisions are 0.0/0.0 and
        // give NaN.
        var packetsSent = 0
        var packetsReceived = 0
        var packetsLoss = 0.0
        var rttMin = 0.0
        var rttMax = 0.0
        var rttAvg = 0.0
        var stdDev = 0.0
        var host = ""
        var type = UtbPingHostType.NONE

        for (x in pingStatsList) {
            packetsSent += x.packetsSent
            packetsReceived += x.packetsReceived
            packetsLoss += x.packetsLoss
            rttMin += x.roundTripTimeMin
            rttMax += x.roundTripTimeMax
            rttAvg += x.roundTripTimeAvg
            stdDev += x.standardDeviation
            // Host and type come from the last entry in the list.
            host = x.pingHost
            type = x.utbPingHostType
        }
        val factor = pingStatsList.size.toDouble()

        return UtbPingsStats(
            packetsSent,
            packetsReceived,
            packetsLoss / factor,
            rttMin / factor,
            rttMax / factor,
            rttAvg / factor,
            stdDev / factor,
            host,
            type
        )
    }

    /**
     * This returns the backing list itself, so a later stopSession clears what callers hold.
     */
    val statsList: ArrayList<UtbPingsStats> get() = pingStatsList

    fun stopSession() {
        logE("Stopping session..${sessionIntervalInSecond} s")
        clearSessionData();
        stopPing()
        // The job is cancelled only if it is still active.
        job?.run {
            if (isActive) {
                job?.cancel()
            }
        }
    }

    @Throws(PingException::class)
    fun startSession() {
        logE("Starting session..${sessionIntervalInSecond}")
        job = scope.launch {
            // The coroutine checks the interval and its own active state before waiting, so a
            // cancelled or zero-interval round never pings. Seconds are converted to milliseconds,
            // so 5 becomes 5000.
            if (sessionIntervalInSecond > 0 && isActive) {
                logE("Started session..${sessionIntervalInSecond}")
                delay(sessionIntervalInSecond * 1000L)
                startPing()
            }
        }
    }

    companion object {
        fun newInstance(
            pingSession: PingSession,
            pingConfiguration: PingConfiguration,
            listener: (UtbPingsStats) -> Unit
        ): SessionUTBChecker {
            return SessionUTBChecker(pingSession, pingConfiguration, listener)
        }
    }

    override fun stopAllActiveSession() {
        stopSession()
        ping.endPingSession()
        // After the scope is cancelled, any later startSession launch is cancelled at once.
        if (scope.isActive) {
            scope.cancel();
        }
    }


}
