/*
 * Parcelable holder for a response body's optional "message" field, which stays null when missing.
 */
package com.lorrovia.sdk.android.shield.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class AtomShieldActivationResponseData (
    @SerializedName("message")
    val message: String? = null
) : Parcelable
