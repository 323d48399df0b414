/*
 * Holds one IP geolocation lookup result, filled by Gson or Moshi through the matching key
 * annotations on each field, and reports whether its text coordinates form a usable position.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.lorrovia.sdk.android.common.isValidLatLang
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class IP2LocationResponse {

    @SerializedName("ip")
    @Json(name = "ip")
    var ip: String = ""

    @SerializedName("city")
    @Json(name = "city")
    var city: String? = ""

    @SerializedName("country")
    @Json(name = "country")
    var country: String? = ""

    @SerializedName("iso2")
    @Json(name = "iso2")
    var iso2: String = ""

    @SerializedName("isp")
    @Json(name = "isp")
    var isp: String = ""

    @SerializedName("latitude")
    @Json(name = "latitude")
    var latitude: String = ""

    @SerializedName("longitude")
    @Json(name = "longitude")
    var longitude: String = ""

    /**
     * Checks if the current location contains a valid coordinates.
     */
    fun isLatLngAvailable(): Boolean {
        try {
            if (this.latitude.isBlank()) return false
            if (this.longitude.isBlank()) return false
            if (!isValidLatLang(this.latitude.toDouble(), this.longitude.toDouble())) return false
        } catch (_: Exception) {
            return false
        }
        return true
    }
}
