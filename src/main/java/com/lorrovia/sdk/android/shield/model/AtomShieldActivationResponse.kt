/*
 * Holds a Gson-parsed reply with a required "status" string and an optional "body" that stays null
 * when absent, and is Parcelable.
 */
package com.lorrovia.sdk.android.shield.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class AtomShieldActivationResponse (
    @SerializedName("status")
    val status: String,
    @SerializedName("body")
    val body: AtomShieldActivationResponseData? = null
) : Parcelable
