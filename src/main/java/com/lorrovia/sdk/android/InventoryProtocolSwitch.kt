/*
 * Holds one protocol string that an InventoryProtocol lists as a switch target.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventoryProtocolSwitch {
    @SerializedName("protocol")
    @field:Json(name = "protocol")
    var protocol: String? = ""
}
