/*
 * Holds the VPN username and password, read from JSON by either Gson or Moshi under the same key
 * names; code outside the class can only read them.
 */
package com.lorrovia.sdk.android.data.model.user

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@VisibleForTesting
@Keep
class VpnUserModel {



    @SerializedName("vpnUsername")
    @Json(name = "vpnUsername")

    var vpnUsername: String? = null
        private set

    @SerializedName("vpnPassword")
    @Json(name = "vpnPassword")
    var vpnPassword: String? = null
        private set
}
