/*
 * Holds an OpenVPN configuration version and a list of per-protocol configurations parsed from
 * inventory JSON.
 */
package com.lorrovia.sdk.android;

import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

import java.util.List;

class InventoryOvpnConfiguration {

    @SerializedName("configuration_version")
    @Json(name = "configuration_version")
    private String configurationVersion;

    String getConfigurationVersion() {
        return configurationVersion;
    }

    /**
     * The JSON key is "protocols" while the field is singular; the field stays null unless it is
     * parsed or set through setProtocol, so readers must handle null.
     */
    @SerializedName("protocols")
    @Json(name = "protocols")
    private List<InventoryProtocolConfiguration> protocol = null;

    public List<InventoryProtocolConfiguration> getProtocol() {
        return protocol;
    }

    public void setProtocol(List<InventoryProtocolConfiguration> protocol) {
        this.protocol = protocol;
    }
}
