/*
 * Passes the error text from a failed set:tb:1:ad:1 request to the service's request-failure
 * handling.
 */
package com.lorrovia.sdk.android.shield

internal class TbOneAdOneFailureHandler(
    private val service: AtomShieldService
) {

    suspend operator fun invoke(err: String) {
        service.handleSocketRequestFailure(err)
    }
}
