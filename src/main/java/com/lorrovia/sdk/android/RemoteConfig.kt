/*
 * Holds the SDK's remote settings as one mutable object that Gson or Moshi fills from JSON, with
 * each field starting at a built-in default. Public vals are read directly as properties, while
 * the private fields are reached only through the get functions below them. The DNS list is set
 * after construction, first by the init block and then optionally by its setter.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Both annotations on each field name the same JSON key, so either parser maps one payload; a key
 * absent from the JSON keeps its initializer value when the object is created through this no-arg
 * constructor.
 */
class RemoteConfig {
    /**
     * Kept as an Int, 0 by default, and handed to callers unchanged by the function of the same
     * name.
     */
    @SerializedName("isOptimizationOnNetworkChangeEnable")
    @Json(name = "isOptimizationOnNetworkChangeEnable")
    private var isOptimizationOnNetworkChangeEnable = 0
    @SerializedName("optimizationTimeIntervalInSeconds")
    @Json(name = "optimizationTimeIntervalInSeconds")
    private val optimizationTimeIntervalInSeconds = 900
    @SerializedName("timeOutIntervalForUTB")
    @Json(name = "timeOutIntervalForUTB")
    val timeOutIntervalForUTB = 20
    @SerializedName("timeOutIntervalForAPI")
    @Json(name = "timeOutIntervalForAPI")
    val timeOutIntervalForAPI = 10
    @SerializedName("timeoutForOpenVPNInSeconds")
    @Json(name = "timeoutForOpenVPNInSeconds")
    val timeoutForOpenVPNInSeconds = 15
    @SerializedName("timeoutForWireGuardInSeconds")
    @Json(name = "timeoutForWireGuardInSeconds")
    val timeoutForWireGuardInSeconds = 30
    @SerializedName("timeoutForIKEVInSeconds")
    @Json(name = "timeoutForIKEVInSeconds")
    val timeoutForIKEVInSeconds = 15
    @SerializedName("defaultPortForObfuscatedTCP")
    @Json(name = "defaultPortForObfuscatedTCP")
    private val defaultPortForObfuscatedTCP = 1200
    @SerializedName("defaultPortForObfuscatedUDP")
    @Json(name = "defaultPortForObfuscatedUDP")
    private val defaultPortForObfuscatedUDP = 1210
    @SerializedName("packetCount")
    @Json(name = "packetCount")
    val packetCount = 3
    @SerializedName("pingIntervalInSeconds")
    @Json(name = "pingIntervalInSeconds")
    val pingIntervalInSeconds = 10
    @SerializedName("sessionIntervalInSeconds")
    @Json(name = "sessionIntervalInSeconds")
    val sessionIntervalInSeconds = 10
    @SerializedName("sessionReinitiateFactor")
    @Json(name = "sessionReinitiateFactor")
    val sessionReinitiateFactor = 2
    @SerializedName("thresholdLevelForDataLossPercentage")
    @Json(name = "thresholdLevelForDataLossPercentage")
    val thresholdLevelForDataLossPercentage = 40
    @SerializedName("publicServerPingAddress")
    @Json(name = "publicServerPingAddress")
    private val publicServerPingAddress = "8.8.8.8"
    @SerializedName("retryCountForTBSocketConnection")
    @Json(name = "retryCountForTBSocketConnection")
    val retryCountForTBSocketConnection = 3
    @SerializedName("timeIntervalForTBUpdateInSeconds")
    @Json(name = "timeIntervalForTBUpdateInSeconds")
    val timeIntervalForTBUpdateInSeconds = 30
    @SerializedName("timeoutForTBSocketConnectionInSeconds")
    @Json(name = "timeoutForTBSocketConnectionInSeconds")
    private val timeoutForTBSocketConnectionInSeconds = 30
    @SerializedName("socketIPForTB")
    @Json(name = "socketIPForTB")
    val socketIPForTB = "172.30.0.5"
    /**
     * Stored as a String, unlike the Int ports above, so callers must parse it before use.
     */
    @SerializedName("socketPortForTB")
    @Json(name = "socketPortForTB")
    val socketPortForTB = "431"
    /**
     * Has no initializer here; the init block at the end of the class gives it its default list.
     */
    @SerializedName("ipv4SupportedDNS")
    @Json(name = "ipv4SupportedDNS")
    private var ipv4SupportedDNS: List<String>
    fun isOptimizationOnNetworkChangeEnable(): Int {
        return isOptimizationOnNetworkChangeEnable
    }

    fun getOptimizationTimeIntervalInSeconds(): Int {
        return optimizationTimeIntervalInSeconds
    }

    fun getIpv4SupportedDNS(): List<String> {
        return ipv4SupportedDNS
    }

    /**
     * Keeps the given list reference itself, so later edits the caller makes to a mutable list
     * show through the getter.
     */
    fun setIpv4SupportedDNS(ipv4SupportedDNS: List<String>) {
        this.ipv4SupportedDNS = ipv4SupportedDNS
    }

    fun getDefaultPortForObfuscatedTCP(): Int {
        return defaultPortForObfuscatedTCP
    }

    fun getDefaultPortForObfuscatedUDP(): Int {
        return defaultPortForObfuscatedUDP
    }

    fun getPublicServerPingAddress(): String {
        return publicServerPingAddress
    }

    fun getTimeoutForTBSocketConnectionInSeconds(): Int {
        return timeoutForTBSocketConnectionInSeconds
    }

    /**
     * Runs after the property initializers, so this default is in place before a parser writes any
     * ipv4SupportedDNS value from JSON.
     */
    init {
        ipv4SupportedDNS =
            mutableListOf("dns1.example", "dns2.example", "dns3.example")
    }
}
