/*
 * Describes a host check: a username, a protocol and a list of Configuration entries, each bound
 * to the same JSON key for Gson and Moshi.
 */
package com.lorrovia.sdk.android.data.model.verifyhost

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@Keep
class VerifyHost {


    @SerializedName("username")
    @Json(name = "username")
    var username: String? = null

    @SerializedName("protocol")
    @Json(name = "protocol")
    var protocol: String? = ""

    @SerializedName("configurations")
    @Json(name = "configurations")
    var configurations: List<Configuration>? = null

}
