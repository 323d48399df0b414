/*
 * Lists the pause lengths offered for the VPN, each with its minutes and a readable label from
 * toString. SerializedName keeps the JSON names used by Gson equal to the constant names.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName

enum class PauseVPNTimer(val timeInMinutes: Int) {
    @SerializedName("MINUTES_5")
    MINUTES_5(5) {
        override fun toString(): String {
            return "5 minutes"
        }
    },

    @SerializedName("MINUTES_10")
    MINUTES_10(10) {
        override fun toString(): String {
            return "10 minutes"
        }
    },

    @SerializedName("MINUTES_15")
    MINUTES_15(15) {
        override fun toString(): String {
            return "15 minutes"
        }
    },

    @SerializedName("MINUTES_30")
    MINUTES_30(30) {
        override fun toString(): String {
            return "30 minutes"
        }
    },

    @SerializedName("MINUTES_60")
    MINUTES_60(60) {
        override fun toString(): String {
            return "60 minutes"
        }
    },

    /**
     * The -1 fails the service's timeInMinutes > 0 check, so no automatic resume is scheduled.
     */
    @SerializedName("MANUAL")
    MANUAL(-1) {
        override fun toString(): String {
            return "manual"
        }
    }
}
