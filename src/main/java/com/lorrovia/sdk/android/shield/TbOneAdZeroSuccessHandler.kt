package com.lorrovia.sdk.android.shield

/**
 * Success callback for "set:tb:1:ad:0"; the reply may be null.
 */
internal class TbOneAdZeroSuccessHandler(
    private val service: AtomShieldService
) {
    suspend operator fun invoke(data: String?) {
        service.processTBEnableResponse(data)
    }
}
