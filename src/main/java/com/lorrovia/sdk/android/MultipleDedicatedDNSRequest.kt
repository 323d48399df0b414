/*
 * A request payload carrying a username, a device type and a list of host entries, with JSON keys
 * named for Gson and Moshi.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class MultipleDedicatedDNSRequest {

    @SerializedName("username")
    @Json(name = "username")
    var username: String? = null

    @SerializedName("device_type")
    @Json(name = "device_type")
    var deviceType: String? = ""

    @SerializedName("hosts")
    @Json(name = "hosts")
    var hosts: List<DedicatedDNSRequest>? = null

    /**
     * Host entries carry no name annotations, so their JSON keys are the property names as
     * written.
     */
    class DedicatedDNSRequest {
        var host: String? = ""
        var protocol: String? = null
        var sClientPublicKey: String? = null
        var sDedicatedIp: String? = null
    }
}
