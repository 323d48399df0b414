package com.lorrovia.sdk.android.wireguard

import com.lorrovia.sdk.android.AtomManager
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.launch

/**
 * Tunnel used by the SDK to manage the WireGuard protocol.
 *
 * @param name String value. The tunnel name.
 * @param config Config value. The WireGuard configuration of the tunnel.
 * @param state State value. The initial tunnel state.
 * @param wireGuardStateChangeListener Optional listener notified of tunnel state changes.
 */
class WireGuardTunnel(
    private var name: String,
    val config: Config,
    var state: Tunnel.State,
    var wireGuardStateChangeListener: WireguardStateChangeListener?
) : Tunnel {

    /**
     * Provide the tunnel name.
     */
    override fun getName(): String = name

    /**
     * Provide the call back for wireguard connection state updates
     * @param state The new state.
     */
    override fun onStateChange(state: Tunnel.State) {
        this.state = state
        // Forwarding to the listener happens only while an AtomManager instance exists and a
        // listener is set; the state field is updated either way.
        if (AtomManager.getInstance() != null && wireGuardStateChangeListener != null) {
            wireGuardStateChangeListener?.onWireGuardStateChanged(state)
        }
    }

    /**
     * Internal function to change the tunnel state.
     * @param newState the defining state the WireGuard tunnel should change to.
     */
    fun changeState(newState: Tunnel.State) {
        try {
            // The launch returns right away, so this call does not wait for the backend, and the
            // catch here does not see exceptions thrown inside the coroutine.
            WireguardGlobalController.getCoroutineScope().launch {
                val backend: Backend = WireguardGlobalController.getBackend()
                // The backend receives this tunnel object itself, so it can report state changes
                // back through onStateChange.
                backend.setState(this@WireGuardTunnel, newState, config)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Provide a function to set the tunnel name.
     *
     * @param name String - The tunnel name.
     */
    fun setName(name: String) {
        this.name = name
    }
}
