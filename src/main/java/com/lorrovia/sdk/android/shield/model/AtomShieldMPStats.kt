/*
 * Holds socket address, response and error details for a shield connection, together with a list
 * of shield features.
 */
package com.lorrovia.sdk.android.shield.model

import com.lorrovia.sdk.android.shield.states.AtomShieldFeature

/**
 * Defaults differ: socketIP starts empty, the response and error messages start null, and the port
 * is kept as text.
 */
data class AtomShieldMPStats(
    val socketIP: String? = "",
    val socketPort: String = "0",
    val socketResponse: String? = null,
    val socketErrorCode: Int = 0,
    val socketErrorMessage: String? = null,
    val socketErrorInnerMessage: String? = null,
    val featureType: List<AtomShieldFeature>? = mutableListOf()
)
