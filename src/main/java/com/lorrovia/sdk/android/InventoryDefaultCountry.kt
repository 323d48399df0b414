/*
 * Holds a default country's id, name and country, with Gson and Moshi annotations naming keys of
 * the same names.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting
internal class InventoryDefaultCountry {
    @SerializedName("id")
    @Json(name = "id")
    val id: Int? = 0

    @SerializedName("name")
    @Json(name = "name")
    val name: String = ""

    @SerializedName("country")
    @Json(name = "country")
    val country: String = ""
}
