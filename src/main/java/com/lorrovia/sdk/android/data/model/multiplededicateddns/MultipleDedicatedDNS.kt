/*
 * Mutable JSON model of one dedicated DNS host, its protocol, server type, validation flag and
 * nested Configuration list, with Gson and Moshi given matching key names.
 */
package com.lorrovia.sdk.android.data.model.multiplededicateddns

import androidx.annotation.Keep
import com.lorrovia.sdk.android.data.model.verifyhost.Configuration
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@Keep
class MultipleDedicatedDNS {

    @SerializedName("host")
    @Json(name = "host")
    var host: String? = null

    /**
     * Defaults to an empty string, unlike host and serverType, which default to null.
     */
    @SerializedName("protocol")
    @Json(name = "protocol")
    var protocol: String? = ""

    /**
     * The property isValidated maps to the JSON key validated and defaults to false.
     */
    @SerializedName("validated")
    @Json(name = "validated")
    var isValidated: Boolean = false

    @SerializedName("server_type")
    @Json(name = "server_type")
    var serverType: String? = null

    /**
     * Null, not empty, when no configurations are set.
     */
    @SerializedName("configurations")
    @Json(name = "configurations")
    var configurations: List<Configuration>? = null
}
