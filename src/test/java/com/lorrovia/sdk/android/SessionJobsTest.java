package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.Location;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.model.ping.DedicatedIPServerPing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One IKEv2 session: observe it, query it, end it. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    static class LocationRecorder implements ConnectedLocationListener {
        final List<String> log = new CopyOnWriteArrayList<>();

        @Override
        public void onConnectedLocation(Location location, AtomException e) {
            log.add((location == null ? "null" : location.getCountry().getCountry()) + ":" + e.getCode());
        }
    }

    @Test
    public void connectedSessionIsObservedQueriedAndEnded() throws Exception {
        SdkTestSupport android = new SdkTestSupport().start();
        AtomManager manager = android.manager;
        // No identity, then an invalid one
        List<Integer> codes = new CopyOnWriteArrayList<>();
        manager.getLastConnectionDetails(callback(d -> { }, e -> codes.add(e.getCode())));
        manager.setVPNCredentials(new VPNCredentials("", "user-pass-0001"));
        manager.getLastConnectionDetails(callback(d -> { }, e -> codes.add(e.getCode())));
        // No server address; a dedicated IP server answers the ping
        manager.pingDedicatedIPServer(new DedicatedIPServerPing(""), callback(p -> { }, e -> codes.add(e.getCode())));
        assertEquals(Arrays.asList(5008, 5006, 5126), codes);
        DedicatedIPServerPing[] pinged = new DedicatedIPServerPing[1];
        manager.pingDedicatedIPServer(new DedicatedIPServerPing("127.0.0.41"), callback(p -> pinged[0] = p, e -> { throw new AssertionError(e.getCode()); }));
        assertTrue(android.run(() -> pinged[0] != null));
        assertTrue(pinged[0].getLatency() >= 0);
        android.credentials();
        // No VPN type yet: no IP, nothing raised
        assertEquals("", manager.getConnectedIp(android.app));
        assertNull(manager.getConnectedTime(android.app));
        // No location while not connected
        AtomException[] notConnected = new AtomException[1];
        manager.getConnectedLocation(callback(l -> { }, e -> notConnected[0] = e));
        assertEquals(5102, notConnected[0].getCode());

        LocationRecorder locations = new LocationRecorder();
        AtomManager.addConnectedLocationListener(locations);
        android.connect();

        // The listener hears the exit location 3 s after connect; so does a direct request
        assertTrue(locations.log.toString(), android.run(() -> !locations.log.isEmpty()));
        assertEquals(Collections.singletonList("US:0"), locations.log);
        Location[] located = new Location[1];
        manager.getConnectedLocation(callback(l -> located[0] = l, e -> { throw new AssertionError(e.getCode()); }));
        assertTrue(android.run(() -> located[0] != null));
        assertEquals("127.0.0.1", located[0].getIp());

        // Status, session start, details, properties, last dialed values and traffic
        assertEquals("CONNECTED", manager.getCurrentVpnStatus(android.app));
        assertNotNull(manager.getConnectedTime(android.app));
        assertEquals("IKEV", manager.getConnectionDetails().getProtocol().getProtocol());
        assertEquals("US", manager.getVPNProperties().getCountry().getCountry());
        assertEquals("IKEV", manager.getLastDialedProtocol().getProtocol());
        assertEquals(manager.getConnectionDetails().getServerAddress(), manager.getLastDialedHost());
        android.events.packets.clear();
        assertTrue(android.run(() -> !android.events.packets.isEmpty()));
        // The tunnel IP the engine logged
        assertEquals(Common.getIPAddress(true), manager.getConnectedIp(android.app));

        // The server's record of this session
        ConnectionDetails[] last = new ConnectionDetails[1];
        manager.getLastConnectionDetails(callback(d -> last[0] = d, e -> { throw new AssertionError(e.getCode()); }));
        assertTrue(android.run(() -> last[0] != null));
        assertEquals(manager.getConnectionDetails().getServerAddress(), last[0].getServerAddress());

        // A listener added while connected hears onConnected replayed; a second instance of a
        // registered class is ignored; a removed listener hears nothing more
        SdkTestSupport.Recorder late = new SdkTestSupport.Recorder() { };
        AtomManager.addVPNStateListener(late);
        assertTrue(late.log.toString(), late.log.contains("onConnected"));
        SdkTestSupport.Recorder twin = new SdkTestSupport.Recorder();
        AtomManager.addVPNStateListener(twin);
        AtomManager.removeVPNStateListener(late);
        late.log.clear();

        // Disconnect
        android.events.log.clear();
        manager.disconnect(android.app);
        android.awaitEvent("onDisconnected:false");
        assertEquals(Arrays.asList("state:Disconnecting", "onDisconnecting", "onDisconnected", "onDisconnected:false"),
                android.events.log);
        assertTrue(android.events.details.isDisconnectedManually());
        assertEquals("DISCONNECTED", manager.getCurrentVpnStatus(android.app));
        assertNull(manager.getConnectedTime(android.app));
        assertTrue(late.log.isEmpty());
        assertTrue(twin.log.isEmpty());
        // Disconnecting again does nothing
        assertEquals(Collections.emptyList(), android.after(() -> manager.disconnect(android.app), 500));
    }

    static <T> Callback<T> callback(java.util.function.Consumer<T> success, java.util.function.Consumer<AtomException> error) {
        return new Callback<T>() {
            @Override public void onSuccess(T t) { success.accept(t); }
            @Override public void onError(AtomException e) { error.accept(e); }
            @Override public void onNetworkError(AtomException e) { error.accept(e); }
        };
    }
}
