/*
 * Binds to the in-process AtomShieldService, connects it with stored configs, and while the
 * connection is established asks it for stats on a fixed interval. startConnection stores the
 * configs and binds. The bind callback then takes the service from its binder and calls connect,
 * which installs the internal listener. That listener reacts to each status: Established starts
 * polling, Disconnected unbinds, and error 5181 stops polling and reconnects. Every status and
 * data event is then forwarded to the caller's listener. The service reference, bound flag and
 * polling job are shared by these callbacks.
 */
package com.lorrovia.sdk.android.shield

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.lorrovia.sdk.android.common.logD
import com.lorrovia.sdk.android.launchPeriodicAsync
import com.lorrovia.sdk.android.shield.delegate.AtomShieldListener
import com.lorrovia.sdk.android.shield.model.AtomShieldConfigs
import com.lorrovia.sdk.android.shield.model.AtomShieldData
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive

class AtomShieldManager @Inject constructor(
    private val context: Context
) : CoroutineScope {

    /**
     * A getter, so it builds the IO dispatcher plus handler on each access; it can name handler,
     * which is declared below, because no coroutine starts before construction ends.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + handler

    private val handler = CoroutineExceptionHandler { _, throwable ->
        logD("AtomShieldManager:CoroutineExceptionHandler = " + throwable.message, "TBlocker")
        throwable.printStackTrace()
    }

    private var mAtomShieldConfigs: AtomShieldConfigs? = null

    private var mAtomShieldService: AtomShieldService? = null

    private var mIsServiceBound: Boolean = false

    private var mAtomShieldListener: AtomShieldListener? = null

    /**
     * Replaced on each Established and cancelled on stop, reconnect or service loss; it is never
     * set back to null.
     */
    private var mUpdatesJob: Deferred<Unit>? = null

    /**
     * Acts on each event first, then forwards it, so the caller also sees statuses that caused an
     * unbind or reconnect.
     */
    private val atomShieldListener: AtomShieldListener =
        object : AtomShieldListener {
            override fun onAtomShieldStatusChange(atomShieldStatus: AtomShieldStatus) {
                logD("Listener status: $atomShieldStatus", "TBlocker")
                when (atomShieldStatus) {
                    is AtomShieldStatus.Establishing -> {
                    }
                    is AtomShieldStatus.Established -> {
                        // The start method cancels any earlier job, so repeated Established events
                        // do not stack polling loops.
                        startGettingAtomShieldUpdates()
                    }
                    is AtomShieldStatus.Disconnected -> {
                        unbindService()
                    }
                    is AtomShieldStatus.Error -> {
                        // 5181: the socket was lost, try to reconnect
                        if (atomShieldStatus.exception.code ==
                            5181
                        ) {
                            // Only code 5181 triggers a reconnect; other errors are only
                            // forwarded.
                            tryReconnectSocket()
                            logD(
                                "5181: " +
                                    atomShieldStatus.exception.errorMessage,
                                "TBlocker"
                            )
                        }
                    }
                    else -> {
                    }
                }
                mAtomShieldListener?.onAtomShieldStatusChange(atomShieldStatus)
            }

            override fun onAtomShieldDataReceived(atomShieldData: AtomShieldData?) {
                logD("Listener data: $atomShieldData", "TBlocker")
                mAtomShieldListener?.onAtomShieldDataReceived(atomShieldData)
            }
        }

    private fun connect() {
        logD("connect()", "TBlocker")
        // Set before connect so the first status events from the service reach the internal
        // listener.
        mAtomShieldService?.setListener(atomShieldListener)
        mAtomShieldService?.connect(
            mAtomShieldConfigs,
            false, false
        )
    }

    private fun tryReconnectSocket() {
        logD("tryReconnectSocket()", "TBlocker")
        stopGettingAtomShieldUpdates()
        // stopConnection sets this flag to true, so it is cleared here because this reconnect is
        // not a manual stop.
        mAtomShieldService?.mDisconnectedManually = false
        mAtomShieldService?.reconnect(mAtomShieldConfigs)
    }

    private val serviceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
                logD("Service connected: $className", "TBlocker")
                // The cast holds only if the service returns its LocalBinder in this process; any
                // other binder throws ClassCastException.
                val binder = service as AtomShieldService.LocalBinder
                mAtomShieldService = binder.getService()
                mIsServiceBound = true
                connect()
            }

            override fun onServiceDisconnected(className: ComponentName?) {
                logD("Service disconnected: $className", "TBlocker")
                // Android calls this when the connection is lost, not on unbind, so state is reset
                // and polling stopped here.
                mIsServiceBound = false
                mAtomShieldService = null
                stopGettingAtomShieldUpdates()
            }
        }

    private fun bindService() {
        logD("bindService()", "TBlocker")
        val intent = Intent(context, AtomShieldService::class.java)
        // BIND_AUTO_CREATE starts the service if needed; the result arrives later in
        // onServiceConnected, so connecting is asynchronous.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindService() {
        logD("unbindService mIsServiceBound=$mIsServiceBound", "TBlocker")
        // The flag guards against a second unbind, which Android rejects for a connection that is
        // not registered.
        if (mIsServiceBound) {
            mIsServiceBound = false
            context.unbindService(serviceConnection)
        }
    }

    private fun stopGettingAtomShieldUpdates() {
        logD("stopGettingAtomShieldUpdates()", "TBlocker")
        if (mUpdatesJob != null) {
            logD("Stopped getting AtomShield stats.", "TBlocker")
            mUpdatesJob?.cancel()
        }
    }

    private fun startGettingAtomShieldUpdates() {
        mUpdatesJob?.cancel()
        // With no configs nothing polls; with an interval of 30 seconds the period is 30 * 1000 =
        // 30000 ms.
        mAtomShieldConfigs?.let { configs ->
            mUpdatesJob =
                launchPeriodicAsync(
                    configs
                        .timeIntervalForTBUpdateInSeconds
                        .times(1000L)
                ) {
                    if (isActive) {
                        logD(
                            "Fetch stats: interval = " +
                                "${configs.timeIntervalForTBUpdateInSeconds}s",
                            "TBlocker"
                        )
                        // Once the service reference is cleared, each tick sends nothing.
                        mAtomShieldService?.sendRequest("get:stats")
                    }
                }
        }
    }

    fun startConnection(atomShieldConfigs: AtomShieldConfigs) {
        // Stored before binding because connect reads the configs later in the bind callback.
        this.mAtomShieldConfigs = atomShieldConfigs
        bindService()
    }

    fun stopConnection() {
        logD("stopConnection.", "TBlocker")
        stopGettingAtomShieldUpdates()
        mAtomShieldService?.mDisconnectedManually = true
        // Unbinding is not done here; it happens when the service reports Disconnected to the
        // internal listener.
        mAtomShieldService?.disconnect()
    }

    val atomShieldConfigs: AtomShieldConfigs?
        get() = mAtomShieldConfigs

    val atomShieldStatus: AtomShieldStatus?
        get() = mAtomShieldService?.atomShieldStatus

    fun setAtomShieldListener(atomShieldListener: AtomShieldListener) {
        mAtomShieldListener = atomShieldListener
    }

    /**
     * Feeds a status through the internal listener as if the service sent it, so Error 5181
     * reconnects and Disconnected unbinds.
     */
    fun executeError(status: AtomShieldStatus) = atomShieldListener.onAtomShieldStatusChange(status)
}
