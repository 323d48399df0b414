/*
 * Holds smart-connect settings from JSON: host, dns, protocol, configuration version, tags and a
 * multiport flag. Reads of dns go through a getter that falls back to host.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventorySmartConnect {
    @SerializedName("host")
    @field:Json(name = "host")
    private var host: String = ""

    // Falls back to the host when no DNS was provided
    @SerializedName("dns")
    @field:Json(name = "dns")
    var dns: String = ""
    get() {
        // With dns "" and host "a", the getter returns "a" and stores it, so later reads return
        // "a" without the check.
        if(field == ""  && host != ""){
            field = host
        }
        return field
    }

    @SerializedName("protocol")
    @field:Json(name = "protocol")
    val protocol: String

    @SerializedName("configuration_version")
    @field:Json(name = "configuration_version")
    val configurationVersion: String? = null

    @SerializedName("tags")
    @field:Json(name = "tags")
    val tags: List<String>? = null

     @SerializedName("is_multiport")
    @field:Json(name = "is_multiport")
    var isMultiPort: Int = 0

    /**
     * protocol has no initializer, so this block gives it its starting value of an empty string.
     */
    init{
        protocol = ""
    }

}
