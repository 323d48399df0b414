/*
 * Runs a foreground service driven by intent actions. A pause action reports Paused to the shared
 * callback and, for a positive duration, schedules an automatic resume. The resume, disconnect and
 * stop actions report their state where needed and then call shutdownService, which cancels the
 * timer and clears the saved properties. The callback lives in the companion object, so it must be
 * set before actions arrive for any state to be delivered.
 */
package com.lorrovia.sdk.android

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import com.lorrovia.sdk.android.common.NotificationHelper
import com.lorrovia.sdk.android.common.logD
import com.lorrovia.sdk.android.delegete.AtomCallback
import com.lorrovia.sdk.android.shield.config.Constants
import com.lorrovia.sdk.android.state.PauseVPNServiceState

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

// Foreground service that keeps the VPN paused and resumes it automatically once the chosen interval has passed.
class PauseVPNTimerService: Service(), CoroutineScope {

    private val tag = PauseVPNTimerService::class.java.simpleName

    companion object {
        /**
         * Static state shared by every instance. shutdownService clears the properties, while the
         * callback stays until it is replaced.
         */
        private var vpnProperties: VPNProperties? = null
        private var atomCallback: AtomCallback<PauseVPNServiceState>? = null

        fun keepLastVpnProperties(vpnProperties: VPNProperties?) {
            this.vpnProperties = vpnProperties
        }

        fun getLastSavedVpnProperties(): VPNProperties? {
            return vpnProperties
        }

        fun setCallback(callback: AtomCallback<PauseVPNServiceState>) {
            atomCallback = callback
        }
    }

    private var mPauseVPNTimerJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // API 31 and up pass the special-use foreground type. Older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startForeground(
                Constants.PAUSE_VPN_NOTIFICATION_ID,
                NotificationHelper.createPauseVpnNotification(this, AtomManager.getInstance()?.atomConfiguration),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )

        } else {
            startForeground(
                Constants.PAUSE_VPN_NOTIFICATION_ID,
                NotificationHelper.createPauseVpnNotification(this, AtomManager.getInstance()?.atomConfiguration)
            )
        }
    }

    /**
     * Coroutines run on the IO dispatcher with no parent Job, so only the stored job reference can
     * cancel the timer.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        when (intent.action) {

            "com.lorrovia.sdk.android.PAUSE_VPN" -> {
                val timeInMinutes = intent.getIntExtra("com.lorrovia.sdk.android.PAUSE_VPN_DURATION", PauseVPNTimer.MINUTES_5.timeInMinutes)
                // A running timer is cancelled first, so a second pause restarts the countdown
                // instead of adding a second resume. A missing duration falls back to five
                // minutes.
                mPauseVPNTimerJob?.cancel()
                mPauseVPNTimerJob = null
                if (timeInMinutes > 0) {
                    // Resume VPN after time interval complete
                    mPauseVPNTimerJob = scheduleTaskWithDelay(timeInMinutes * 60 * 1000L) {
                        startResumingVPN(true)
                    }
                }

                startPausingVPN()

                logD("$tag started for $timeInMinutes minutes")
            }

            "com.lorrovia.sdk.android.STOP_PAUSE_VPN_SERVICE" -> {
                shutdownService()
            }

            "com.lorrovia.sdk.android.RESUME_VPN" -> {
                // Stops Task
                startResumingVPN(false)
            }

            "com.lorrovia.sdk.android.DISCONNECT_VPN" -> {
                startDisconnectingVPN()
            }
        }

        // The system won't recreate the service after killing it, so a pending timer is lost with
        // the process.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops Task
        shutdownService()
        super.onDestroy()
    }

    private fun startDisconnectingVPN() {
        atomCallback?.onAtomCallbackInvoked(PauseVPNServiceState.Disconnect)
        shutdownService()
    }

    private fun startPausingVPN() {
        atomCallback?.onAtomCallbackInvoked(PauseVPNServiceState.Paused)
    }

    private fun startResumingVPN(isAutoResumed: Boolean) {
        atomCallback?.onAtomCallbackInvoked(PauseVPNServiceState.Resumed(isAutoResumed))
        shutdownService()
    }

    private fun shutdownService() {
        mPauseVPNTimerJob?.cancel()
        mPauseVPNTimerJob = null
        vpnProperties = null
        // true also removes the pause notification.
        stopForeground(true)
        stopSelf()
    }
}
