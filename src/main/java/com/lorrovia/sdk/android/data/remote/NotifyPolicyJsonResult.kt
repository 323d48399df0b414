/*
 * Passes a policy result to the callback: onError receives the exception on Error, and onSuccess
 * receives the PolicyJsonResponse on Success.
 */
package com.lorrovia.sdk.android.data.remote

import com.lorrovia.sdk.android.PolicyJsonResponse
import com.lorrovia.sdk.android.data.AtomNetworkResult
import com.lorrovia.sdk.android.data.callbacks.Callback

internal fun notifyPolicyJsonResult(
    policyJson: AtomNetworkResult<PolicyJsonResponse>,
    callback: Callback<PolicyJsonResponse>
) {
    when (policyJson) {
        is AtomNetworkResult.Error -> callback.onError(policyJson.exception)
        is AtomNetworkResult.Success -> callback.onSuccess(policyJson.data)
    }
}
