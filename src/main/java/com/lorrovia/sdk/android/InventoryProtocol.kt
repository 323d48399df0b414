/*
 * Holds one protocol entry from inventory JSON: its name, protocol string, multiport flag and
 * range, switch targets and port number. Equality and hashing use only the protocol string, so
 * sets and maps treat entries that share it as one.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class InventoryProtocol{
    @SerializedName("name")
    @field:Json(name = "name")
    var name: String? = null
    @SerializedName("protocol")
    @field:Json(name = "protocol")
    var protocol: String = ""
    /**
     * An integer flag that sits beside multiportRange, which is a nullable string.
     */
    @SerializedName("is_multiport")
    @field:Json(name = "is_multiport")
    var isMultiPort: Int = 0
    @SerializedName("multiport_range")
    @field:Json(name = "multiport_range")
    var multiportRange: String? = null
    @SerializedName("protocol_switch")
    @field:Json(name = "protocol_switch")
    var protocolSwitch:  List<InventoryProtocolSwitch>? = null
    /**
     * The key port_number fills defaultPortNumber.
     */
    @SerializedName("port_number")
    @field:Json(name = "port_number")
    var defaultPortNumber: Int = 0

    /**
     * Only protocol is compared: two "udp" entries with different ports are equal, so a HashSet
     * keeps just one of them.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        // Exact class match, so subclasses never equal an InventoryProtocol.
        if(InventoryProtocol::class.java != other?.javaClass) return false

        other as InventoryProtocol

        if(this.protocol != other.protocol) return false

        return true
    }

    /**
     * Hash uses protocol alone, matching equals, so equal objects hash the same in sets and maps.
     */
    override fun hashCode(): Int {
        return protocol.hashCode()
    }
}
