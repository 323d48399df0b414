/*
 * Writes a request to the service's socket, reads one reply and passes its text to success. Any
 * exception builds a message for failure instead.
 */
package com.lorrovia.sdk.android.shield

import com.lorrovia.sdk.android.common.logD
import java.nio.charset.Charset

internal suspend fun AtomShieldService.sendRequestOverSocket(
    request: String,
    success: suspend (String?) -> Unit,
    failure: suspend (String) -> Unit
) {
    try {
        logD("Request to server: $request", "TBlocker")

        mSocketOutputStream?.write(request.toByteArray())
        var response: String? = null
        val byteArray = ByteArray(1024)
        // A single read of at most 1024 bytes. A null stream or end of stream (-1) leaves response
        // null, and success still receives it.
        val bytesRead = mSocketInputStream?.read(byteArray)

        if (bytesRead != null && bytesRead != -1) {
            response =
                String(byteArray, Charset.defaultCharset()).substring(
                    0,
                    bytesRead
                )
            logD("Server response for request `$request` is $response", "TBlocker")
        }
        success(response)
    } catch (e: Exception) {
        // mDisconnectedManually decides the wording, so a cancelled request is told apart from a
        // real failure.
        val failureMessage =
            if (mDisconnectedManually) "AtomShield request cancelled, VPN disconnected."
            else "AtomShield request failed due to ${e.message}"
        logD(failureMessage, "TBlocker")
        failure(failureMessage)
    }
}
