/*
 * Carries the default VPN username and password parsed from inventory JSON; the Gson and Moshi
 * annotations name the same keys, so either library can populate it, and package-private getters
 * read it.
 */
package com.lorrovia.sdk.android;

import androidx.annotation.VisibleForTesting;

import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

@VisibleForTesting
class InventoryDefaultAccount {

    @SerializedName("vpn_username")
    @Json(name = "vpn_username")
    private String vpnUsername;

    String getVpnUsername() {
        return vpnUsername;
    }

    @SerializedName("vpn_password")
    @Json(name = "vpn_password")
    private String vpnPassword;

    String getVpnPassword() {
        return vpnPassword;
    }
}
