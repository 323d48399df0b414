/*
 * Holds a call's outcome as either data or an AtomException.
 */
package com.lorrovia.sdk.android.data

import com.lorrovia.core.exceptions.AtomException

sealed class AtomNetworkResult<out T> {
    data class Success<out T : Any>(val data: T) : AtomNetworkResult<T>()
    /**
     * Because Error extends AtomNetworkResult<Nothing>, covariance lets it stand for any
     * AtomNetworkResult<T>.
     */
    data class Error(val exception: AtomException) : AtomNetworkResult<Nothing>()

    fun isSuccess() = this is Success<*>
    fun isFailure() = this is Error
}
