/*
 * Models the shield connection as four states; each is a data class, so two states compare equal
 * when their carried values match.
 */
package com.lorrovia.sdk.android.shield.states

import com.lorrovia.core.exceptions.AtomException

sealed class AtomShieldStatus {

    data class Establishing(val message: String = "") : AtomShieldStatus()
    data class Disconnected(val message: String = "") : AtomShieldStatus()
    /**
     * Error carries an AtomException rather than a message string.
     */
    data class Error(val exception : AtomException) : AtomShieldStatus()
    /**
     * Unlike the other states, Established allows a null message.
     */
    data class Established(val message: String? = "") : AtomShieldStatus()
}
