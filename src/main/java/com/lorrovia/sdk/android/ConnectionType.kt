/*
 * Lists the ways a connection can be chosen. For all but the last constant, the Gson name in
 * @SerializedName matches the toString text, so the value reads the same in JSON and as plain
 * text.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName

enum class ConnectionType {
    @SerializedName("PSK")
    PSK {
        override fun toString(): String {
            return "PSK"
        }
    },

    @SerializedName("Country")
    COUNTRY {
        override fun toString(): String {
            return "Country"
        }
    },

    @SerializedName("City")
    CITY {
        override fun toString(): String {
            return "City"
        }
    },

    @SerializedName("Channel")
    CHANNEL {
        override fun toString(): String {
            return "Channel"
        }
    },

    @SerializedName("SmartConnect")
    SMART_CONNECT {
        override fun toString(): String {
            return "SmartConnect"
        }
    },

    @SerializedName("Manual")
    MANUAL {
        override fun toString(): String {
            return "Manual"
        }
    },

    @SerializedName("ManualWithConfig")
    MANUAL_WITH_CONFIG {
        override fun toString(): String {
            return "ManualWithConfig"
        }
    },

    @SerializedName("ManualWithDedicatedDNS")
    MANUAL_WITH_DEDICATED_DNS {
        override fun toString(): String {
            return "ManualWithDedicatedDNS"
        }
    },
    /**
     * Here the two differ: Gson writes and reads DedicatedVPS, while toString gives
     * ManualWithDedicatedVPS, so code that matches either string must use the right one.
     */
    @SerializedName("DedicatedVPS")
    MANUAL_WITH_DEDICATED_VPS {
        override fun toString(): String {
            return "ManualWithDedicatedVPS"
        }
    }
}
