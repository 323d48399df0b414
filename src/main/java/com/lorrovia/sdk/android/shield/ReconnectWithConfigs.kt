package com.lorrovia.sdk.android.shield

import com.lorrovia.sdk.android.shield.model.AtomShieldConfigs

internal fun AtomShieldService.reconnectWithConfigs(atomShieldConfigs: AtomShieldConfigs?) {
    try {
        if (atomShieldConfigs != null) {
            // Configuration is present, reconnect with this
            reset()
            connect(atomShieldConfigs, true, isRetryAfterInterruption = true)
        } else {
            // Configuration is not present, disable TB
            disconnect()
        }
    } catch (e: Exception) {
        // Any failure while reconnecting falls back to disconnecting.
        e.printStackTrace()
        disconnect()
    }
}
