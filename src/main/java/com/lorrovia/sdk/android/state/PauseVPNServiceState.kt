/*
 * Closed set of pause-related service states: paused, resumed (with an auto-resume flag), or
 * disconnect.
 */
package com.lorrovia.sdk.android.state

sealed class PauseVPNServiceState {
    data object Paused : PauseVPNServiceState()

    data class Resumed(
        val isAutoResume: Boolean
    ) : PauseVPNServiceState()

    data object Disconnect : PauseVPNServiceState()
}
