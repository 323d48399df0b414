package com.lorrovia.sdk.android

/**
 * Unlike the location listener, this callback has no default body and must be implemented.
 */
interface DisconnectedOnCOCListener {
    /**
     * Callback triggered if user disconnected on COC
     */
    fun disconnectedOnCOC()
}
