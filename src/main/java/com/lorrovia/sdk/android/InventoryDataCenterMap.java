package com.lorrovia.sdk.android;

import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

/**
 * A city's reference to a data center of the inventory, by id.
 */
class InventoryDataCenterMap {

    @SerializedName("id")
    @Json(name = "id")
    private Integer id;

    public Integer getId() {
        return id;
    }
}
