/*
 * Country record; Gson maps isoCode to the JSON field iso_code, and timestamp, protocols, tags and
 * speed default to zero or empty.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName

data class Country(
        @SerializedName("iso_code") val isoCode: String,
        val name: String,
        val timestamp: Long = 0,
        val protocol: List<String> = mutableListOf(),
        val tag: List<String> = mutableListOf(),
        val baseSpeed: Double = 0.00
)
