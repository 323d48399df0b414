/*
 * Parcelable carrier for the integer "counter" that Gson reads, passed to
 * AtomShieldListener.onAtomShieldDataReceived.
 */
package com.lorrovia.sdk.android.shield.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class AtomShieldData (
    @SerializedName("counter") val counter: Int
) : Parcelable
