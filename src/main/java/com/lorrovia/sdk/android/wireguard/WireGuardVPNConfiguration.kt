/*
 * Builds and drives a WireGuard tunnel. Callers first pass context, server, VPN properties and a
 * state listener through setProperties, then startWireGuard turns the server's config template
 * into a parsed Config, wraps it in a WireGuardTunnel and moves that tunnel to UP. The template
 * gets the client private key, an optional included or excluded app list, and, when local traffic
 * is allowed, an IPv4 route list made by subtracting local networks from the whole address space.
 * Each status is sent to WireGuardVPNService as an intent action, and a CONNECTED status stores
 * the config text so always-on starts and failed builds can reuse it.
 */
package com.lorrovia.sdk.android.wireguard

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils

import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat

import com.lorrovia.sdk.android.AtomManager
import com.lorrovia.sdk.android.ConnectionDetails
import com.lorrovia.sdk.android.VPNProperties
import com.lorrovia.sdk.android.common.Common
import com.lorrovia.sdk.android.data.model.speedtest.Server
import com.lorrovia.sdk.android.di.scopes.Singleton
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config

import de.blinkt.openvpn.core.NetworkUtils
import de.blinkt.openvpn.core.ProfileManager

import inet.ipaddr.IPAddressString
import inet.ipaddr.ipv4.IPv4Address
import inet.ipaddr.ipv4.IPv4AddressSeqRange

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets

import javax.inject.Inject

@Singleton
class WireGuardVPNConfiguration @Inject constructor() {

    /**
     * Replaced by a new DOWN tunnel on each successful start; stays null until then, which turns
     * stopWireGuard and onTunnelStateChanged into no-ops.
     */
    var tunnel: WireGuardTunnel? = null
        private set
    private var server: Server? = null
    private var vpnProperties: VPNProperties? = null
    private var wireGuardStateChangeListener: WireguardStateChangeListener? = null
    private var context: Context? = null
    /**
     * Read by updateNotification on CONNECTED; if no start has set it yet, the access throws and
     * that try/catch absorbs it.
     */
    lateinit var generatedConfig: Config

    private fun applyConfigToTunnel(config: Config) {
        tunnel = WireGuardTunnel(
            WIREGUARD_TUNNEL_NAME, config, Tunnel.State.DOWN,
            wireGuardStateChangeListener
        )
        Common.printTestLog("Generating config: ${config.toWgQuickString()}")
    }

    private fun generateConfig(server: Server?): Config? {
        return try {
            // A null server, template or private key throws here, so calling this before
            // setProperties ends in the saved-config fallback below.
            var newConfig =
                server?.wireguardConfiguration!!.replace(
                    "{clientPrivateKey}",
                    vpnProperties?.wireguardPrivateKey!!
                )
            // Split tunneling takes precedence over reverse split tunneling. The profile's app
            // list is turned into text and its brackets stripped, so a rendering like [a, b]
            // becomes a, b, which is inserted in front of the [Peer] section.
            if (vpnProperties!!.isSplitTunnelingEnabled) {
                val allowedApps = ProfileManager.getInstance(context)
                    .getProfileByName(AtomManager.PROFILE_NAME)
                    .mAllowedAppsVpn.toString().replace("[", "")
                    .replace("]", "")
                newConfig = newConfig.replace(
                    "[Peer]",
                    "IncludedApplications = $allowedApps\n[Peer]"
                )
                ConnectionDetails.getConnectionDetails().setSplitTunnelingEnabled(true)
            } else if (vpnProperties!!.isReverseSplitTunnelingEnabled) {
                // Builds the excluded-app line from the same profile app list and inserts it
                // before [Peer].
                val `profileAndroid` = ProfileManager.getInstance(context)
                    .getProfileByName(
                        AtomManager.PROFILE_NAME
                    )
                val allowedApps = `profileAndroid`.mAllowedAppsVpn.toString()
                val disallowedApps = `profileAndroid`.mAllowedAppsVpn.toString()
                    .replace("[", "")
                    .replace("]", "")
                ConnectionDetails.getConnectionDetails().setReverseSplitTunnelingEnabled(true)
                newConfig = newConfig.replace(
                    "[Peer]",
                    "ExcludedApplications = $disallowedApps\n[Peer]"
                )
            }
            if (vpnProperties != null && vpnProperties!!.isAllowedLocalNetworkTraffic()) {
                // Replaces every occurrence of the catch-all route text with the computed list of
                // allowed IPv4 blocks.
                newConfig = newConfig.replace("0.0.0.0/0", getExcludedIPs())
            }
            // Stores the final text before parsing, so it is kept even if parsing then fails.
            vpnProperties?.lastWireGuardConfiguration = newConfig
            val configStream =
                ByteArrayInputStream(newConfig.toByteArray(StandardCharsets.UTF_8))
            Config.parse(configStream)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while building or parsing falls back to the last config saved on
            // CONNECTED, which may itself be null.
            getLastDialedConfiguration(AtomManager.getAppInstance())
        }
    }

    fun setProperties(
        context: Context,
        server: Server?,
        vpnProperties: VPNProperties?,
        wireGuardStateChangeListener: WireguardStateChangeListener?
    ) {
        this.context = context
        this.server = server
        this.vpnProperties = vpnProperties
        this.wireGuardStateChangeListener = wireGuardStateChangeListener
    }

    /**
     * On API 26 and above the service must be started as a foreground service.
     */
    private fun startService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Stores the wg-quick text under the same key that getLastDialedConfiguration reads.
     */
    private fun saveLastDialedConfiguration(config: Config) {
        Common.saveData(
            context, "lastSavedWireGuardConfig", config
                .toWgQuickString()
        )
    }

    private fun getLastDialedConfiguration(context: Context): Config? {
        val configString: String? =
            Common.getSaveData(context, "lastSavedWireGuardConfig")
        // A missing or empty entry, or text that fails to parse, yields null, which makes both
        // start paths stop after the CONNECTING notification.
        if (!TextUtils.isEmpty(configString)) {
            return try {
                Config.parse(
                    ByteArrayInputStream(configString!!.toByteArray(StandardCharsets.UTF_8))
                )
            } catch (e: IOException) {
                e.printStackTrace()
                null
            } catch (e: BadConfigException) {
                e.printStackTrace()
                null
            }
        }
        return null
    }

    companion object {
        /**
         * Mutable and shared by every instance; startWireGuard overwrites it with the profile
         * name, while the always-on path keeps whatever value it last had.
         */
        private var WIREGUARD_TUNNEL_NAME = "Atom"
    }

    /**
     * Collects the device's local networks and returns every IPv4 block outside them.
     */
    private fun getExcludedIPs(): String {
        val excludedIps = mutableListOf<String>()
        val localNetworks = NetworkUtils.getLocalNetworks(context, false)
        excludedIps.addAll(localNetworks.toList())
        return calculateAllowedIps(excludedIps)
    }


    @VisibleForTesting
    private fun calculateAllowedIps(excludedIps: List<String>): String {
        val excludedAddresses = excludedIps
            .asSequence()
            .map { IPAddressString(it) }
            .map { it.address }
            .filter { it.isIPv4 }
            .map { it as IPv4Address }

        var ranges = listOf(
            IPv4AddressSeqRange(
                IPv4Address(0),
                IPv4Address(
                    byteArrayOf(
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte()
                    )
                )
            )
        )

        for (excluded in excludedAddresses) {
            ranges = removeIpFromRanges(ranges, excluded)
        }

        // Each remaining range is split into the smallest set of CIDR prefix blocks that exactly
        // covers it.
        var allowedBlocks = ranges.flatMap { it.spanWithPrefixBlocks().toList() }

        if (allowedBlocks.any { it.toCanonicalString().startsWith("127.") }) {
            val loopback127 = IPAddressString("127.0.0.0/8").address as IPv4Address
            ranges = removeIpFromRanges(ranges, loopback127)
            allowedBlocks = ranges.flatMap { it.spanWithPrefixBlocks().toList() }
        }

        // The result is a comma-separated list with a fixed IPv6 block appended.
        return allowedBlocks.joinToString(", ") { it.toCanonicalString() } + ", 2000::/3"
    }

    private fun removeIpFromRanges(
        currentRanges: List<IPv4AddressSeqRange>,
        ip: IPv4Address
    ): List<IPv4AddressSeqRange> {
        // Widens the address to its prefix block, so an entry carrying a prefix length removes the
        // whole network, not just one address.
        val excludedRange = ip.toPrefixBlock().toSequentialRange()
        // Ranges that don't overlap pass through unchanged; an overlapped range can split into
        // zero, one or two pieces.
        return currentRanges.flatMap { range ->
            if (range.overlaps(excludedRange)) {
                range.subtract(excludedRange).toList()
            } else {
                listOf(range)
            }
        }
    }


    /** function to start wireguard tunnel */
    fun startWireGuard() {
        updateNotification("CONNECTING")
        val config = generateConfig(server)
        Common.printTestLog("generrated config: $config")
        config?.run {
            generatedConfig = this
            // The name is set before applyConfigToTunnel so the new tunnel takes the profile name.
            WIREGUARD_TUNNEL_NAME = AtomManager.PROFILE_NAME
            applyConfigToTunnel(generatedConfig)
            // The tunnel is built DOWN and then changed to UP; its state listener sees that
            // change.
            onTunnelStateChanged(Tunnel.State.UP)
        }
    }

    /** function to start wireguard tunnel in always on VPN*/
    fun startWireGuardFromAlwaysOn() {
        updateNotification("CONNECTING")
        // Skips template generation and uses the config saved by the last CONNECTED status.
        val lastDialedConfiguration = getLastDialedConfiguration(AtomManager.getAppInstance())
        Common.printTestLog("generrated config: $lastDialedConfiguration")
        lastDialedConfiguration?.run {
            generatedConfig = this
            applyConfigToTunnel(generatedConfig)
            onTunnelStateChanged(Tunnel.State.UP)
        }
    }


    fun stopWireGuard() {
        if (tunnel == null)
            return
        onTunnelStateChanged(Tunnel.State.DOWN)
    }


    /** Unregister wireguard state change listener */
    fun unRegisterWireGuardStateChangeListener() {
        // Clears both the listener stored for future tunnels and the one on the current tunnel.
        wireGuardStateChangeListener = null
        tunnel?.wireGuardStateChangeListener = null
    }

    /** Function to update status of wireguard notification based on state change*/
    fun updateNotification(vpnStatus: String) {
        // Does nothing unless both the manager and the app instance exist.
        if (AtomManager.getInstance() != null && AtomManager.getAppInstance() != null) {
            val appContext = AtomManager.getAppInstance().applicationContext
            val wireGuardServiceIntent =
                Intent(appContext, WireGuardVPNService::class.java)
            // Any other status leaves the intent with no action, but the service is still started.
            when (vpnStatus) {
                "CONNECTED" -> {
                    wireGuardServiceIntent.action = "WIREGUARD_CONNECTED"
                    // Persisting here means only configs that reached CONNECTED are reused by
                    // later fallbacks.
                    try {
                        saveLastDialedConfiguration(generatedConfig)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                "DISCONNECTING" -> wireGuardServiceIntent.action = "WIREGUARD_DISCONNECTING"

                "CONNECTING" -> wireGuardServiceIntent.action = "WIREGUARD_CONNECTING"

                "DISCONNECTED" -> wireGuardServiceIntent.action = "WIREGUARD_DISCONNECTED"

            }
            // ContextCompat uses startForegroundService on API 26 and above, and startService
            // below that.
            ContextCompat.startForegroundService(
                appContext,
                wireGuardServiceIntent
            )
        }
    }

    /** Function triggered from wireguard  */
    fun onTunnelStateChanged(state: Tunnel.State) {
        // State changes before a tunnel exists are dropped.
        if (tunnel == null)
            return
        tunnel?.changeState(state)
    }
}
