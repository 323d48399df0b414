/*
 * Models one DNS entry inside an inventory protocol map, read from JSON by either Gson or Moshi
 * through matching key annotations.
 */
package com.lorrovia.sdk.android;

import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

class InventoryDns {

    @SerializedName("name")
    @Json(name = "name")
    private String name;

    @SerializedName("type")
    @Json(name = "type")
    private String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @SerializedName("configuration_version")
    @Json(name = "configuration_version")
    private String configurationVersion;

    String getConfigurationVersion() {
        return configurationVersion;
    }

    @SerializedName("acknowledgement_server")
    @Json(name = "acknowledgement_server")
    private String acknowledgementServer;

    String getAcknowledgementServer() {
        return acknowledgementServer;
    }

    /**
     * The JSON flag is numeric, and both isMultiPort() and getIsMultiPort() return this same int;
     * it stays 0 when the key is absent.
     */
    @SerializedName("is_multiport")
    @Json(name = "is_multiport")
    private int isMultiPort;

    int isMultiPort() {
        return isMultiPort;
    }

    @SerializedName("port_number")
    @Json(name = "port_number")
    private int portNumber;

    int getPortNumber() {
        return portNumber;
    }

    @SerializedName("ip_translation")
    @Json(name = "ip_translation")
    private String ipTranslation;

    public String getIpTranslation() {
        return ipTranslation;
    }

    public int getIsMultiPort() {
        return isMultiPort;
    }

    /**
     * Starts as an empty list, unlike the list fields in InventoryOvpnConfiguration and
     * InventoryProtocolMap, which start as null.
     */
    @SerializedName("tags")
    @Json(name = "tags")
    private List<String> tags = new ArrayList<String>();

    public List<String> getTags() {
        return tags;
    }
}
