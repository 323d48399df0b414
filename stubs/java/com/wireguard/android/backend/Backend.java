// Stand-in for the WireGuard tunnel library's Backend, written from the SDK's calls.
package com.wireguard.android.backend;

import com.wireguard.config.Config;

/**
 * Brings tunnels up and down and reports their state.
 */
public interface Backend {

    Tunnel.State getState(Tunnel tunnel);

    /**
     * Moves the tunnel to the given state (TOGGLE flips it), tells the tunnel through
     * {@link Tunnel#onStateChange} and returns the state it ended in.
     */
    Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config);
}
