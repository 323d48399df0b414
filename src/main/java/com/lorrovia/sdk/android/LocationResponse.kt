/*
 * Holds a location lookup reply for Gson or Moshi: client IP, country, city and server. Each field
 * is nullable and bound to the JSON key named in its annotations.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.lorrovia.core.models.Server
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal class LocationResponse {
    @SerializedName("ip")
    @Json(name = "ip")
    var ip: ClientIP? = null

    @SerializedName("country")
    @Json(name = "country")
    var country: InventoryCountry? = null

    @SerializedName("city")
    @Json(name = "city")
    var city: InventoryCity? = null

    @SerializedName("server")
    @Json(name = "server")
    var server: Server? = null

    internal class ClientIP {
        /**
         * Starts as an empty string, not null, when the object is built through its constructor.
         */
        @SerializedName("client_ip")
        @Json(name = "client_ip")
        var clientIP: String? = ""
    }
}
