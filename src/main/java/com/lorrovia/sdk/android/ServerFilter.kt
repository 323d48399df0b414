/*
 * Pairs a nasIdentifier with an include or exclude ServerFilterType, serialized under the keys
 * nasidentifier and type; both stay mutable after construction.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class ServerFilter(nasIdentifier: String, filterType: ServerFilterType) {
    @SerializedName("nasidentifier")
    @Json(name = "nasidentifier")
    var nasIdentifier = nasIdentifier

    @SerializedName("type")
    @Json(name = "type")
    var filterType: ServerFilterType =
        filterType

}
