/*
 * Passes a remote-config result to the callback: onError for Error, onSuccess with the untyped
 * data for Success.
 */
package com.lorrovia.sdk.android.data.remote

import com.lorrovia.sdk.android.data.AtomNetworkResult
import com.lorrovia.sdk.android.data.callbacks.Callback

internal fun notifyRemoteConfigJsonResult(
    remoteConfig: AtomNetworkResult<Any>,
    callback: Callback<Any>
) {
    when (remoteConfig) {
        is AtomNetworkResult.Error -> callback.onError(remoteConfig.exception)
        is AtomNetworkResult.Success -> callback.onSuccess(remoteConfig.data)
    }
}
