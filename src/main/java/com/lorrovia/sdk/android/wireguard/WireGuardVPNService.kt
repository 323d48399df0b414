package com.lorrovia.sdk.android.wireguard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lorrovia.sdk.android.AtomManager
import com.lorrovia.sdk.android.ConnectionDetails
import com.lorrovia.sdk.android.common.AtomPreferences
import com.lorrovia.sdk.android.common.NotificationHelper
import com.lorrovia.sdk.android.shield.config.Constants
import de.blinkt.openvpn.R

/**
 * The SDK's VpnService for WireGuard. It keeps the session's status notification in the
 * foreground while the tunnel is used (the actions sent by WireGuardVPNConfiguration), carries out
 * the disconnect and pause actions of that notification, and brings the last tunnel up again when
 * the always-on VPN starts it.
 */
class WireGuardVPNService : VpnService() {

    override fun onCreate() {
        super.onCreate()
        // The notification settings saved by AtomManager, also after a restart of the process.
        AtomPreferences.init(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val atomManager = AtomManager.getInstance()
        when (intent?.action) {
            WireguardServiceConstants.WIREGUARD_CONNECTING -> showStatusNotification("CONNECTING")
            WireguardServiceConstants.WIREGUARD_CONNECTED -> showStatusNotification("CONNECTED")
            WireguardServiceConstants.WIREGUARD_DISCONNECTING -> showStatusNotification("DISCONNECTING")
            WireguardServiceConstants.WIREGUARD_DISCONNECTED -> {
                // Started as a foreground service, so it must enter the foreground before it stops.
                showStatusNotification("DISCONNECTED")
                stopForeground(true)
                stopSelf()
            }
            WireguardServiceConstants.DISCONNECT_ACTION -> atomManager?.disconnectWireGuard(true)
            Constants.ACTION_PAUSE_VPN_FROM_NOTIFICATION -> atomManager?.pauseWgFromNotification()
            "ACTION_ALWAYS_ON_CONNECT", SERVICE_INTERFACE -> {
                val configuration = atomManager?.wireGuardVPNConfiguration
                if (configuration != null) {
                    ConnectionDetails.getConnectionDetails().setAlwaysOnVPNTriggered(true)
                    configuration.setProperties(applicationContext, null, atomManager.getVPNProperties(), atomManager)
                    configuration.startWireGuardFromAlwaysOn()
                } else {
                    stopSelf()
                }
            }
            "SHOW_NO_PROFILE_NOTIFICATION" -> {
                NotificationManagerCompat.from(this)
                    .notify(NOTIFICATION_ID, plainNotification("No VPN profile to connect"))
                stopSelf()
            }
            else -> stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        AtomManager.getInstance()?.disconnectWireGuard(false)
        super.onRevoke()
    }

    private fun showStatusNotification(status: String) {
        createChannel()
        val atomNotification = AtomPreferences.getAtomNotification()
        if (atomNotification != null) {
            val isVpnPauseEnabled = AtomManager.getInstance()?.atomConfiguration?.isVPNPauseEnabled ?: false
            startForeground(
                atomNotification.notificationId,
                NotificationHelper.buildStatusNotification(
                    this, atomNotification, status, System.currentTimeMillis(), null, isVpnPauseEnabled
                )
            )
        } else {
            startForeground(NOTIFICATION_ID, plainNotification("WireGuard: $status"))
        }
    }

    /**
     * For a host that configured no AtomNotification.
     */
    private fun plainNotification(title: String): Notification {
        createChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_icn_connected)
            .setContentTitle(title)
            .build()
    }

    /**
     * The status channel NotificationHelper posts on; creating it again changes nothing.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.channel_name_status), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    private companion object {
        const val CHANNEL_ID = "atom_channel_00"
        const val NOTIFICATION_ID = 99997
    }
}
