package com.lorrovia.sdk.android.data.model.speedtest;

import com.lorrovia.sdk.android.data.model.Header;
import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Body of the speed test reply: the servers to dial, best first. The reply's header is set on it
 * after parsing.
 */
public class SpeedTestBody {

    @SerializedName("servers")
    @Json(name = "servers")
    private LinkedList<Server> servers;

    private Header header;

    public Queue<Server> getServerQueue() {
        return servers;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }
}
