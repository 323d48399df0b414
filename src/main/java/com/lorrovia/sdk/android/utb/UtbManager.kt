/*
 * Pings two hosts, the VPN server and a public address, and compares their packet loss to decide
 * whether to tell the listener that the internet can't be reached. preparePingRequest builds one
 * PingSession from remote config and starts a checker for each host. Each checker's summary
 * callback stores its result under the manager's lock, forwards the stats to the listener, then
 * calls checkUTBOccurrence. That check acts only once both summaries of a round are in.
 * disconnectAllUtbSession passes pending stats to the listener before stopping both checkers, and
 * the single instance must be created with initialize before getInstance is called.
 */
package com.lorrovia.sdk.android.utb

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.sdk.android.ConnectionDetails
import com.lorrovia.sdk.android.Errors
import com.lorrovia.sdk.android.RemoteConfig
import com.lorrovia.sdk.android.common.logE
import com.pingchecker.UTBChecker
import com.pingchecker.event.UtbPingHostType
import com.pingchecker.ping.PingConfiguration
import com.pingchecker.ping.model.UtbPingsStats

class UtbManager private constructor() {
    private val TAG = UtbManager::class.java.name
    private var publicServerUTBChecker: UTBChecker? = null
    private var vpnServerUTBChecker: UTBChecker? = null
    /**
     * These flags track which side's summary has arrived in the current round, and the loss
     * comparison runs only when both are true.
     */
    private var isVpnSummaryReceived = false
    private var isPublicSummaryReceived = false
    private var vpnUtbSummary: UtbPingsStats? = null
    private var publicUtbSummary: UtbPingsStats? = null
    private var mUTBListener: UtbListener? = null
    /**
     * Set by either start method and cleared only by disconnectAllUtbSession, not by clear.
     */
    var isRunning = false

    private fun startPublicServerPing(pingSession: PingSession, pingConfiguration: PingConfiguration) {
        val checker =
            SessionUTBChecker.newInstance(
                pingSession,
                pingConfiguration
            ) { summary ->
                synchronized(this) {
                    // Kotlin's this inside the lambda is the UtbManager, so this block shares a
                    // monitor with the @Synchronized checkUTBOccurrence and can't interleave with
                    // its reads and resets.
                    publicUtbSummary = summary
                    isPublicSummaryReceived = true
                }
                // The listener is told about this side's stats outside the lock, before any
                // comparison, whether or not the other side has reported yet.
                mUTBListener?.let {
                    val pingStats = getPingStats(summary)
                    val connectionDetails =
                        ConnectionDetails.getConnectionDetails()
                    it.onPingStats(pingStats, connectionDetails)
                }
                // Returns without effect if the other side's summary hasn't arrived yet.
                checkUTBOccurrence(pingSession)
            }
        publicServerUTBChecker = checker
        isRunning = true
        checker.startSession()
    }

    private fun startVPNServerPing(pingSession: PingSession, pingConfiguration: PingConfiguration) {
        val checker =
            SessionUTBChecker.newInstance(
                pingSession,
                pingConfiguration
            ) { summary ->
                synchronized(this) {
                    vpnUtbSummary = summary
                    isVpnSummaryReceived = true
                }
                mUTBListener?.let {
                    val pingStats = getPingStats(summary)
                    val connectionDetails =
                        ConnectionDetails.getConnectionDetails()
                    it.onPingStats(pingStats, connectionDetails)
                }
                checkUTBOccurrence(pingSession)
            }
        vpnServerUTBChecker = checker
        isRunning = true
        checker.startSession()
    }

    // Once both summaries are in, reports the route whose packet loss exceeds the threshold
    @Synchronized
    private fun checkUTBOccurrence(pingSession: PingSession) {
        // With a threshold of 20, VPN loss 10 and public loss 40 reports public stats, and VPN 30
        // with public 30 takes the equal branch and also reports public stats. VPN 25 with public
        // 15 reports VPN stats, and if the higher loss is at or under 20, nothing is reported.
        if (isVpnSummaryReceived && isPublicSummaryReceived) {
            // The flags are reset before comparing, so the next pair of summaries starts a fresh
            // round.
            isVpnSummaryReceived = false
            isPublicSummaryReceived = false
            if (vpnUtbSummary != null && publicUtbSummary != null) {
                logE("VPN Loss: ${vpnUtbSummary?.packetsLoss}, Public Loss: ${publicUtbSummary?.packetsLoss}",TAG)
                if (publicUtbSummary?.packetsLoss!! > vpnUtbSummary?.packetsLoss!! && publicUtbSummary?.packetsLoss!! >pingSession.packetLossThreshold)
                    mUTBListener?.onUnableToAccessInternet(
                        AtomException(
                            5097,
                            Errors.getErrorMessage(5097)
                        ),
                        getPingStats(publicUtbSummary!!),
                        ConnectionDetails.getConnectionDetails()
                    )
                else if (vpnUtbSummary?.packetsLoss!! > publicUtbSummary?.packetsLoss!! && vpnUtbSummary?.packetsLoss!! > pingSession.packetLossThreshold)
                    mUTBListener?.onUnableToAccessInternet(
                        AtomException(
                            5097,
                            Errors.getErrorMessage(5097)
                        ),
                        getPingStats(vpnUtbSummary!!),
                        ConnectionDetails.getConnectionDetails()
                    )
                else if (publicUtbSummary?.packetsLoss == vpnUtbSummary?.packetsLoss && publicUtbSummary?.packetsLoss!! >pingSession.packetLossThreshold && vpnUtbSummary?.packetsLoss!! >pingSession.packetLossThreshold)
                    mUTBListener?.onUnableToAccessInternet(
                        AtomException(
                            5097,
                            Errors.getErrorMessage(5097)
                        ),
                        getPingStats(publicUtbSummary!!),
                        ConnectionDetails.getConnectionDetails()
                    )
            }
            // Both summaries are dropped after every complete round, whether or not an error was
            // reported.
            vpnUtbSummary = null
            publicUtbSummary = null
        }
    }

    /**
     * For each checker whose statsList is non-empty, this computes a summary from it and hands it
     * to the listener, so stats gathered since the last callback still reach it on disconnect.
     */
    private fun calculateSummaryOnDisconnect() {
        (publicServerUTBChecker as SessionUTBChecker?)?.let {
            if (it.statsList.isNotEmpty() && mUTBListener != null) {
                mUTBListener?.onPingStats(
                    getPingStats(it.calculateSummary()),
                    ConnectionDetails.getConnectionDetails()
                )
            }
        }
        (vpnServerUTBChecker as SessionUTBChecker?)?.let {
            if (it.statsList.isNotEmpty() && mUTBListener != null) {
                mUTBListener?.onPingStats(
                    getPingStats(it.calculateSummary()),
                    ConnectionDetails.getConnectionDetails()
                )
            }
        }
    }

    /**
     * Copies the library stats field by field and maps the host type enum. LOCAL marks the
     * public-address checker and SERVER the VPN checker, as set in preparePingRequest.
     */
    private fun getPingStats(stats: UtbPingsStats): PingsStats {
        return PingsStats(
            stats.packetsSent,
            stats.packetsReceived,
            stats.packetsLoss,
            stats.roundTripTimeMin,
            stats.roundTripTimeMax,
            stats.roundTripTimeAvg,
            stats.standardDeviation,
            stats.pingHost,
            when (stats.utbPingHostType) {
                UtbPingHostType.LOCAL -> PingHostType.LOCAL
                UtbPingHostType.SERVER -> PingHostType.SERVER
                UtbPingHostType.NONE -> PingHostType.NONE
            }
        )
    }

    fun setUtbListener(listener: UtbListener) {
        mUTBListener = listener
    }

    fun disconnectAllUtbSession() {
        // This must run before the checkers are stopped and nulled, because it reads their
        // collected stats.
        calculateSummaryOnDisconnect()
        publicServerUTBChecker?.stopAllActiveSession()
        vpnServerUTBChecker?.stopAllActiveSession()
        publicServerUTBChecker = null
        vpnServerUTBChecker = null
        isRunning = false
    }

    /**
     * Both checkers share one PingSession, so the same loss threshold applies to each side in
     * checkUTBOccurrence. The VPN checker is started before the public one.
     */
    fun preparePingRequest(remoteConfig: RemoteConfig, vpnServer: String?) {
        val pingSession = PingSession(
            remoteConfig.sessionIntervalInSeconds,
            remoteConfig.sessionReinitiateFactor,
            remoteConfig.thresholdLevelForDataLossPercentage
        )

        startVPNServerPing(
            pingSession,
            PingConfiguration(
                vpnServer,
                remoteConfig.packetCount,
                remoteConfig.pingIntervalInSeconds,
                UtbPingHostType.SERVER
            )
        )
        startPublicServerPing(
            pingSession,
            PingConfiguration(
                remoteConfig.getPublicServerPingAddress(),
                remoteConfig.packetCount,
                remoteConfig.pingIntervalInSeconds,
                UtbPingHostType.LOCAL
            )
        )
    }

    companion object {
        private var utbManager: UtbManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): UtbManager {
            // This throws until initialize has been called, and again after clear.
            return utbManager
                ?: throw NullPointerException(UtbManager::class.java.name + " should not be null, please initialize first.")
        }

        @JvmStatic
        @Synchronized
        fun initialize() {
            // Repeated calls keep the existing instance, along with its listener and running
            // checkers.
            if (utbManager == null) {
                utbManager = UtbManager()
            }
        }

        @JvmStatic
        fun clear() {
            // This only drops the reference and does not stop running checkers, so callbacks on
            // the old instance can still fire afterwards.
            utbManager = null
        }
    }
}
