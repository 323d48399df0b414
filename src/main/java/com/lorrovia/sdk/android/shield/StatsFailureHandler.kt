package com.lorrovia.sdk.android.shield

/**
 * Failure callback for "get:stats", sharing the service's socket failure path.
 */
internal class StatsFailureHandler(
    private val service: AtomShieldService
) {
    suspend operator fun invoke(err: String) {
        service.handleSocketRequestFailure(err)
    }
}
