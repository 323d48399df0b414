package com.lorrovia.sdk.android.data.model;

import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

/**
 * Every API reply: {"header": {...}, "body": {...}}. Either part is null when absent.
 */
public class Envelope<T> {

    @SerializedName("header")
    @Json(name = "header")
    private Header header;

    @SerializedName("body")
    @Json(name = "body")
    private T body;

    public Header getHeader() {
        return header;
    }

    public T getBody() {
        return body;
    }
}
