package com.lorrovia.sdk.android.shield

/**
 * Failure callback for the "set:tb:1:ad:0" request, passing the error to the service.
 */
internal class TbOneAdZeroFailureHandler(
    private val service: AtomShieldService
) {
    suspend operator fun invoke(err: String) {
        service.handleSocketRequestFailure(err)
    }
}
