/*
 * This is a callback for WireGuard tunnel state changes, and the reported state may be null.
 */
package com.lorrovia.sdk.android.wireguard

import com.wireguard.android.backend.Tunnel

interface WireguardStateChangeListener {
    fun onWireGuardStateChanged(state: Tunnel.State?)
}
