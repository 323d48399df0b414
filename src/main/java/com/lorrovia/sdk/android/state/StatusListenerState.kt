/*
 * Closed set of status events delivered to a listener; only state changes and disconnects carry
 * data.
 */
package com.lorrovia.sdk.android.state

sealed class StatusListenerState {
    data class OnStateChange(
        val state: String
    ) : StatusListenerState()

    data object OnConnected : StatusListenerState()

    data object OnPausingFromNotification : StatusListenerState()

    /**
     * Carries a flag marking whether the disconnect counts as cancelled.
     */
    data class OnDisconnected(
        val isCancelled: Boolean
    ) : StatusListenerState()
}
