/*
 * Passes the reply of a stats request, which may be null, to the service's stats processing.
 */
package com.lorrovia.sdk.android.shield

internal class StatsResponseHandler(
    private val service: AtomShieldService
) {
    suspend operator fun invoke(data: String?) {
        service.processTBStatsResponse(data)
    }
}
