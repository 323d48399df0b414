package com.lorrovia.sdk.android.shield

/**
 * Success callback for "set:tb:0:ad:1"; the reply may be null.
 */
internal class TbZeroAdOneSuccessHandler(
    private val service: AtomShieldService
) {
    suspend operator fun invoke(data: String?) {
        service.processTBEnableResponse(data)
    }
}
