/*
 * Ping result keyed by address; latency is outside the constructor, so equality ignores it.
 */
package com.lorrovia.sdk.android.data.model.ping

data class DedicatedIPServerPing(val serverAddress: String) {
    var latency: Int = 0
}
