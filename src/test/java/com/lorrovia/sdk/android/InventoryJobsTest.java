package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.FilterLocation;
import com.lorrovia.core.models.Location;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The inventory lists, recommended location and policy hints, from the server's data. */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobsTest {

    /** What a callback received: the list or value, or the error code. */
    static final class Reply<T> {
        volatile T value;
        volatile Integer error;

        boolean done() {
            return value != null || error != null;
        }
    }

    static <T> Reply<List<T>> list(Consumer<CollectionCallback<T>> call) {
        Reply<List<T>> reply = new Reply<>();
        call.accept(new CollectionCallback<T>() {
            public void onSuccess(List<T> l) { reply.value = l; }
            public void onError(AtomException e) { reply.error = e.getCode(); }
            public void onNetworkError(AtomException e) { reply.error = e.getCode(); }
        });
        SdkTestSupport.waitFor(reply::done, 15000);
        return reply;
    }

    static <T> T one(Consumer<Callback<T>> call) {
        Reply<T> reply = new Reply<>();
        call.accept(new Callback<T>() {
            public void onSuccess(T t) { reply.value = t; }
            public void onError(AtomException e) { reply.error = e.getCode(); }
            public void onNetworkError(AtomException e) { reply.error = e.getCode(); }
        });
        SdkTestSupport.waitFor(reply::done, 15000);
        assertEquals(null, reply.error);
        return reply.value;
    }

    static <T> List<String> names(Reply<List<T>> reply, Function<T, String> name) {
        assertEquals(null, reply.error);
        assertNotNull(reply.value);
        return reply.value.stream().map(name).collect(Collectors.toList());
    }

    /** Started once per test JVM; the server's localdata (three countries) is loaded. */
    static AtomManager manager() throws Exception {
        AtomManager manager = SdkTestSupport.initialize(SdkTestSupport.config());
        assertTrue(SdkTestSupport.waitFor(() -> manager.mCountryList != null && manager.mCountryList.size() == 3
                && manager.getIp2LocationResponse() != null, 20000));
        return manager;
    }

    @Test
    public void countriesAllVirtualAndPhysical() throws Exception {
        AtomManager manager = manager();
        assertEquals(List.of("US", "DE", "GB"), names(list(manager::getCountries), Country::getIsoCode));
        assertEquals(List.of("US", "DE", "GB"),
                names(InventoryJobsTest.<Country>list(cb -> manager.getCountries(cb, DialingType.VPN)), Country::getIsoCode));
        assertEquals(List.of("GB"), names(list(manager::getVirtualCountries), Country::getIsoCode));
        assertEquals(List.of("US", "DE"), names(list(manager::getPhysicalCountries), Country::getIsoCode));
    }

    @Test
    public void freeTierHasOneCountryAndCityAndNoChannel() throws Exception {
        AtomManager manager = manager();
        assertEquals(List.of("US"), names(list(manager::getFreeCountries), Country::getIsoCode));
        assertEquals(List.of("New York"), names(list(manager::getFreeCities), City::getName));
        assertEquals(Integer.valueOf(5170), InventoryJobsTest.<com.lorrovia.core.models.Channel>list(manager::getFreeChannels).error);
    }

    @Test
    public void citiesChannelsAndProtocols() throws Exception {
        AtomManager manager = manager();
        assertEquals(List.of("New York", "Los Angeles", "Frankfurt", "London"), names(list(manager::getCities), City::getName));
        assertEquals(List.of("Streaming US", "Sports UK"),
                names(InventoryJobsTest.<com.lorrovia.core.models.Channel>list(cb -> manager.getChannels(cb, DialingType.VPN)),
                        com.lorrovia.core.models.Channel::getName));
        assertEquals(List.of("UDP", "TCP", "IKEV", "WireGuard"),
                names(list(manager::getProtocols), com.lorrovia.core.models.Protocol::getProtocol));
    }

    @Test
    public void smartDialingAndPingOptimisedCountries() throws Exception {
        AtomManager manager = manager();
        assertEquals(List.of("US"), names(list(manager::getCountriesForSmartDialing), Country::getIsoCode));
        manager.mInventoryDataCenterList.forEach(dc -> dc.setReachable(false));
        assertEquals(3, list(manager::getOptimizedCountries).value.size());
        // Every data centre (127.0.0.101-104) answered the pings.
        assertTrue(manager.mInventoryDataCenterList.stream().allMatch(dc -> dc.getReachable()));
    }

    @Test
    public void recommendedLocationIsNearestToTheCallersAddress() throws Exception {
        AtomManager manager = manager();
        // The server places 127.0.0.1 in New York.
        Location nearest = one(manager::getRecommendedLocation);
        assertEquals("US", nearest.getCountry().getIsoCode());
        assertEquals("New York", nearest.getCity().getName());
        assertEquals("US", InventoryJobsTest.<Country>one(manager::getRecommendedCountry).getIsoCode());
        Country germany = manager.mCountryList.get(1);
        Location inGermany = one(cb -> manager.getRecommendedLocation(new FilterLocation(germany, null, null), cb));
        assertEquals("Frankfurt", inGermany.getCity().getName());
    }

    @Test
    public void policyHintsForTheSourceCity() throws Exception {
        AtomManager manager = manager();
        assertEquals("US", manager.getIp2LocationResponse().getIso2());
        // New York's own entry (25) wins over the United States entry (20).
        assertEquals(25.0, manager.getBaseSpeedFromPolicy(), 0);
        // Los Angeles has no entry of its own: the United States entry (20) gives the speed.
        manager.getIp2LocationResponse().setCity("Los Angeles");
        assertEquals(20.0, manager.getBaseSpeedFromPolicy(), 0);
        // Only Germany's policy asks for obfuscated servers.
        assertFalse(manager.isObfuscatedServerRequired());
    }

    @Test
    public void tagFilterFollowsTheLastConnectRequest() throws Exception {
        AtomManager manager = AccountJobsTest.manager();
        manager.setVPNCredentials(null);
        assertEquals(Integer.valueOf(5008),
                AccountJobsTest.connect(manager, AccountJobsTest.unitedStatesUdp(manager).withQuantumResistantServer()));
        assertEquals(List.of("TAG_QR"), manager.getATagsFilter());
    }
}
