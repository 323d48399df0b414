/*
 * Builds the ongoing VPN notifications: one shown while protection is paused, and one showing
 * connection status with a running timer and traffic text. A tap on either notification returns to
 * the host app through prepareIntent. Their action buttons target the disconnect, pause or resume
 * handlers chosen by protocol name. updateStatusNotification is the entry point for status
 * changes: it rebuilds the status notification for CONNECTED and DISCONNECTING and cancels it for
 * DISCONNECTED, always under the id from the configured AtomNotification. Only the pause
 * notification registers its own channel.
 */
package com.lorrovia.sdk.android.common

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lorrovia.core.models.AtomConfiguration
import com.lorrovia.core.models.AtomNotification
import com.lorrovia.sdk.android.DisconnectVPN
import com.lorrovia.sdk.android.PauseVPNTimerService
import com.lorrovia.sdk.android.shield.config.Constants
import com.lorrovia.sdk.android.wireguard.WireGuardVPNService
import de.blinkt.openvpn.R
import org.strongswan.android.logic.CharonVpnService

@Suppress("SameParameterValue", "unused")
object NotificationHelper {
    /**
     * Channel for status notifications; nothing in this object registers it, so on Android O and
     * later it must already exist for the notification to appear.
     */
    private const val CHANNEL_ID = "atom_channel_00"
    /**
     * Accent color for the pause notification, used when the configuration carries no notification
     * settings.
     */
    private const val THEME_COLOR_HEX = "#007f00"

    /**
     * Returns the id it was given, so the caller can pass the result straight to the builder. The
     * defaults give low importance with red lights enabled.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(
        notificationManager: NotificationManager, channelId: String, channelName: String,
        importance: Int = NotificationManager.IMPORTANCE_LOW, lightColor: Int = Color.RED,
        enableLight: Boolean = true
    ): String {
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        notificationChannel.apply {
            setLightColor(lightColor)
            enableLights(enableLight)
        }
        notificationManager.createNotificationChannel(notificationChannel)
        return channelId
    }


    /**
     * The launch flags bring an existing instance of the host app's launcher activity forward
     * instead of stacking a new one. The !! throws NullPointerException when the package has no
     * launchable activity. A fixed request code with FLAG_UPDATE_CURRENT means every call
     * refreshes the same PendingIntent, and FLAG_IMMUTABLE is required on Android 12 and later.
     */
    private fun prepareIntent(context: Context): PendingIntent {
        val mainActivity = context.packageManager.getLaunchIntentForPackage(context.packageName)
        mainActivity!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        return PendingIntent.getActivity(
            context, 1000001, mainActivity,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Categorises the notification as a service notification and keeps it off bridged devices such
     * as wearables.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun lpNotificationExtras(nBuilder: NotificationCompat.Builder) {
        nBuilder.setCategory(Notification.CATEGORY_SERVICE)
        nBuilder.setLocalOnly(true)
    }

    private fun addResumeActionToPauseVPNServiceNotification(
        context: Context,
        builder: NotificationCompat.Builder
    ) {
        val intent = Intent(context, PauseVPNTimerService::class.java)
        intent.action = "com.lorrovia.sdk.android.RESUME_VPN"
        // Request code 0 is shared with the other action buttons; the differing intent actions and
        // targets keep each PendingIntent distinct.
        val resumePendingIntent = PendingIntent.getService(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.addAction(
            R.drawable.ic_menu_play, context.getString(R.string.resume),
            resumePendingIntent
        )
    }

    @Suppress("DEPRECATION")
    fun createPauseVpnNotification(
        context: Context,
        atomConfiguration: AtomConfiguration?
    ): Notification {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var channelId = "com.lorrovia.sdk.android.PAUSE_VPN_CHANNEL_ID_"
        channelId += "0"
        var channelName = "VPN Pause"
        var icon = R.drawable.ic_stat_icn_connected
        var themeColor = Color.parseColor(THEME_COLOR_HEX)
        var notificationId = Constants.PAUSE_VPN_NOTIFICATION_ID
        // Configured icon, color and id replace the defaults. The this-qualifier is needed because
        // the local variables shadow the receiver's themeColor and notificationId.
        atomConfiguration?.atomNotification?.run {
            icon = notificationIcon
            themeColor = this.themeColor
            notificationId = this.notificationId
        }

        // Channels exist only from Android O; on older versions the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(
                notificationManager,
                channelId,
                channelName
            )
        }

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
        notificationBuilder.setContentTitle("VPN protection is paused")
        notificationBuilder.setOnlyAlertOnce(true)
        notificationBuilder.setOngoing(true)
        notificationBuilder.setSmallIcon(icon)
        notificationBuilder.color = themeColor
        notificationBuilder.setContentIntent(prepareIntent(context))

        // The empty protocol falls to the else branches, so Disconnect starts PauseVPNTimerService
        // with the SDK's generic disconnect action.
        addDisconnectActionToNotification(context, "", notificationBuilder)
        addResumeActionToPauseVPNServiceNotification(context, notificationBuilder)

        val notification = notificationBuilder.build()
        // The notification is posted here under notificationId as well as returned to the caller.
        notificationManager.notify(notificationId, notification)
        return notification
    }

    @Suppress("DEPRECATION")
    @SuppressLint("ResourceType")
    fun buildStatusNotification(
        context: Context,
        atomNotification: AtomNotification,
        vpnStatus: String,
        elapseTime: Long,
        trafficUpdate: TrafficUpdate?,
        isVpnPauseEnable: Boolean
    ): Notification {
        // The last successfully dialed protocol decides which component handles the buttons;
        // missing data becomes an empty string, which selects the fallback targets.
        val protocol = Common.getSaveData(context, "LastSuccessfulDialedProtocol") ?: ""

        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(atomNotification.notificationIcon)
            .setContentTitle(Common.getDebugMessageNotification(protocol, atomNotification.notificationConnectedMessage))
            .setContentText(trafficUpdate?.notificationString ?: "")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        notificationBuilder.color = atomNotification.themeColor
        notificationBuilder.setContentIntent(prepareIntent(context))
        // The chronometer counts from the elapseTime timestamp. Buttons are added only while
        // CONNECTED, so a DISCONNECTING notification has no actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setWhen(elapseTime)
            notificationBuilder.setUsesChronometer(true)
            if (vpnStatus == "CONNECTED") {
                addDisconnectActionToNotification(context, protocol, notificationBuilder)
                // The pause button appears only when the configuration enables VPN pause.
                if (isVpnPauseEnable) addPauseActionToNotification(
                    context, protocol, notificationBuilder
                )
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lpNotificationExtras(notificationBuilder)
        }
        return notificationBuilder.build()
    }

    fun updateStatusNotification(
        context: Context,
        atomConfiguration: AtomConfiguration,
        status: String,
        elapseTime: Long, trafficUpdate: TrafficUpdate?
    ) {
        val atomNotification = atomConfiguration.atomNotification
        // Without notification settings nothing is posted or cancelled, and any status other than
        // the three below leaves the current notification untouched.
        if (atomNotification != null) {
            val notificationManager = NotificationManagerCompat.from(context)
            if (status == "CONNECTED") {
                notificationManager.notify(
                    atomNotification.notificationId, buildStatusNotification(
                        context, atomNotification, "CONNECTED", elapseTime, trafficUpdate,
                        atomConfiguration.isVPNPauseEnabled
                    )
                )
            } else if (status == "DISCONNECTING") {
                notificationManager.notify(
                    atomNotification.notificationId, buildStatusNotification(
                        context, atomNotification, "DISCONNECTING", elapseTime, trafficUpdate,
                        atomConfiguration.isVPNPauseEnabled
                    )
                )
            } else if (status == "DISCONNECTED") {
                notificationManager.cancel(atomNotification.notificationId)
            }
        }
    }

    @Suppress("DEPRECATION")
    fun addPauseActionToNotification(
        context: Context, protocol: String,
        builder: NotificationCompat.Builder
    ) {

        // WireGuard and IKEV use their own VPN services to handle the pause action. Every other
        // protocol goes to DisconnectVPN, which is launched through getActivity, so the
        // PendingIntent type below follows the same split.
        val intentServiceClass = when (protocol) {
            "WireGuard" -> WireGuardVPNService::class.java
            "IKEV" -> CharonVpnService::class.java
            else -> DisconnectVPN::class.java
        }
        val intent = Intent(context, intentServiceClass)
        intent.action = "com.lorrovia.sdk.android.PAUSE_VPN_FROM_NOTIFICATION"
        val pendingIntent: PendingIntent = if (protocol == "WireGuard" || protocol == "IKEV")
            PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        else
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        builder.addAction(
            R.drawable.ic_menu_close_clear_cancel,
            context.getString(R.string.pause_for_5_minutes), pendingIntent
        )
    }

    @Suppress("DEPRECATION")
    fun addDisconnectActionToNotification(
        context: Context,
        protocol: String,
        builder: NotificationCompat.Builder
    ) {

        // TCP and UDP go to DisconnectVPN with the OpenVPN disconnect action, and IKEV and
        // WireGuard go to their own services. Any other value, including the empty string passed
        // by the pause notification, starts PauseVPNTimerService with the generic disconnect
        // action.
        val intentServiceClass = when (protocol) {
            "TCP" -> DisconnectVPN::class.java
            "UDP" -> DisconnectVPN::class.java
            "IKEV" -> CharonVpnService::class.java
            "WireGuard" -> WireGuardVPNService::class.java
            else -> PauseVPNTimerService::class.java
        }
        val intent = Intent(context, intentServiceClass)

        intent.action = when (protocol) {
            "TCP" -> "de.blinkt.openvpn.DISCONNECT_VPN"
            "UDP" -> "de.blinkt.openvpn.DISCONNECT_VPN"
            "IKEV" -> "org.strongswan.android.logic.VpnStateService.DISCONNECT"
            "WireGuard" -> "com.lorrovia.sdk.android.wireguard.DISCONNECT_ACTION"
            else -> "com.lorrovia.sdk.android.DISCONNECT_VPN"
        }

        // Only the OpenVPN target is started as an activity and the rest as services, so the
        // PendingIntent type must match the component chosen above.
        val pendingIntent: PendingIntent =
            if (protocol == "TCP" || protocol == "UDP")
                PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            else
                PendingIntent.getService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
        builder.addAction(
            R.drawable.ic_menu_close_clear_cancel,
            context.getString(R.string.cancel_connection), pendingIntent
        )
    }
}
