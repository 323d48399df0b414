package com.lorrovia.sdk.android;

import android.os.Handler;
import android.os.Looper;

import com.lorrovia.core.models.DataCenter;
import com.lorrovia.sdk.android.data.model.ping.DedicatedIPServerPing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Pings data centers and dedicated servers through PingCallable on background threads and
 * reports the results on the main thread. A ping writes its result into the data center object
 * itself (reachable flag and response time).
 */
class PingManager {

    private static final int MAX_PARALLEL_PINGS = 16;
    private static final long PING_ALL_TIMEOUT_SECONDS = 10;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pings every data center of the map and returns the same map, its entries now measured.
     */
    void doPingOnAllDataCenters(final HashMap<Integer, InventoryDataCenter> dataCenters,
                                final PingContract.AllDataCentersPing callback) {
        executor.execute(() -> {
            try {
                pingAll(dataCenters.values());
                mainHandler.post(() -> callback.onSuccess(dataCenters));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onPingError(String.valueOf(e.getMessage())));
            }
        });
    }

    /**
     * Pings the data centers, copies their results into the manager's data center inventory, sets
     * each country's latency to its fastest reachable data center (0 when none answered) and
     * returns the countries sorted by latency, unmeasured ones last.
     */
    void doPingOnAllDataCenters(final AtomManager atomManager,
                                final HashMap<Integer, InventoryDataCenter> dataCenters,
                                final List<InventoryCountry> countries,
                                final PingContract.AllCountryPing callback) {
        executor.execute(() -> {
            try {
                pingAll(dataCenters.values());
                mainHandler.post(() -> {
                    try {
                        if (atomManager.mInventoryDataCenterList != null) {
                            for (InventoryDataCenter inventoryDataCenter : atomManager.mInventoryDataCenterList) {
                                InventoryDataCenter measured = inventoryDataCenter != null ? dataCenters.get(inventoryDataCenter.getId()) : null;
                                if (measured != null) {
                                    inventoryDataCenter.setReachable(measured.getReachable());
                                    inventoryDataCenter.setResponseTime(measured.getResponseTime());
                                }
                            }
                        }
                        for (InventoryCountry country : countries) {
                            country.setLatency(getFastestResponseTime(country.getDataCentersMapping(), dataCenters));
                        }
                        callback.onSuccess(atomManager.offlineInventoryProvider.getSortedCountriesList(countries));
                    } catch (Exception e) {
                        callback.onPingError(String.valueOf(e.getMessage()));
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> callback.onPingError(String.valueOf(e.getMessage())));
            }
        });
    }

    /**
     * Pings the server address once and reports its round trip time as the latency.
     */
    void doPingDedicatedServer(final DedicatedIPServerPing dedicatedIPServerPing,
                               final PingContract.DedicatedServerPing callback) {
        executor.execute(() -> {
            InventoryDataCenter server = new InventoryDataCenter();
            server.setPingIpAddress(dedicatedIPServerPing.getServerAddress());
            new PingCallable(server).call();
            mainHandler.post(() -> {
                if (server.getReachable()) {
                    dedicatedIPServerPing.setLatency(server.getResponseTime());
                    callback.onSuccess(dedicatedIPServerPing);
                } else {
                    callback.onPingError(dedicatedIPServerPing.getServerAddress() + " did not answer the ping");
                }
            });
        });
    }

    /**
     * @return the ids of the data centers, measured ones first from fastest to slowest, then the
     * unmeasured ones in their given order
     */
    int[] getSortedDataCenters(List<DataCenter> dataCenters) {
        List<DataCenter> sorted = new ArrayList<>();
        for (DataCenter dataCenter : dataCenters) {
            if (dataCenter != null && dataCenter.getId() != null) {
                sorted.add(dataCenter);
            }
        }
        Collections.sort(sorted, (a, b) -> compareResponseTimes(a.getResponseTime(), b.getResponseTime()));
        int[] ids = new int[sorted.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = sorted.get(i).getId();
        }
        return ids;
    }

    /**
     * Same order as getSortedDataCenters, for inventory data centers.
     */
    int[] getSortedDataCentersFromInventory(List<InventoryDataCenter> dataCenters) {
        List<InventoryDataCenter> sorted = new ArrayList<>();
        for (InventoryDataCenter dataCenter : dataCenters) {
            if (dataCenter != null && dataCenter.getId() != null) {
                sorted.add(dataCenter);
            }
        }
        Collections.sort(sorted, (a, b) -> compareResponseTimes(a.getResponseTime(), b.getResponseTime()));
        int[] ids = new int[sorted.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = sorted.get(i).getId();
        }
        return ids;
    }

    /**
     * A response time of 0 or less means not measured and sorts after every measured one.
     */
    private static int compareResponseTimes(int a, int b) {
        if (a <= 0 || b <= 0) {
            return Boolean.compare(a <= 0, b <= 0);
        }
        return Integer.compare(a, b);
    }

    private static int getFastestResponseTime(List<InventoryDataCenter> mapping,
                                              HashMap<Integer, InventoryDataCenter> measured) {
        int fastest = 0;
        if (mapping != null) {
            for (InventoryDataCenter item : mapping) {
                InventoryDataCenter dataCenter = item != null ? measured.get(item.getId()) : null;
                if (dataCenter != null && dataCenter.getReachable() && dataCenter.getResponseTime() > 0
                        && (fastest == 0 || dataCenter.getResponseTime() < fastest)) {
                    fastest = dataCenter.getResponseTime();
                }
            }
        }
        return fastest;
    }

    /**
     * Runs the pings in parallel and waits for them; a ping not finished within the time limit is
     * cancelled and its data center keeps the result it had before.
     */
    private static void pingAll(Collection<InventoryDataCenter> dataCenters) throws InterruptedException {
        if (dataCenters.isEmpty()) {
            return;
        }
        List<PingCallable> pings = new ArrayList<>();
        for (InventoryDataCenter dataCenter : dataCenters) {
            if (dataCenter != null) {
                pings.add(new PingCallable(dataCenter));
            }
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(MAX_PARALLEL_PINGS, pings.size())));
        try {
            pool.invokeAll(pings, PING_ALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } finally {
            pool.shutdownNow();
        }
    }
}
