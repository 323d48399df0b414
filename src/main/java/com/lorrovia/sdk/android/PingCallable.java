/*
 * Pings one data center's ping address over ICMP and records the outcome on that same
 * InventoryDataCenter object, which it returns. Success sets the data center reachable and stores
 * the round-trip time. An interrupted thread, an empty address, a failed reply or any exception
 * marks it unreachable.
 */
package com.lorrovia.sdk.android;

import android.text.TextUtils;

import java.util.concurrent.Callable;

import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;

class PingCallable implements Callable<InventoryDataCenter> {

    private final InventoryDataCenter dataCenter;
    /**
     * call builds and uses its own local request, which shadows this shared one, so concurrent
     * calls never share a request.
     */
    private static final IcmpPingRequest request = IcmpPingUtil.createIcmpPingRequest();

    PingCallable(InventoryDataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    @Override
    public InventoryDataCenter call() {
        try {
            IcmpPingRequest request = IcmpPingUtil.createIcmpPingRequest();
            request.setTimeout(1000);
            request.setPacketSize(24);
            // An interrupted thread, for example after Future.cancel(true), skips the ping
            // entirely.
            if (Thread.currentThread().isInterrupted())
                dataCenter.setReachable(false);
            else {
                if (!TextUtils.isEmpty(dataCenter.getPingIpAddress())) {
                    request.setHost(dataCenter.getPingIpAddress());
                    IcmpPingResponse response = IcmpPingUtil.executePingRequest(request);
                    if (response.getSuccessFlag()) {
                        dataCenter.setReachable(true);
                        dataCenter.setResponseTime(response.getRtt());
                    } else
                        dataCenter.setReachable(false);
                } else
                    dataCenter.setReachable(false);
            }
        } catch (Exception e) {
            dataCenter.setReachable(false);
        }
        return dataCenter;
    }
}
