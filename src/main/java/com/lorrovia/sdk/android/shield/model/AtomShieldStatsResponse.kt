/*
 * Wraps a status string and an optional body, read by Gson through the serialized names.
 */
package com.lorrovia.sdk.android.shield.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code, so the object can be passed between Android components.
 */
@Parcelize
data class AtomShieldStatsResponse(

    @SerializedName("status")
    val status: String,

    @SerializedName("body")
    val body: AtomShieldData?=null

) : Parcelable
