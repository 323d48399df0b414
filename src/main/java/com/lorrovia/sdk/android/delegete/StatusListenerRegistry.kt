/*
 * Receiver interface that takes StatusListenerState values through its single invoke method.
 */
package com.lorrovia.sdk.android.delegete

import com.lorrovia.sdk.android.state.StatusListenerState

interface StatusListenerRegistry {
    fun invoke(state: StatusListenerState)
}
