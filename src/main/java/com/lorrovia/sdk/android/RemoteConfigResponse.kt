/*
 * Maps a response's header and body; only body is readable outside the class, its setter is
 * private, and either stays null if absent.
 */
package com.lorrovia.sdk.android

import com.lorrovia.sdk.android.data.model.Header
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class RemoteConfigResponse {
    @SerializedName("header")
    @Json(name = "header")
    private var header: Header? = null

    @SerializedName("body")
    @Json(name = "body")
    var body: RemoteConfigBody? = null
        private set

}
