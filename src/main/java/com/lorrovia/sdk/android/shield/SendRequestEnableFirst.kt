/*
 * Hands a possibly null socket response unchanged to processTBEnableResponse.
 */
package com.lorrovia.sdk.android.shield

internal suspend fun AtomShieldService.sendRequestEnableFirst(message: String?) {
    processTBEnableResponse(
        response = message,
    )
}
