package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.multiport.portmanager.PortManager;
import com.lorrovia.sdk.android.multiport.portmanager.PortSearchInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.ProfileManager;

@RunWith(RobolectricTestRunner.class)
public class TunnelMultiportJobsTest {

    /** An automatic port is found by scanning the protocol's ranges; a manual port is dialed as given. */
    @Test
    public void automaticPortIsFoundByScanningAndManualPortIsDialed() throws Exception {
        SdkTestSupport d = new SdkTestSupport().lan("192.168.77.23/24").start().credentials();
        int peer = SdkTestSupport.server().peerPort();
        ConnectionDetails details = d.dial(d.builder("US", "TCP").withAutomaticPort().build());
        assertTrue(details.isDialedWithMultiport());
        assertEquals(peer, details.getDialedPort());
        assertEquals(String.valueOf(peer), ProfileManager.getInstance(d.app).getProfileByName(AtomManager.PROFILE_NAME).mServerPort);
        assertTrue(d.events.log.toString(), d.disconnect(20000));
        // A UDP probe of the acknowledgement server, with no host given, keeps the dialed server.
        VpnProfile dialed = ProfileManager.getInstance(d.app).getProfileByName(AtomManager.PROFILE_NAME);
        String server = dialed.mServerName;
        assertEquals(String.valueOf(peer), scan("UDP", String.valueOf(peer), null));
        assertEquals(server, dialed.mServerName);

        details = d.dial(d.builder("US", "TCP").withManualPort(8443).build());
        assertEquals(8443, details.getDialedPort());
        assertEquals("8443", ProfileManager.getInstance(d.app).getProfileByName(AtomManager.PROFILE_NAME).mServerPort);
    }

    /** A manual port of 0 or less quietly turns multiport off, automatic port included. */
    @Test
    public void manualPortOfZeroTurnsMultiportOff() throws Exception {
        Country us = new Country();
        us.setCountry("US");
        Protocol tcp = new Protocol();
        tcp.setProtocol("TCP");
        VPNProperties off = new VPNProperties.Builder(us, tcp).withAutomaticPort().withManualPort(0).build();
        assertFalse(off.isMultiPortEnabled() || off.isAutomaticPortEnabled());
        assertEquals(0, off.getManualPortNumber());

        VPNProperties automatic = new VPNProperties.Builder(us, tcp).withManualPort(443).withAutomaticPort().build();
        assertTrue(automatic.isMultiPortEnabled() && automatic.isAutomaticPortEnabled());
        assertEquals(0, automatic.getManualPortNumber());
    }

    /**
     * The scan walks the ranges in turn until a port answers (UDP on the acknowledgement server,
     * TCP on the host), writes it into the profile, and fails when no range has an open port or
     * the protocol has no ranges.
     */
    @Test
    public void portScanFindsTheOpenPortOrFails() throws Exception {
        int peer = SdkTestSupport.server().peerPort();
        VpnProfile profile = new VpnProfile("scan");
        profile.mConnections = new Connection[]{new Connection()};

        assertEquals(String.valueOf(peer), scan("UDP", "1194-1196," + peer, profile));
        assertEquals(String.valueOf(peer), profile.mConnections[0].mServerPort);
        assertTrue(profile.mConnections[0].mUseUdp);
        assertEquals(String.valueOf(peer), scan("TCP", String.valueOf(peer), profile));
        assertEquals("127.0.0.11", profile.mServerName);
        assertEquals("failed", scan("TCP", "1,2-3", profile));
        assertEquals("failed", scan("TCP", null, profile));
    }

    private static String scan(String protocolSlug, String ranges, VpnProfile profile) {
        InventoryProtocol protocol = new InventoryProtocol();
        protocol.setProtocol(protocolSlug);
        protocol.setMultiportRange(ranges);
        String[] result = new String[1];
        PortSearchInterface listener = new PortSearchInterface() {
            @Override public void onScanSuccess(int port) { result[0] = String.valueOf(port); }
            @Override public void onScanFail() { result[0] = "failed"; }
        };
        if (profile == null) new PortManager(RuntimeEnvironment.getApplication(), "127.0.0.1", protocol, listener);
        else new PortManager(RuntimeEnvironment.getApplication(), "127.0.0.1", "127.0.0.11", protocol, profile, listener);
        SdkTestSupport.waitFor(() -> result[0] != null, 20000);
        return result[0];
    }
}
