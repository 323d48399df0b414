/*
 * Internal JSON body carrying a list of InventoryProtocol entries under the protocols key.
 */
package com.lorrovia.sdk.android.data.model.protocol

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.lorrovia.sdk.android.InventoryProtocol
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

@Keep
@VisibleForTesting
internal class ProtocolBody {

    @SerializedName("protocols")
    @Json(name = "protocols")
    @Expose
    var protocols: List<InventoryProtocol>? = null
        /**
         * Only code in this module can assign the list.
         */
        internal set
}
