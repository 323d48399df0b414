/*
 * Lists the two filter modes; @SerializedName gives Gson the lowercase JSON value, and each
 * toString returns that same lowercase text.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName

enum class ServerFilterType {
    @SerializedName("include")
    INCLUDE {
        override fun toString(): String {
            return "include"
        }
    },

    @SerializedName("exclude")
    EXCLUDE {
        override fun toString(): String {
            return "exclude"
        }
    }
}
