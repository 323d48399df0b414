package com.lorrovia.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server of a connected location, as the backend reports it.
 */
public class Server {

    @SerializedName("host")
    private String host;

    @SerializedName("protocol")
    private String protocol;

    public String getHost() {
        return host;
    }

    public String getProtocol() {
        return protocol;
    }
}
