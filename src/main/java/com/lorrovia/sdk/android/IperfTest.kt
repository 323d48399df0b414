/*
 * Measures connection speed with iperf for the session that is current when the check starts.
 * performIperfTest records the session id, waits eight seconds, and calls validateIperfTest. That
 * method checks that the session is unchanged and that a client IP and active status exist,
 * resolves the address, and passes it to iperfTest. iperfTest builds a shuffled port list for
 * Host.scanPortsIperf and an IperfPortListener. iperfResult reads the JSON in the cache result
 * file and, if the session still matches, stores speed, address and port in the shared
 * ConnectionDetails singleton before tracking an analytics event.
 */
package com.lorrovia.sdk.android

import android.text.TextUtils
import com.lorrovia.sdk.android.common.Common
import com.lorrovia.sdk.android.multiport.Host
import iperfwrapper.Iperf3
import iperfwrapper.utils.FileUtils
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class IperfTest(internal val atomManager: AtomManager) {

    internal var iperf3: Iperf3? = null

    /**
     * The start time is taken before any check, resolution or port scan, so the duration computed
     * later covers all of them; each failed check returns without a result.
     */
    private suspend fun validateIperfTest(sessionIdWhenIperfStarts: String) {
        val iperfTestStartTime = Common.getCurrentTime(Calendar.getInstance())
        // A session id that differs from the one captured before the delay means the session
        // changed meanwhile, so the stale test is skipped.
        if (TextUtils.isEmpty(sessionIdWhenIperfStarts) || sessionIdWhenIperfStarts != ConnectionDetails.getConnectionDetails().sessionId) {
            return
        }
        if (TextUtils.isEmpty(ConnectionDetails.getConnectionDetails().iperfClientIp)) {
            Common.printTestLog("iPerf Client IP is empty")
            return
        }
        if (!ConnectionDetails.getConnectionDetails().isIperfClientStatus) {
            Common.printTestLog("iPerf Client status is not active")
            return
        }
        // Removes any earlier result at this path before a new run; a failure to delete is
        // ignored.
        val file_path = atomManager.context.cacheDir.toString() + "/iperf_result.txt"
        try {
            File(file_path).delete()
        } catch (e: Exception) {
        }
        try {
            // InetAddress.getByName may block on a DNS lookup, so it runs on the IO dispatcher; it
            // accepts either a literal IP or a host name.
            withContext(Dispatchers.IO) {
                val serverAddress =
                    InetAddress.getByName(ConnectionDetails.getConnectionDetails().iperfClientIp)
                Common.printTestLog("Host name iperf " + serverAddress.hostName)
                Common.printTestLog("Host Address iperf " + serverAddress.hostAddress)

                // First do scan port for finding open port
                iperfTest(
                    file_path,
                    serverAddress,
                    iperfTestStartTime,
                    sessionIdWhenIperfStarts
                )
            }
        } catch (e: UnknownHostException) {
            return
        }
    }

    private suspend fun iperfTest(
        file_path: String,
        serverAddress: InetAddress,
        iperfTestStartTime: String,
        sessionIdWhenIperfStarts: String?
    ) {
        val servers = ArrayList<Int>()
        val host = Host()
        var portList: Array<String>?
        val iperfPortRange = ConnectionDetails.getConnectionDetails().iperfPortRange
        // A range such as "5201:5203" yields ports 5201, 5202 and 5203. A missing colon or
        // non-numeric part throws inside the try and is silently dropped. A minimum above the
        // maximum gives an empty list.
        portList = iperfPortRange.split(":").toTypedArray()
        val port_range = ArrayList<Int>()

        try {
            val minPort = portList[0].toInt()
            val maxPort = portList[1].toInt()
            Common.printTestLog("Port Ranges Iperf: " + portList[0].toInt() + " : " + portList[1].toInt())
            for (aPortList in minPort..maxPort) {
                port_range.add(aPortList)
            }
            // Shuffling makes the scan order differ on each run.
            port_range.shuffle()
            Common.printTestLog("Port Ranges Shuffle: " + port_range)
            host.scanPortsIperf(
                serverAddress.hostAddress, port_range,
                IperfPortListener(
                    servers,
                    serverAddress,
                    host,
                    this,
                    file_path,
                    sessionIdWhenIperfStarts,
                    iperfTestStartTime
                )
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Empty file contents produce no result and no event. The speed is read as a string from
     * end.sum_received.bits_per_second. A missing key throws a JSONException, which is caught
     * below.
     */
    internal suspend fun iperfResult(
        file_path: String,
        sessionIdWhenIperfStarts: String?,
        iperfTestStartTime: String,
        serverAddress: InetAddress,
        portNumber: Int
    ) {
        try {
            withContext(Dispatchers.IO) {
                val fileContents = FileUtils.readFileToString(file_path)

                if (fileContents.isNotEmpty()) {
                    val res_json = JSONObject(fileContents)
                    val connectionSpeed = res_json.getJSONObject("end")
                        .getJSONObject("sum_received").getString("bits_per_second")
                    Common.printTestLog("Iperf Speed bits/sec: $connectionSpeed")

                    // Leaves only the withContext block, so a session change after the test writes
                    // nothing to ConnectionDetails.
                    if (TextUtils.isEmpty(sessionIdWhenIperfStarts) || sessionIdWhenIperfStarts != ConnectionDetails.getConnectionDetails().sessionId) {
                        return@withContext
                    }

                    val iperfTestEndTime = Common.getCurrentTime(Calendar.getInstance())
                    val duration =
                        Common.getTimesDifferenceInDouble(iperfTestStartTime, iperfTestEndTime)

                    // The safe call skips recording the duration when getInstance returns null.
                    AtomManager.getInstance()?.setTimeTakenToGetConnectionSpeedResponse(duration)
                    Common.printTestLog("Iperf Total time taken to get Connection Speed Response: $duration")

                    // These values are set before the event call, so the ConnectionDetails passed
                    // to it carry this run's speed, address and port.
                    ConnectionDetails.getConnectionDetails().iperfConnectionSpeed = connectionSpeed
                    ConnectionDetails.getConnectionDetails().iperfConnectionServerAddress = serverAddress.hostAddress
                    ConnectionDetails.getConnectionDetails().iperfConnectionPort = portNumber


                    Common.printTestLog("AnalyticsVPNConnectedSpeed event")
                    MPAnalyticsManager.trackVpnConnectedSpeedEvent(
                        ConnectionDetails.getConnectionDetails(),
                        atomManager.timeTaken,
                        atomManager.vpnProperties
                    )
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Launches on a new IO scope and returns at once; the try covers only the launch call, not
     * failures inside the coroutine.
     */
    fun performIperfTest() {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                Common.printTestLog("Performing Iperf test")
                // Captured before the delay so validateIperfTest and iperfResult can tell whether
                // the session changed.
                val sessionIdWhenIperfStarts = ConnectionDetails.getConnectionDetails().sessionId
                delay(8_000)
                validateIperfTest(sessionIdWhenIperfStarts)
            }
        } catch (e: Exception) {
        }
    }
}
