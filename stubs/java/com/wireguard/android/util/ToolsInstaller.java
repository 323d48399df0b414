// Stand-in for the WireGuard tunnel library's ToolsInstaller, written from the SDK's calls.
package com.wireguard.android.util;

import android.content.Context;

/**
 * Installs the wg and wg-quick tools through a root shell; only constructed by the SDK.
 */
public final class ToolsInstaller {

    private final Context context;
    private final RootShell rootShell;

    public ToolsInstaller(Context context, RootShell rootShell) {
        this.context = context;
        this.rootShell = rootShell;
    }
}
