package com.lorrovia.sdk.android

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.models.Location

/**
 * Has a default empty body, so implementers may ignore the callback.
 */
interface ConnectedLocationListener {
    /**
     * Callback delivering the connected location or an error
     *
     * @param connectedLocation           : [Location]
     * @param atomException : [AtomException]
     */
    fun onConnectedLocation(connectedLocation: Location?, atomException: AtomException?) {}
}
