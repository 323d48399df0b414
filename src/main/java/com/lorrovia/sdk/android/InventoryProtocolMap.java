/*
 * Links a protocol name to the list of InventoryDns entries grouped under it.
 */
package com.lorrovia.sdk.android;

import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

import java.util.List;

class InventoryProtocolMap {

    @SerializedName("protocol")
    @Json(name = "protocol")
    private String protocol;

    /**
     * Null when the JSON has no "dns" key, so callers of getDns must check it.
     */
    @SerializedName("dns")
    @Json(name = "dns")
    private List<InventoryDns> dns = null;

    public List<InventoryDns> getDns() {
        return dns;
    }

    public String getProtocol() {
        return protocol;
    }
}
