/*
 * Sends one named request over the service's socket. It picks the success and failure callbacks
 * that match the request string and passes both to proceedRequest. Only five strings are
 * recognised. The stats request goes to the stats handlers, set:tb:0:ad:0 only logs its outcome,
 * and the other three use handlers built on the service.
 */
package com.lorrovia.sdk.android.shield

internal class SendRequestCoroutine(
    private val service: AtomShieldService,
    private val requestType: String
) {

    /**
     * Each call creates new handler objects for the chosen branch, and each handler that takes a
     * service gets this same service.
     */
    suspend operator fun invoke() {
        try {
            // A missing or closed socket is reported instead of sending the request
            if (service.mSocket != null && !service.mSocket?.isClosed!!) {
                // A request string that is not one of these five matches no branch, so nothing is
                // sent and neither callback runs.
                when (requestType) {
                    "get:stats" ->
                        service.proceedRequest(
                            requestType,
                            StatsResponseHandler(service)::invoke,
                            StatsFailureHandler(service)::invoke
                        )

                    "set:tb:0:ad:0" ->
                        service.proceedRequest(
                            requestType,
                            DisableSuccessLogger()::invoke,
                            DisableFailureLogger()::invoke
                        )

                    "set:tb:0:ad:1" ->
                        service.proceedRequest(
                            requestType,
                            TbZeroAdOneSuccessHandler(service)::invoke,
                            TbZeroAdOneFailureHandler(service)::invoke
                        )

                    "set:tb:1:ad:0" ->
                        service.proceedRequest(
                            requestType,
                            TbOneAdZeroSuccessHandler(service)::invoke,
                            TbOneAdZeroFailureHandler(service)::invoke
                        )

                    "set:tb:1:ad:1" ->
                        service.proceedRequest(
                            requestType,
                            TbOneAdOneResponseHandler(service)::invoke,
                            TbOneAdOneFailureHandler(service)::invoke
                        )
                }
            } else {
                // This runs in place of any send, so no success or failure callback is involved
                // for this call.
                service.handleSocketClosedError()
            }
        } catch (e: Exception) {
            // Any exception thrown while sending is printed and swallowed, so invoke still returns
            // normally to its caller.
            e.printStackTrace()
        }
    }
}
