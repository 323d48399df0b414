// Stand-in for the WireGuard tunnel library's GoBackend (no userspace engine), written from the SDK's calls.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

/**
 * Keeps the state of the one tunnel that can be up at a time; no packets are moved. Bringing a
 * second tunnel up takes the first one down, as a device holds a single VPN interface.
 */
public final class GoBackend implements Backend {

    private final Context context;
    private Tunnel currentTunnel;

    public GoBackend(Context context) {
        this.context = context;
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel != null && tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel replaced = null;
        Tunnel.State newState;
        synchronized (this) {
            Tunnel.State current = getState(tunnel);
            if (state == Tunnel.State.TOGGLE) {
                state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
            }
            if (state == Tunnel.State.UP) {
                if (config == null) {
                    throw new IllegalArgumentException("Tunnel " + tunnel.getName() + " has no configuration");
                }
                if (currentTunnel != null && currentTunnel != tunnel) {
                    replaced = currentTunnel;
                }
                currentTunnel = tunnel;
                newState = Tunnel.State.UP;
            } else {
                if (tunnel == currentTunnel) {
                    currentTunnel = null;
                }
                newState = Tunnel.State.DOWN;
            }
        }
        if (replaced != null) {
            replaced.onStateChange(Tunnel.State.DOWN);
        }
        tunnel.onStateChange(newState);
        return newState;
    }
}
