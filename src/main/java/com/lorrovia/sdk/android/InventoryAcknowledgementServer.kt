/*
 * Holds one acknowledgement server entry, named by its dns value and read by Gson or Moshi.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class InventoryAcknowledgementServer {
    @SerializedName("dns")
    @Json(name = "dns")
    var dns: String? = ""
}
