package com.lorrovia.sdk.android.data.model;

import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

/**
 * Status part of every API reply: code 1 is success, any other code is the backend's error.
 */
public class Header {

    @SerializedName("code")
    @Json(name = "code")
    private int code;

    @SerializedName("message")
    @Json(name = "message")
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
