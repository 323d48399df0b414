/*
 * Collects logging hooks that SDK code calls around dialing, API traffic, pings, blocker toggles
 * and shield state. Each hook either has an empty body or formats a message and passes it to
 * automationLog or printKeyValue, and both of those have empty bodies. Calls therefore produce no
 * output, need no particular order and accept null arguments. Only printOptimizeServer and
 * printAtomShieldStatus do any formatting work.
 */
package com.lorrovia.sdk.android.common

import com.lorrovia.core.models.City
import com.lorrovia.core.models.Country
import com.lorrovia.core.models.Protocol
import com.lorrovia.sdk.android.data.model.ping.DedicatedIPServerPing
import com.lorrovia.sdk.android.data.model.speedtest.Server
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus
import org.json.JSONObject
import retrofit2.Response
import java.util.Queue

/**
 * Hooks for automation logging. In this build they write nothing.
 */
@Suppress("unused", "UNUSED_PARAMETER")
object AutomationLogs {

    private const val DASH = "-------------------------------------"

    @JvmSynthetic
    internal fun automationLog(msg: String) {
    }

    fun printServerQueue(serverQueue: Queue<Server>?) {
    }

    fun printConnectedLogs() {
    }

    fun printDialError(errorMsg: String?, code: Int) {
    }

    fun printVPNStatus(state: String?) {
    }

    fun printVPNPauseError(message: String?, code: Int) {
    }

    fun printConnectedLocationInfo(
        country: String?,
        city: String?,
        clientIP: String?
    ) {
    }

    fun printBeforeVPNConnect(
        isProtocolSwitchEnable: Boolean,
        useSmartDialing: Boolean,
        enableIKS: Boolean,
        applicationPackages: String?,
        isRecommendedProtocolEnabled: Boolean,
        isAutomaticProtocol: Boolean,
        manualPortNumber: Int,
        useLastSuccessfulDialProtocol: Boolean,
        userType: String?
    ) {
    }

    fun printResellerID(resellerId: Int) {
    }

    fun printIKEVDialingServer(dialingHost: String?) {
    }

    fun printClearProfile() {
    }

    fun printAPIResponse(response: Response<*>?) {
    }

    fun printAPIRequest(request: String?) {
    }

    fun printAPIResponseGetLocation(result: String?) {
    }

    fun printGeneratedUser(user: String?, pd: String?) {
    }

    fun printOptimizeServer(index: Int, dataCenter: Int) {
        // The zero-based index becomes a one-based label, so index 0 with dataCenter 45 yields
        // "SDK_optimize_server1_ping: 45".
        automationLog("SDK_optimize_server" + (index + 1) + "_ping: " + dataCenter)
    }

    fun printCheckInternet(isBrowsing: Boolean) {
    }

    fun printSDKEventWithProperties(name: String?, properties: JSONObject?) {
    }

    fun printLastDialedProtocolName(selectedProtocol: Protocol?) {
    }

    fun printSecretKey(secKey: String?) {
    }

    fun printAppStart() {
    }

    fun printCTA(key: String?) {
    }

    fun printKeyValue(key: String, value: String?) {
    }

    fun printPing(obj: DedicatedIPServerPing?) {
    }

    fun printPingError(msg: String?) {
    }

    fun printDCPingCountry(country: Country?, dcs: List<AutomationLogsPingData>) {
    }

    fun printDCPingCity(city: City?, dcs: List<AutomationLogsPingData>) {
    }

    fun printSmartDialingStatus(size: Int) {
    }

    fun printRecommendedLocation(isRecommended: Boolean) {
    }

    fun printTrackerBlockerStatus(isChecked: Boolean) {
    }

    fun printAdBlockerStatus(isChecked: Boolean) {
    }

    fun printLog(logMsg: String?) {
    }

    fun printAtomShieldStatus(status: AtomShieldStatus) {
        if (status is AtomShieldStatus.Error) {
            // An error appends its code and, when there is an inner exception, that exception's
            // message. For errorMessage "Timeout", code 5 and no inner exception this gives
            // "Timeout : 5", which is logged as "Error : Timeout : 5" because the simple name of
            // the nested Error class is "Error".
            val errorMessage =
                status.exception.errorMessage + " : " + status.exception.code + (status.exception.exception?.let { ", Inner exception message: ${it.message}" }
                    ?: "")
            printKeyValue(
                "SDK_AtomShieldStatus",
                "${status.javaClass.simpleName} : $errorMessage"
            )
        } else {
            // Every other status logs just its class's simple name under the same key.
            printKeyValue("SDK_AtomShieldStatus", status.javaClass.simpleName)
        }
    }
}
