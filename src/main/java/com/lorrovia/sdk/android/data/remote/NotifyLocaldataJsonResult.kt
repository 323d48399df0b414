/*
 * Passes a local-data result to the callback: onError with the exception for Error, onSuccess with
 * the data for Success.
 */
package com.lorrovia.sdk.android.data.remote

import com.lorrovia.sdk.android.data.AtomNetworkResult
import com.lorrovia.sdk.android.data.callbacks.Callback

internal fun notifyLocaldataJsonResult(
    localdata: AtomNetworkResult<Any>,
    callback: Callback<Any>
) {
    when (localdata) {
        is AtomNetworkResult.Error -> {
            callback.onError(localdata.exception)
        }

        is AtomNetworkResult.Success -> {
            callback.onSuccess(localdata.data)
        }
    }
}
