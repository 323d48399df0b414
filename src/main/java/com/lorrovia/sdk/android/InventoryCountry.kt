/*
 * Holds one country entry from inventory JSON, with Gson and Moshi annotations naming the same
 * keys so either library can fill it. Nested lists are read into InventoryDataCenter and
 * InventoryProtocolMap objects, and numeric and text fields start at zero or empty values when a
 * key is absent.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import java.util.ArrayList

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class InventoryCountry {
    @SerializedName("id")
    @field:Json(name = "id")
    var id: Int? = 0
    @SerializedName("name")
    @field:Json(name = "name")
    var name: String? = null
    @SerializedName("country")
    @field:Json(name = "country")
    var country: String = ""
    @SerializedName("slug")
    @field:Json(name = "slug")
    var slug: String = ""
    @SerializedName("iso_code")
    @field:Json(name = "iso_code")
    val isoCode: String? = null
    @SerializedName("latitude")
    @field:Json(name = "latitude")
    val latitude:Double =0.0
    @SerializedName("longitude")
    @field:Json(name = "longitude")
    val longitude: Double =0.0
    /**
     * The key is_smart_dns maps to a differently named property and arrives as an integer flag, so
     * a rename must keep both annotations.
     */
    @SerializedName("is_smart_dns")
    @field:Json(name = "is_smart_dns")
    var isSmartDialingSupported: Int = 0
    @SerializedName("data_centers")
    @field:Json(name = "data_centers")
    var dataCentersMapping: List<InventoryDataCenter>? = null
     @SerializedName("protocols")
    @field:Json(name = "protocols")
    val protocolMapping: List<InventoryProtocolMap>? = null
    @SerializedName("latency")
    @field:Json(name = "latency")
    var latency: Int = 0
    /**
     * This flag is an Int, unlike the Boolean isFreemium below, so callers test it against a
     * number.
     */
    @SerializedName("is_virtual")
    @field:Json(name = "is_virtual")
    var isVirtual: Int = 0
    @SerializedName("rank")
    @field:Json(name = "rank")
    var rank: Int = 0

    @SerializedName("recommended_protocol")
    @field:Json(name = "recommended_protocol")
    var recommendedProtocol: String = ""

    @SerializedName("features")
    @field:Json(name = "features")
    var supportedFeatures:  List<String> = ArrayList()

    @SerializedName("is_freemium")
    @field:Json(name = "is_freemium")
    var isFreemium: Boolean = false
}
