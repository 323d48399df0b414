/*
 * Top-level inventory reply made of a header and an InventoryBody; only the body has a getter, so
 * callers read inventory through getBody().
 */
package com.lorrovia.sdk.android;

import com.lorrovia.sdk.android.data.model.Header;
import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

class InventoryResponse {
    @SerializedName("header")
    @Json(name = "header")
    private Header header;

    @SerializedName("body")
    @Json(name = "body")
    private InventoryBody body;

    public InventoryBody getBody() {
        return body;
    }
}
