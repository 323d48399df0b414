package com.lorrovia.sdk.android.common

import java.util.Locale

/**
 * One traffic sample of a VPN session: bytes moved since the session began and the speed over the
 * last interval in bytes per second, each also given as readable text.
 */
class TrafficUpdate(
    private val sessionDownload: Long,
    private val sessionUpload: Long,
    private val downloadSpeed: Long,
    private val uploadSpeed: Long
) {
    val sessionDownloadString: String
        get() = formatBytes(sessionDownload)

    val sessionUploadString: String
        get() = formatBytes(sessionUpload)

    val downloadSpeedString: String
        get() = formatBytes(downloadSpeed) + "/s"

    val uploadSpeedString: String
        get() = formatBytes(uploadSpeed) + "/s"

    val notificationString: String
        get() = "↓ $sessionDownloadString ($downloadSpeedString)  ↑ $sessionUploadString ($uploadSpeedString)"

    private fun formatBytes(bytes: Long): String {
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, UNITS[unit])
    }

    private companion object {
        val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")
    }
}
