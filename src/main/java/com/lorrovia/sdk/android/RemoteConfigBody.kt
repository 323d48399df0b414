/*
 * Wraps the remote_config JSON object; the field stays null when that key is missing.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class RemoteConfigBody {
    @SerializedName("remote_config")
    @Json(name = "remote_config")
    var remoteConfig: RemoteConfig? = null
}
