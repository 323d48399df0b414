/*
 * Network kinds a NetworkData snapshot can list, several at once.
 */
package com.lorrovia.sdk.android.data.model

enum class NetworkType {
    WIFI, CELLULAR, VPN
}
