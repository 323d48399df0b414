/*
 * Lists the IP translation modes, where each constant's toString returns the same text as its Gson
 * serialized name, so printed and serialized forms match.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName

internal enum class IPTranslation {
    @SerializedName("auto")
    AUTO {
        override fun toString(): String {
            return "auto"
        }
    },

    @SerializedName("nat")
    NAT {
        override fun toString(): String {
            return "nat"
        }
    },

    @SerializedName("non_nat")
    NON_NAT {
        override fun toString(): String {
            return "non_nat"
        }
    }
}
