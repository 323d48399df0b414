/*
 * Logs the error text of a failed disable request under the TBlocker tag.
 */
package com.lorrovia.sdk.android.shield

import com.lorrovia.sdk.android.common.logD

internal class DisableFailureLogger {
    suspend operator fun invoke(err: String) {
        logD("Disable failed = $err", "TBlocker")
    }
}
