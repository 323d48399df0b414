package com.lorrovia.sdk.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunnelDomainJobsTest {

    /**
     * Servers may be dialed by IP only while the first custom domain resolves to a usable
     * address; a loopback answer counts as unresolved, and (e) a null or empty list is ignored.
     */
    @Test
    public void firstCustomDomainDecidesWhetherServersMayBeDialedByIp() throws Exception {
        AtomManager manager = SdkTestSupport.initialize(SdkTestSupport.config());
        OfflineInventoryProvider inventory = manager.offlineInventoryProvider;

        manager.setCustomDomainNames(new ArrayList<>(List.of("nothing.invalid", "192.0.2.10")));
        assertTrue(SdkTestSupport.waitFor(() -> !inventory.isAllowedToDialWithIP, 10000));
        manager.setCustomDomainNames(new ArrayList<>(List.of("192.0.2.10", "nothing.invalid")));
        assertTrue(SdkTestSupport.waitFor(() -> inventory.isAllowedToDialWithIP, 10000));
        manager.setCustomDomainNames(new ArrayList<>(List.of("localhost")));
        assertTrue(SdkTestSupport.waitFor(() -> !inventory.isAllowedToDialWithIP, 10000));

        manager.setCustomDomainNames(null);
        manager.setCustomDomainNames(new ArrayList<>());
        SdkTestSupport.waitFor(() -> false, 500);
        assertFalse(inventory.isAllowedToDialWithIP);
    }
}
