/*
 * Wraps a reply with a header and a body; outside code can read body but cannot assign it, and
 * header has no accessor.
 */
package com.lorrovia.sdk.android

import com.lorrovia.sdk.android.data.model.Header
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class MultipleDedicatedDNSResponse {

    @SerializedName("header")
    @Json(name = "header")
    private var header: Header? = null

    @SerializedName("body")
    @Json(name = "body")
    var body: MultipleDedicatedDNSBody? = null
        private set
}
