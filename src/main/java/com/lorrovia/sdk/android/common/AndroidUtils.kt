package com.lorrovia.sdk.android.common

import android.content.Context
import android.provider.Settings
import android.util.Base64
import android.widget.Button
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.net.Inet4Address
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.util.regex.Pattern

/**
 * Returns as soon as the lookup is launched; the result arrives only through the callback, on an
 * IO thread, and is null on timeout, failure or a rejected address.
 */
suspend fun dnsLookupWithTimeout(host: String, isIPv4OnlySupportedDNS: Boolean, callback: (String?) -> Unit) {

    CoroutineScope(Dispatchers.IO).launch {
        // Only the suspension is bounded; a blocking getByName call does not suspend, so the
        // result may still be delayed past 2000 ms.
        val resolvedIP = withTimeoutOrNull(2000) { // Timeout after 2000 ms (2 seconds)
            try {
                var inetAddress: InetAddress? = null
                val hostAddress = if (isIPv4OnlySupportedDNS) {
                    inetAddress = InetAddress.getByName(host)

                    // In IPv4-only mode a loopback answer counts as unresolved rather than as a
                    // usable address.
                    if (inetAddress.isLoopbackAddress) {
                        return@withTimeoutOrNull null
                    }

                    if (inetAddress is Inet4Address) {
                        inetAddress.hostAddress
                    } else {
                        // Returning null when the resolved address is not IPv4
                        return@withTimeoutOrNull null
                    }
                } else {
                    InetAddress.getByName(host).hostAddress
                }
                hostAddress
            } catch (e: Exception) {
                null // Return null if there's an exception
            }
        }
        callback(resolvedIP)
    }
}

fun isValidDomain(domain: String): Boolean {
    // Each dot-separated label must be 1 to 63 of letters, digits, hyphen or underscore, and must
    // not start or end with a hyphen.
    val domainRegex = """^(?!-)[A-Za-z0-9-_]{1,63}(?<!-)$"""
    val regex = Pattern.compile(domainRegex)

    // The empty string would otherwise split into one empty label and fail later; returning early
    // keeps the rule explicit.
    if (domain.isEmpty()) return false

    // Split the domain into parts
    val parts = domain.split(".")

    // Check if there are at least two parts (like "example.com")
    if (parts.size < 2) return false

    // Check each part against the regex
    for (part in parts) {
        if (!regex.matcher(part).matches()) {
            return false
        }
    }
    return true
}

fun Int.toStringHtmlColorNoAlpha(): String {
    // Padding to 8 hex digits keeps the leading alpha pair present, so dropping two characters
    // always removes alpha. Example: 0xFF336699 gives "ff336699", then "#336699".
    val colorString = this.toHexString().padStart(8, '0')
    return "#${colorString.drop(2)}" // Remove the alpha channel (first 2 characters)
}

fun Context.getStringHtmlColorNoAlpha(@ColorRes res: Int): String {
    return ContextCompat.getColor(this, res).toStringHtmlColorNoAlpha()
}

/**
 * Set color tint
 */
fun ImageView.setColorTint(@ColorRes colorRes: Int) {
    // SRC_IN keeps the image's shape and gives its opaque parts the color.
    setColorFilter(
        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            ContextCompat.getColor(context, colorRes),
            BlendModeCompat.SRC_IN
        )
    )
}

/**
 * Set Drawable to start
 */
fun Button.setStartDrawable(@DrawableRes id: Int = 0) {
    setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0)
}

fun isValidLatLang(latitude: Double?, longitude: Double?): Boolean {
    // Bounds are checked after truncation toward zero, so 89.9 and -90.9 both pass while 90.0
    // fails; null for either value fails.
    if ((latitude?.toInt() in -90..89) && (longitude?.toInt() in -180..179)) {
        return true
    }
    return false
}

/**
 * The helpers that the Java code calls through AndroidUtils.INSTANCE.
 */
object AndroidUtils {

    /**
     * True when the system's always-on VPN is this app. False when the setting can't be read.
     */
    fun isAlwaysOnActive(context: Context): Boolean {
        return try {
            Settings.Secure.getString(context.contentResolver, "always_on_vpn_app") == context.packageName
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A new WireGuard (Curve25519) key pair: the private key first, then the public key, both
     * base64. Throws where the platform has no X25519.
     */
    fun generateKeyPair(): Pair<String, String> {
        val keyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val privateKey = (keyPair.private as XECPrivateKey).scalar.get()
        // The X.509 encoding of an X25519 public key ends with its 32 raw bytes.
        val publicKey = keyPair.public.encoded.takeLast(32).toByteArray()
        return Pair(
            Base64.encodeToString(privateKey, Base64.NO_WRAP),
            Base64.encodeToString(publicKey, Base64.NO_WRAP)
        )
    }
}
