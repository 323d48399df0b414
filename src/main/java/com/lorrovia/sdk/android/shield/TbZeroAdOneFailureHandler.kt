/*
 * Passes the error text from a failed set:tb:0:ad:1 request to the same service failure method
 * used for set:tb:1:ad:1.
 */
package com.lorrovia.sdk.android.shield

internal class TbZeroAdOneFailureHandler(
    private val service: AtomShieldService
) {
    suspend operator fun invoke(err: String) {
        service.handleSocketRequestFailure(err)
    }
}
