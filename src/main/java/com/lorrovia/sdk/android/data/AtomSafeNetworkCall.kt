/*
 * Runs a network call and converts any thrown Exception into AtomNetworkResult.Error with code 0,
 * a localized message and the original cause.
 */
package com.lorrovia.sdk.android.data

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.sdk.android.common.Utils

internal suspend inline fun <T> safeApiCall(
    crossinline call: suspend () -> AtomNetworkResult<T>
): AtomNetworkResult<T> {
    return try {
        call()
    } catch (exception: Exception) {
        exception.printStackTrace()
        AtomNetworkResult.Error(AtomException(0, Utils.getLocalizedMessage(exception), exception))
    }
}

/**
 * This is the blocking counterpart, for callers outside a coroutine, and it handles exceptions in
 * the same way.
 */
internal inline fun <T> safeApiCallSync(
    call: () -> AtomNetworkResult<T>
): AtomNetworkResult<T> {
    return try {
        call()
    } catch (exception: Exception) {
        exception.printStackTrace()
        AtomNetworkResult.Error(AtomException(0, Utils.getLocalizedMessage(exception), exception))
    }
}
