/*
 * Runs an iperf3 throughput client against a host once a port scan reports the first open port.
 * Each reported port is added to the caller's shared listOfOpenPorts list. The list's size decides
 * whether a test starts and whether the single-port failure gets logged. The client runs on its
 * own thread, the result run is handed to IperfPortOpenRun on an IO coroutine, and the native test
 * is freed afterwards. The other callbacks only log.
 */
package com.lorrovia.sdk.android

import com.lorrovia.sdk.android.common.Common
import com.lorrovia.sdk.android.multiport.Host
import com.lorrovia.sdk.android.multiport.HostAsyncResponse
import iperfwrapper.AndroidDefaults
import iperfwrapper.Iperf3
import iperfwrapper.IperfException
import java.net.InetAddress
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class IperfPortListener(
    private val listOfOpenPorts: ArrayList<Int>,
    private val serverAddress: InetAddress,
    private val portScanObject: Host,
    private val iperfTest: IperfTest,
    private val path: String,
    private val sessionIdWhenIperfStarts: String?,
    private val iperfTestStartTime: String
) : HostAsyncResponse {

    override fun processFinish(output: Boolean) {
        Common.printTestLog("processFinish $output")
    }

    override fun onPortOpenSuccess(portNumber: Int) {
        Common.printTestLog("Port Number: $portNumber")
        listOfOpenPorts.add(portNumber)
        // Only the first open port starts the iperf client
        if (listOfOpenPorts.size == 1) {
            Common.printTestLog("Host Address Iperf: " + serverAddress.hostAddress)
            Common.printTestLog("Port number Iperf: $portNumber")
            portScanObject.stopIperfExecution(true)
            object : Thread() {
                override fun run() {
                    try {
                        // Builds and runs the client in one chain: client role 'c', a 5 second
                        // run, 30 parallel streams, reverse mode so the server sends to the
                        // client, and JSON output written to the log file at path. runClient runs
                        // on this thread, not on the callback's thread.
                        iperfTest.iperf3 = Iperf3().newTest().logError()
                                .defaults(AndroidDefaults(iperfTest.atomManager.getContext())).testRole('c')
                                .hostname(serverAddress.hostAddress)
                                .port(portNumber)
                                .durationInSeconds(5)
                                .numberOfStreams(30)
                                .reverse(true)
                                .logfile(path)
                                .outputJson(true)
                                .runClient()
                        // Reached only if runClient returned without throwing. It passes on the
                        // session id and start time captured when the listener was built.
                        CoroutineScope(Dispatchers.IO).launch {
                            IperfPortOpenRun(
                                iperfTest, path, sessionIdWhenIperfStarts,
                                iperfTestStartTime, serverAddress, portNumber
                            ).run()
                        }
                    } catch (ioException: IperfException) {
                        ioException.printStackTrace()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    } finally {
                        // Runs after success and after failure alike. If the chain threw before
                        // assigning, iperf3 still holds its earlier value, and a null value frees
                        // nothing.
                        iperfTest.iperf3?.freeTest()
                    }
                }
            }.start()
        }
    }

    override fun onPortOpenFail(portNumber: Int) {
        Common.printTestLog("onPortOpenFail $portNumber")
    }

    override fun onPortOpenFail(portNumber: Int, ex: java.lang.Exception) {
        Common.printTestLog("onPortOpenFail $portNumber")
    }

    override fun onSinglePortFail() {
        // Once any port has opened, this returns early, so the log appears only while no port has
        // succeeded.
        if (listOfOpenPorts.size >= 1) {
            return
        }
        Common.printTestLog("onSinglePortFail")
    }
}
