/*
 * Holds one data center parsed from inventory JSON, along with two fields with no JSON key that
 * hold a response time and a reachability flag.
 */
package com.lorrovia.sdk.android

import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class InventoryDataCenter{
    @SerializedName("id")
    @field:Json(name = "id")
    var id: Int? = 0
    @SerializedName("name")
    @field:Json(name = "name")
    var name: String? = null
    @SerializedName("ping_ip_address")
    @field:Json(name = "ping_ip_address")
    var pingIpAddress: String? = null
    @SerializedName("host_name")
    @field:Json(name = "host_name")
    var hostName: String? = null

    var responseTime: Int = 0

    var reachable: Boolean = false

    /**
     * Equality rests on id alone, so entries that differ only in responseTime or reachable compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return this.id == (other as InventoryDataCenter).id
    }

    /**
     * A null id hashes to 0; two null ids are also equal, so the hash stays consistent with
     * equals.
     */
    override fun hashCode(): Int {
        return this.id ?: 0
    }

}
