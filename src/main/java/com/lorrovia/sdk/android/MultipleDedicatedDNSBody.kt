/*
 * Models the body of a multiple dedicated DNS reply: a username, a device type and a host list,
 * bound to snake_case JSON keys for Gson and Moshi.
 */
package com.lorrovia.sdk.android

import com.lorrovia.sdk.android.data.model.multiplededicateddns.MultipleDedicatedDNS
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class MultipleDedicatedDNSBody {

    @SerializedName("username")
    @Json(name = "username")
    var username: String? = null

    @SerializedName("device_type")
    @Json(name = "device_type")
    var deviceType: String? = ""

    @SerializedName("hosts")
    @Json(name = "hosts")
    var hosts: List<MultipleDedicatedDNS>? = null

}
