// Stand-in for the WireGuard tunnel library's Tunnel (patched form with HANDSHAKE_FAILED), written from the SDK's calls.
package com.wireguard.android.backend;

/**
 * A named tunnel that a {@link Backend} brings up or down and tells of each new state.
 */
public interface Tunnel {

    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        TOGGLE,
        UP,
        HANDSHAKE_FAILED
    }
}
