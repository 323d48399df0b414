// Stand-in for the WireGuard tunnel library's RootShell, written from the SDK's calls.
package com.wireguard.android.util;

import android.content.Context;

import java.io.IOException;

/**
 * A root shell for the kernel backend. This stand-in has no root access, so it never starts.
 */
public final class RootShell {

    private final Context context;

    public RootShell(Context context) {
        this.context = context;
    }

    public void start() throws IOException {
        throw new IOException("No root shell is available");
    }
}
