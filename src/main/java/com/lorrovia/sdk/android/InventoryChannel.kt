/*
 * Describes one channel from the inventory: its identity, display data, per-platform package
 * names, protocol mappings with a recommended protocol, country, slug and a freemium flag. Package
 * names and protocol mappings have private setters, so only deserialization fills them.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class InventoryChannel {

    @SerializedName("id")
    @Json(name = "id")
    var id: Int? = 0

    @SerializedName("name")
    @Json(name = "name")
    var name: String? = null

    @SerializedName("channel_url")
    @Json(name = "channel_url")
    var url: String? = null

    @SerializedName("order")
    @Json(name = "order")
    var order: Int? = 0

    @SerializedName("icon_url")
    @Json(name = "icon_url")
    var iconUrl: String? = null

    /**
     * Each device family has its own nullable package name field, so a null here says nothing
     * about the other two.
     */
    @SerializedName("package_name_android_tv")
    @Json(name = "package_name_android_tv")
    var packageNameAndroidTv: String? = null
        private set

    @SerializedName("package_name_android")
    @Json(name = "package_name_android")
    var packageNameAndroid: String? = null
        private set

    @SerializedName("package_name_amazon_fs")
    @Json(name = "package_name_amazon_fs")
    var packageNameAmazonFireStick: String? = null
        private set

    @SerializedName("protocols")
    @Json(name = "protocols")
    var protocolMapping: MutableList<InventoryProtocolMap>? = null
        private set

    /**
     * Non-null with an empty default, so callers check isEmpty rather than null for an unset
     * value.
     */
    @SerializedName("recommended_protocol")
    @Json(name = "recommended_protocol")
    var recommendedProtocol: String = ""

    @SerializedName("country")
    @Json(name = "country")
    var country: String = ""

    @SerializedName("slug")
    @Json(name = "slug")
    var slug: String = ""

    @SerializedName("is_freemium")
    @Json(name = "is_freemium")
    var isFreemium: Boolean = false
}
