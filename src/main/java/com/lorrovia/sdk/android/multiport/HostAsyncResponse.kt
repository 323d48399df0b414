package com.lorrovia.sdk.android.multiport

/**
 * Receives the results of a port scan run by [Host].
 */
interface HostAsyncResponse {

    /**
     * The scan of a port range ended; true when an open port was found in it.
     */
    fun processFinish(output: Boolean)

    fun onPortOpenSuccess(portNumber: Int)

    /**
     * The port gave no answer within the timeout.
     */
    fun onPortOpenFail(portNumber: Int)

    /**
     * Probing the port failed with an error, e.g. the connection was refused.
     */
    fun onPortOpenFail(portNumber: Int, e: Exception)

    /**
     * Every port of the scanned range, or of one scanned chunk, failed.
     */
    fun onSinglePortFail()
}
