/*
 * Hands the failure message unchanged to handleSocketRequestFailure as its request.
 */
package com.lorrovia.sdk.android.shield

internal suspend fun AtomShieldService.sendRequestFailureFirst(message: String) {

    handleSocketRequestFailure(
        request = message,
    )
}
