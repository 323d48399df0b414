/*
 * Models the inventory payload as read by Gson or Moshi: a default policy, acknowledgement
 * servers, and lists of countries, cities, channels, protocols and data centers, plus account,
 * configuration and smart connect entries. Every list is nullable and starts as null, so a reader
 * must handle both a missing list and an empty one.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class InventoryBody {

    @SerializedName("reseller_id")
    @Json(name = "reseller_id")
    val resellerId: Int? = 0

    @SerializedName("is_staging")
    @Json(name = "is_staging")
    var isStaging = false

    @SerializedName("default_policy")
    @Json(name = "default_policy")
    var defaultPolicy: PolicyJsonResponse? = null

    @SerializedName("acknowledgement_servers")
    @Json(name = "acknowledgement_servers")
    var acknowledgementServer: MutableList<InventoryAcknowledgementServer>? = null

    @SerializedName("countries")
    @Json(name = "countries")
    var countries: MutableList<InventoryCountry>? = null

    @SerializedName("cities")
    @Json(name = "cities")
    var cities: MutableList<InventoryCity>? = null

    @SerializedName("channels")
    @Json(name = "channels")
    var channels: MutableList<InventoryChannel>? = null

    @SerializedName("protocols")
    @Json(name = "protocols")
    var protocols: MutableList<InventoryProtocol>? = null

    @SerializedName("data_centers")
    @Json(name = "data_centers")
    var dataCenters: MutableList<InventoryDataCenter>? = null

    /**
     * From here down the setters are private, so outside code can only read these lists as the
     * JSON library filled them, though the lists themselves stay mutable.
     */
    @SerializedName("default_account")
    @Json(name = "default_account")
    var defaultAccount: MutableList<InventoryDefaultAccount>? = null
        private set

    @SerializedName("ovpn_configuration")
    @Json(name = "ovpn_configuration")
    var ovpnConfiguration: MutableList<InventoryOvpnConfiguration>? = null
        private set

    @SerializedName("smart_connect")
    @Json(name = "smart_connect")
    var smartConnect: MutableList<InventorySmartConnect>? = null
        private set

    /**
     * Holds plain strings rather than typed entries, unlike the other lists.
     */
    @SerializedName("mixpanel_event")
    @Json(name = "mixpanel_event")
    var mpEvent: MutableList<String>? = null
        private set

    @SerializedName("default_countries")
    @Json(name = "default_countries")
    var defaultCountries: MutableList<InventoryDefaultCountry>? = null
        private set
}
