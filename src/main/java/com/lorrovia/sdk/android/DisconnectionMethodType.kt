/*
 * Names how a connection ended: automatically, manually, on COC, by cancellation or from a
 * notification. For each constant, the Gson name and the toString text equal the constant name, so
 * name(), toString() and the serialized string agree and valueOf can read any of them back.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName

enum class DisconnectionMethodType {
    @SerializedName("AutoDisconnected")
    AutoDisconnected {
        override fun toString(): String {
            return "AutoDisconnected"
        }
    },

    @SerializedName("ManualDisconnected")
    ManualDisconnected {
        override fun toString(): String {
            return "ManualDisconnected"
        }
    },

    @SerializedName("COCDisconnected")
    COCDisconnected {
        override fun toString(): String {
            return "COCDisconnected"
        }
    },

    @SerializedName("Cancelled")
    Cancelled {
        override fun toString(): String {
            return "Cancelled"
        }
    },

    @SerializedName("DisconnectedFromNotification")
    DisconnectedFromNotification {
        override fun toString(): String {
            return "DisconnectedFromNotification"
        }
    }
}
