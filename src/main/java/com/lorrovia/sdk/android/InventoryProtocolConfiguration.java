/*
 * Pairs a protocol name with a configuration string and an integer number parsed from inventory
 * JSON.
 */
package com.lorrovia.sdk.android;

import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

class InventoryProtocolConfiguration {
    /**
     * A primitive int, so a missing "number" key reads as 0.
     */
    @SerializedName("number")
    @Json(name = "number")
    private int number;

    public int getNumber() {
        return number;
    }

    @SerializedName("configuration")
    @Json(name = "configuration")
    private String configuration;

    public String getConfiguration() {
        return configuration;
    }

    @SerializedName("protocol")
    @Json(name = "protocol")
    private String protocol;

    public String getProtocol() {
        return protocol;
    }

}
