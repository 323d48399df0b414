// Stand-in for the WireGuard tunnel library's WgQuickBackend (kernel module backend), written from the SDK's calls.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.android.util.RootShell;
import com.wireguard.android.util.ToolsInstaller;
import com.wireguard.config.Config;

/**
 * The kernel-module backend. No kernel support is ever reported, so callers stay on
 * {@link GoBackend}; a tunnel cannot be brought up through this one.
 */
public final class WgQuickBackend implements Backend {

    private final Context context;
    private final RootShell rootShell;
    private final ToolsInstaller toolsInstaller;
    private boolean multipleTunnels;

    public WgQuickBackend(Context context, RootShell rootShell, ToolsInstaller toolsInstaller) {
        this.context = context;
        this.rootShell = rootShell;
        this.toolsInstaller = toolsInstaller;
    }

    public static boolean hasKernelSupport() {
        return false;
    }

    public void setMultipleTunnels(boolean multipleTunnels) {
        this.multipleTunnels = multipleTunnels;
    }

    @Override
    public Tunnel.State getState(Tunnel tunnel) {
        return Tunnel.State.DOWN;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.DOWN) {
            tunnel.onStateChange(Tunnel.State.DOWN);
            return Tunnel.State.DOWN;
        }
        throw new IllegalStateException("The WireGuard kernel module is not available");
    }
}
