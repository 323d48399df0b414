/*
 * JSON body holding a list of event strings under one key, mapped the same way by Gson and Moshi.
 */
package com.lorrovia.sdk.android.data.model.mixpanel

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@Keep
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class MPBody {

    /**
     * Stays null when the JSON lacks this key.
     */
    @SerializedName("mixpanel_event")
    @Json(name = "mixpanel_event")
    val mpEvent: List<String>? = null
}
