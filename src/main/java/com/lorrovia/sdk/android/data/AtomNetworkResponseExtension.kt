/*
 * Turns Retrofit responses into AtomNetworkResult values. Both functions report a non-2xx status,
 * or a 2xx reply with no body, as an AtomAPIException that carries the HTTP code; only
 * processResponse also checks the Envelope header.
 */
package com.lorrovia.sdk.android.data

import com.lorrovia.core.exceptions.AtomAPIException
import com.lorrovia.sdk.android.data.model.Envelope

import retrofit2.Response

internal fun <T : Any> Response<Envelope<T>>.processResponse(): AtomNetworkResult<T> {
    return if (this.isSuccessful) {
        val body = this.body()
        if (body != null) {
            // Only header code 1 counts as success. Any other value, such as 0 or 2, becomes an
            // error with the envelope's own code and message, even on HTTP 200.
            if (body.header.code == 1) {
                AtomNetworkResult.Success(body.body)
            } else {
                AtomNetworkResult.Error(AtomAPIException(body.header.code, body.header.message, null))
            }
        } else {
            AtomNetworkResult.Error(AtomAPIException(this.code(), this.message(), null))
        }
    } else {
        AtomNetworkResult.Error(
            AtomAPIException(
                this.code(),
                "Something went wrong, code: ${this.code()} : ${this.errorBody()}",
                null
            )
        )
    }
}

/**
 * Used for endpoints whose body is not wrapped in an Envelope, so any non-null 2xx body is
 * returned as is.
 */
internal fun <T : Any> Response<T>.processRawResponse(): AtomNetworkResult<T> {
    return if (this.isSuccessful) {
        val body = this.body()
        if (body != null) {
            AtomNetworkResult.Success(body)
        } else {
            AtomNetworkResult.Error(AtomAPIException(this.code(), this.message(), null))
        }
    } else {
        AtomNetworkResult.Error(
            AtomAPIException(
                this.code(),
                "Something went wrong, code: ${this.code()} : ${this.errorBody()}",
                null
            )
        )
    }
}
