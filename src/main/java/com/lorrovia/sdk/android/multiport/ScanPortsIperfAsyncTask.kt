/*
 * Runs as an AsyncTask whose background step takes a host String and an ArrayList of Int ports. It
 * splits the ports into chunks and submits each chunk as a ScanPortsIperfRunnable to a fixed
 * thread pool. doInBackground returns once every chunk is submitted and does not wait for them to
 * finish.
 */
package com.lorrovia.sdk.android.multiport

import android.os.AsyncTask
import com.lorrovia.sdk.android.common.Common
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScanPortsIperfAsyncTask(private val delegate: HostAsyncResponse) :
    AsyncTask<Any, Void, Void>() {
    var executor: ExecutorService? = null
    fun getExecutorService(): ExecutorService? {
        return executor
    }

    override fun doInBackground(vararg params: Any): Void? {
        val processors = Runtime.getRuntime().availableProcessors()
        // The pool size and the chunk size are the same value. With 2 processors both are 8, so 20
        // ports become chunks of 8, 8 and 4.
        val requestedPorts = (processors * 4).toInt()
        val ip = params[0] as String
        val ports: ArrayList<Int> = params[1] as ArrayList<Int>
        executor = Executors.newFixedThreadPool(requestedPorts)

        // Splitting the port in various fixed size list and passing each list to a thread to connect

        val chunks = ports.chunked(requestedPorts)

        Common.printTestLog("Chunks: $chunks")
        for (sublist in chunks) {
            try {
                executor?.execute(ScanPortsIperfRunnable(ip, sublist, delegate))
            } catch (e: Exception) {
                // If submitting a chunk throws, only that chunk is skipped and the remaining
                // chunks are still submitted.
                continue
            }
        }
        return null
    }
}
