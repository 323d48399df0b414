/*
 * Runs a bound Android service that holds a text socket session with a server, turns the chosen
 * features into enable requests and passes the server's replies to one listener. A client binds,
 * gets the instance through the local binder, sets the listener and calls connect. The connection
 * and handshake coroutines share the socket fields. The handshake sends the feature request, and
 * the JSON replies become status or data callbacks. Coroutine work runs on the IO dispatcher under
 * one job, and listener callbacks switch to the main thread. Failed connections retry up to the
 * configured limit, then report an error and Disconnected and dispose.
 */
package com.lorrovia.sdk.android.shield

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.sdk.android.Errors
import com.lorrovia.sdk.android.common.logD
import com.lorrovia.sdk.android.shield.delegate.AtomShieldListener
import com.lorrovia.sdk.android.shield.model.AtomShieldActivationResponse
import com.lorrovia.sdk.android.shield.model.AtomShieldConfigs
import com.lorrovia.sdk.android.shield.model.AtomShieldData
import com.lorrovia.sdk.android.shield.model.AtomShieldStatsResponse
import com.lorrovia.sdk.android.shield.states.AtomShieldFeature
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus
import com.google.gson.Gson
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The service is its own CoroutineScope, so every launch here becomes a child of mJob. Once
 * dispose cancels that job, later launches in this instance are cancelled before their body runs,
 * so a disposed instance cannot start a new connection.
 */
class AtomShieldService : Service(), CoroutineScope {

    private val mBinder = LocalBinder()

    private val mJob: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + mJob

    private var mAtomShieldConfigs: AtomShieldConfigs? = null
    private var mAtomShieldListener: AtomShieldListener? = null
    private var mAtomShieldStatus: AtomShieldStatus? = null

    /**
     * Counts the retries used so far; retrySocketConnection compares it with the limit in the
     * configs.
     */
    private var socketConnectionRetryCount = 0

    /**
     * Connection code outside these methods assigns these fields; reset closes the socket and
     * clears all three. Handshake skips its check when the input stream is null, and
     * proceedRequest skips the write when the output stream is null.
     */
    internal var mSocket: Socket? = null
    internal var mSocketInputStream: InputStream? = null
    internal var mSocketOutputStream: OutputStream? = null

    /**
     * Within this class the flag is only read, for logging in onCreate and onDestroy.
     */
    var mDisconnectedManually = false

    /**
     * Stores the configs first so that handshake and retrySocketConnection read the same object,
     * then returns at once while connectAttempt runs on the IO scope. Retries call this with
     * isReconnecting set to true.
     */
    fun connect(
        atomShieldConfigs: AtomShieldConfigs?,
        isReconnecting: Boolean = false,
        isRetryAfterInterruption: Boolean = false
    ) {
        mAtomShieldConfigs = atomShieldConfigs
        launch {
            connectAttempt(isReconnecting, atomShieldConfigs, isRetryAfterInterruption)
        }
    }

    fun reconnect(atomShieldConfigs: AtomShieldConfigs?) {
        reconnectWithConfigs(atomShieldConfigs)
    }

    /**
     * Sends a request that turns both features off, then blocks the calling thread for 40 ms so
     * the launched send has time to go out before dispose closes the socket. After that it reports
     * Disconnected on the main thread and disposes.
     */
    fun disconnect() {
        logD("Releasing resource from AtomShield service...", "TBlocker")
        sendRequest("set:tb:0:ad:0")
        Thread.sleep(40)
        launch {
            updateStatus(AtomShieldStatus.Disconnected())
            dispose()
        }
    }

    val atomShieldStatus: AtomShieldStatus?
        get() = mAtomShieldStatus

    /**
     * Returns before the request is written; the send and the handling of its reply run in a new
     * coroutine on the IO scope.
     */
    fun sendRequest(requestType: String) {
        launch {
            SendRequestCoroutine(this@AtomShieldService, requestType)()
        }
    }

    fun setListener(listener: AtomShieldListener) {
        mAtomShieldListener = listener
    }

    override fun onCreate() {
        super.onCreate()
        logD("service onCreate mDisconnectedManually: $mDisconnectedManually", "TBlocker")
    }

    /**
     * Disposes before super.onDestroy, so the socket is closed and the job cancelled while the
     * service is still alive.
     */
    override fun onDestroy() {
        logD("service onDestroy mDisconnectedManually: $mDisconnectedManually", "TBlocker")
        dispose()
        super.onDestroy()
    }

    /**
     * Every intent gets the same binder instance.
     */
    override fun onBind(intent: Intent): IBinder = mBinder

    /**
     * Reads the server's first reply, up to 1024 bytes. If it contains the expected greeting,
     * ignoring case, it sends the request for the selected features; otherwise it throws. Every
     * exception inside is wrapped again, so a wrong greeting surfaces as the SocketException
     * "Error during handshake: Unable to connect to AtomShield server".
     */
    internal suspend fun handshake() {
        withContext(coroutineContext) {
            try {
                val buffer = ByteArray(1024)
                val integer = mSocketInputStream?.read(buffer)
                // A -1 or null read skips the greeting check entirely, so no blocker request is
                // sent and the status stays Establishing.
                if (integer != null && integer != -1) {
                    // Decodes the whole buffer, then keeps the first integer characters; for a
                    // 30-byte greeting that is characters 0 to 29.
                    val serverResponse = String(buffer, Charset.defaultCharset()).substring(0, integer)
                    logD("Server response: $serverResponse", "TBlocker")

                    // With both TRACKER and AD_BLOCKER the request is set:tb:1:ad:1, and with
                    // TRACKER alone it is set:tb:1:ad:0. In every other case, including AD_BLOCKER
                    // alone or no features, it is set:tb:0:ad:1. Null configs send nothing.
                    if (serverResponse.contains("Connected to PureVpn", ignoreCase = true)) {
                        // Enable the blockers selected in the configs
                        mAtomShieldConfigs?.let { configs ->
                            val request = if (configs.atomShieldFeatures.contains(AtomShieldFeature.TRACKER) && configs.atomShieldFeatures.contains(AtomShieldFeature.AD_BLOCKER)) {
                                "set:tb:1:ad:1"
                            } else if (configs.atomShieldFeatures.contains(AtomShieldFeature.TRACKER)) {
                                "set:tb:1:ad:0"
                            } else {
                                "set:tb:0:ad:1"
                            }
                            // This runs as a separate coroutine, so handshake returns before the
                            // server answers; the reply to the request produces Established.
                            sendRequest(request)
                        }
                    } else {
                        throw SocketException("Unable to connect to AtomShield server")
                    }
                }
            } catch (ex: Exception) {
                throw SocketException("Error during handshake: ${ex.message}")
            }
        }
    }

    /**
     * Writes the request, then does one read of up to 1024 bytes. The decoded text goes to success
     * if it is non-empty and to failure otherwise. End of stream (-1) and a null input stream both
     * give length 0, so the empty string goes to failure.
     */
    internal suspend fun proceedRequest(
        request: String,
        success: suspend (serverResponse: String) -> Unit,
        failure: suspend (serverResponse: String) -> Unit
    ) {
        withContext(coroutineContext) {
            mSocketOutputStream?.write(request.toByteArray())
            val buffer = ByteArray(1024)
            val integer = mSocketInputStream?.read(buffer)?.coerceAtLeast(0) ?: 0
            val serverResponse = String(buffer, Charset.defaultCharset()).substring(0, integer)

            if (serverResponse.isNotEmpty()) success.invoke(serverResponse) else failure.invoke(serverResponse)
        }
    }

    /**
     * Parses the reply as an activation response. Only a status equal to "success", in any letter
     * case, gives Established with the raw reply. A null reply, a missing status or any other
     * value gives Error 5182, with the reply as the cause message. Malformed JSON throws from Gson
     * to the caller instead.
     */
    internal suspend fun processTBEnableResponse(response: String?) {
        val jsonResponse = response?.let {
            Gson().fromJson(it, AtomShieldActivationResponse::class.java)
        }
        if ("success".equals(jsonResponse?.status, true)) {
            updateStatus(AtomShieldStatus.Established(response))
        } else {
            updateStatus(
                AtomShieldStatus.Error(
                    AtomException(
                        5182,
                        Errors.getErrorMessage(5182),
                        IllegalArgumentException(response)
                    )
                )
            )
        }
    }

    /**
     * Uses the same check as processTBEnableResponse, but on success it passes only the parsed
     * body to onAtomShieldDataReceived and leaves the status as it was. Any other outcome sets
     * Error 5183.
     */
    internal suspend fun processTBStatsResponse(response: String?) {
        val jsonResponse = response?.let {
            Gson().fromJson(it, AtomShieldStatsResponse::class.java)
        }
        if ("success".equals(jsonResponse?.status, true)) {
            updateData(jsonResponse?.body)
        } else {
            updateStatus(
                AtomShieldStatus.Error(
                    AtomException(
                        5183,
                        Errors.getErrorMessage(5183),
                        IllegalArgumentException(response)
                    )
                )
            )
        }
    }

    /**
     * With a limit of 3, the first three failures raise the counter to 1, 2 and 3 and reconnect;
     * the fourth finds 3 < 3 false and gives up. A limit of 0, or null configs, gives up on the
     * first failure.
     */
    internal suspend fun retrySocketConnection(ex: Exception, isRetryAfterInterruption: Boolean) {
        val configs = mAtomShieldConfigs
        if (configs != null && socketConnectionRetryCount < configs.retryCountForTBSocketConnection) {
            // The counter is cleared only by reset, which a reconnect and dispose run; each failed
            // connect attempt consumes one retry.
            socketConnectionRetryCount++
            connect(mAtomShieldConfigs, true, isRetryAfterInterruption)
        } else {
            disconnectAfterRetriesExceeded(ex, isRetryAfterInterruption)
        }
    }

    /**
     * Picks 5190 when the failure followed an interruption and 5180 otherwise. It then emits Error
     * and Disconnected in that order, so the listener sees the cause before the final state.
     * Dispose comes last because it cancels the service job.
     */
    private suspend fun disconnectAfterRetriesExceeded(ex: Exception, isRetryAfterInterruption: Boolean) {
        val errorCode: Int
        val errorMessage: String

        if (isRetryAfterInterruption) {
            errorCode = 5190
            errorMessage = Errors.getErrorMessage(5190)
        } else {
            errorCode = 5180
            errorMessage = Errors.getErrorMessage(5180)
        }

        updateStatus(
            AtomShieldStatus.Error(
                AtomException(
                    errorCode, errorMessage,
                    ex
                )
            )
        )
        updateStatus(AtomShieldStatus.Disconnected())
        dispose()
    }

    /**
     * Reports code 5181 with a fixed cause text. Unlike the retry path, it does not move to
     * Disconnected and does not dispose.
     */
    internal suspend fun handleSocketClosedError() {
        val errorCode = 5181
        val errorMessage = Errors.getErrorMessage(errorCode)
        updateStatus(
            AtomShieldStatus.Error(
                AtomException(
                    errorCode,
                    errorMessage,
                    IllegalArgumentException("Connection lost or closed")
                )
            )
        )
    }

    /**
     * Uses the same code 5181 as handleSocketClosedError; only the cause differs, here carrying
     * the failed request text, so the two cases can be told apart.
     */
    internal suspend fun handleSocketRequestFailure(request: String) {
        val errorCode = 5181
        val responseMessage = Errors.getErrorMessage(errorCode)
        updateStatus(
            AtomShieldStatus.Error(
                AtomException(
                    errorCode,
                    responseMessage,
                    IllegalArgumentException(request)
                )
            )
        )
    }

    /**
     * Switches to the main thread, so the listener never gets called on an IO thread; with no
     * listener set, the data is dropped.
     */
    private suspend fun updateData(data: AtomShieldData?) {
        withContext(Dispatchers.Main) {
            mAtomShieldListener?.onAtomShieldDataReceived(data)
        }
    }

    /**
     * The stored status is written on the main thread just before the callback. Reset can later
     * clear it without telling the listener.
     */
    internal suspend fun updateStatus(status: AtomShieldStatus) {
        withContext(Dispatchers.Main) {
            mAtomShieldStatus = status
            mAtomShieldListener?.onAtomShieldStatusChange(status)
        }
    }

    /**
     * An exception from reset, such as one from closing the socket, is logged, and the steps after
     * it, including cancelling the job, are skipped.
     */
    private fun dispose() {
        try {
            reset()
            logD("Disposing of resources", "TBlocker")
            mJob.cancel()
        } catch (ex: Exception) {
            logD("Error during resource disposal: ${ex.message}", "TBlocker")
        }
    }

    /**
     * Clears state without telling the listener, so atomShieldStatus is null afterwards even if
     * the last callback was Established. Closing the socket also closes its streams, so setting
     * them to null only drops the references.
     */
    internal fun reset() {
        logD("Resetting of resources", "TBlocker")
        socketConnectionRetryCount = 0
        mAtomShieldConfigs = null
        mAtomShieldStatus = null
        mSocket?.close()
        mSocket = null
        mSocketInputStream = null
        mSocketOutputStream = null
    }

    /**
     * Lets in-process clients reach the service object directly after binding.
     */
    inner class LocalBinder : Binder() {
        fun getService(): AtomShieldService = this@AtomShieldService
    }
}
