/*
 * Logs the reply of a successful disable request, which may be null, under the TBlocker tag.
 */
package com.lorrovia.sdk.android.shield

import com.lorrovia.sdk.android.common.logD

internal class DisableSuccessLogger {
    suspend operator fun invoke(data: String?) {
        logD("Disable success = $data", "TBlocker")
    }
}
