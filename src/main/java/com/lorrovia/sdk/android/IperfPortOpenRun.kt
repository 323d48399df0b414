/*
 * Holds the arguments for one iperf result read, and run passes them unchanged to
 * IperfTest.iperfResult, suspending until that call finishes.
 */
package com.lorrovia.sdk.android

import java.net.InetAddress

internal class IperfPortOpenRun (  private val test: IperfTest,
                                   private val path: String,
                                   private val sessionIdWhenIperfStarts: String?,
                                   private val iperfTestStartTime: String,
                                   private val serverAddress: InetAddress,
                                   private val portNumber: Int
) {
    suspend fun run() {
        test.iperfResult(path, sessionIdWhenIperfStarts, iperfTestStartTime, serverAddress,portNumber)
    }
}
