/*
 * Describes one city from the inventory, with its country link, data center and protocol mappings,
 * a recommended protocol, feature tags, coordinates and a freemium flag. Mappings and coordinates
 * have private setters, so only deserialization sets them.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class InventoryCity {
    @SerializedName("id")
    @Json(name = "id")
    var id = 0

    @SerializedName("name")
    @Json(name = "name")
    var name: String? = null

    @SerializedName("country_id")
    @Json(name = "country_id")
    var countryId: Int? = 0

    @SerializedName("country")
    @Json(name = "country")
    var country: String? = null

    @SerializedName("data_centers")
    @Json(name = "data_centers")
    var dataCentersMapping: MutableList<InventoryDataCenterMap>? = null
        private set

    @SerializedName("protocols")
    @Json(name = "protocols")
    var protocolMapping: MutableList<InventoryProtocolMap>? = null
        private set

    @SerializedName("recommended_protocol")
    @Json(name = "recommended_protocol")
    var recommendedProtocol: String = ""

    /**
     * Starts as an empty mutable list rather than null, so it can be iterated without a null check
     * when the default is kept.
     */
    @SerializedName("features")
    @Json(name = "features")
    var supportedFeatures: MutableList<String> = mutableListOf()

    /**
     * Numeric, unlike the text coordinates in IP2LocationResponse, so no parsing is needed; both
     * coordinates default to 0.0 until filled.
     */
    @SerializedName("latitude")
    @Json(name = "latitude")
    var latitude: Double = 0.0
        private set

    @SerializedName("longitude")
    @Json(name = "longitude")
    var longitude: Double = 0.0
        private set

    @SerializedName("is_freemium")
    @Json(name = "is_freemium")
    var isFreemium: Boolean = false
}
