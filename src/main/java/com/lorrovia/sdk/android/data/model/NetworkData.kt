/*
 * Mutable connectivity snapshot; defaults to disconnected with no network types.
 */
package com.lorrovia.sdk.android.data.model

data class NetworkData(
    var isConnected: Boolean = false,
    var networkTypes: List<NetworkType> = mutableListOf()
)
