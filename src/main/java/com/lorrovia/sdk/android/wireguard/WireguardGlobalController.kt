/*
 * Holds the process-wide WireGuard backend, root shell, tools installer and IO coroutine scope,
 * and exposes them through companion accessors that go through a weak reference to the most
 * recently constructed instance. Call initialize() before using the root shell or tools installer
 * accessors. It creates the shell and installer, then picks a backend on the IO dispatcher. The
 * chosen backend is stored in the backend field and also completes a deferred that getBackend()
 * suspends on. The kernel wg-quick backend is used only when the user knob allows it and the
 * kernel supports it; otherwise the userspace GoBackend is used.
 */
package com.lorrovia.sdk.android.wireguard

import android.app.Application
import android.os.Build
import android.util.Log
import com.lorrovia.sdk.android.wireguard.util.UserKnobs
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.backend.WgQuickBackend
import com.wireguard.android.util.RootShell
import com.wireguard.android.util.ToolsInstaller
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class WireguardGlobalController(val applicationContext: Application) {

    companion object {
        private const val TAG = "WireGuard/Application"
        val USER_AGENT: String
        /**
         * Each constructor overwrites this; get() throws if no instance was ever built or if the
         * instance has been collected.
         */
        private lateinit var weakSelf: WeakReference<WireguardGlobalController>

        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw NotImplementedError("An operation is not implemented: VERSION.SDK_INT < LOLLIPOP")
            }
            // The first entry is the preferred ABI; an empty list falls back to a placeholder
            // label.
            val abi = if (Build.SUPPORTED_ABIS.isNotEmpty()) Build.SUPPORTED_ABIS[0] else "unknown ABI"
            USER_AGENT = String.format(Locale.ENGLISH, "WireGuard/%s (Android %d; %s; %s; %s %s; %s)", "6.0.4", Build.VERSION.SDK_INT, abi, Build.BOARD, Build.MANUFACTURER, Build.MODEL, Build.FINGERPRINT)
        }

        @JvmStatic
        fun get() = weakSelf.get()!!

        @JvmStatic
        suspend fun getBackend() = get().futureBackend.await()

        @JvmStatic
        fun getState(tunnel: Tunnel) = get().backend?.getState(tunnel)

        @JvmStatic
        fun getRootShell() = get().rootShell

        @JvmStatic
        fun getToolsInstaller() = get().toolsInstaller

        @JvmStatic
        fun getCoroutineScope() = get().coroutineScope
    }

    private val futureBackend = CompletableDeferred<Backend>()
    private lateinit var rootShell: RootShell
    private lateinit var toolsInstaller: ToolsInstaller
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    var backend: Backend? = null

    init {
        weakSelf = WeakReference(this)
    }

    private suspend fun determineBackend(): Backend {
        var backend: Backend? = null
        // Both knobs are read once through first(), which suspends until each flow emits.
        if (UserKnobs.enableKernelModule.first() && WgQuickBackend.hasKernelSupport()) {
            try {
                rootShell.start()
                val wgQuickBackend = WgQuickBackend(applicationContext, rootShell, toolsInstaller)
                val multipleTunnels = UserKnobs.multipleTunnels.first()
                wgQuickBackend.setMultipleTunnels(multipleTunnels)
                backend = wgQuickBackend
                // This keeps the backend in sync with later knob changes for as long as
                // coroutineScope lives.
                UserKnobs.multipleTunnels.onEach {
                    wgQuickBackend.setMultipleTunnels(it)
                }.launchIn(coroutineScope)
            } catch (ignored: Exception) {}
        }
        // If the kernel path was skipped or threw before assignment, backend is still null here
        // and GoBackend is the fallback.
        return backend ?: GoBackend(applicationContext)
    }

    fun initialize() {
        Log.i(TAG, USER_AGENT)
        // These must be set before the launch below, because determineBackend reads both lateinit
        // fields.
        rootShell = RootShell(applicationContext)
        toolsInstaller = ToolsInstaller(applicationContext, rootShell)
        coroutineScope.launch(Dispatchers.IO) {
            try {
                backend = determineBackend()
                // This resumes any getBackend() callers that are suspended on await.
                futureBackend.complete(backend!!)
            } catch (e: Throwable) {
                Log.e(TAG, Log.getStackTraceString(e))
                // Awaiting callers get this exception rethrown instead of a backend.
                futureBackend.completeExceptionally(e)
            }
        }
    }
}
