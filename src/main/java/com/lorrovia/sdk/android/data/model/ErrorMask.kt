/*
 * Immutable pair of a numeric error code and its message text.
 */
package com.lorrovia.sdk.android.data.model

data class ErrorMask(
    val code: Int,
    val message: String
)
