package com.lorrovia.sdk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

@RunWith(RobolectricTestRunner.class)
public class TunnelJobsTest {

    /** The device's local network (192.168.77.23/24), which a LAN bypass keeps out of the tunnel. */
    private static final String LAN = "192.168.77.0/24";

    /**
     * The allow-list, the deny-list and the LAN bypass as the OpenVPN profile, the
     * WireGuard configuration and the IKEv2 profile get them.
     */
    @Test
    public void splitTunnellingAndLanBypassReachEachEngine() throws Exception {
        SdkTestSupport d = new SdkTestSupport().lan("192.168.77.23/24").start().credentials();
        ConnectionDetails details = d.dial(d.builder("US", "UDP")
                .withSplitTunneling(new String[]{" com.example.browser ", "", null}).allowLocalNetworkTraffic().build());
        assertTrue(details.isSplitTunnelingEnabled());
        VpnProfile openVpn = ProfileManager.getInstance(d.app).getProfileByName(AtomManager.PROFILE_NAME);
        assertEquals(Set.of("com.example.browser", d.app.getPackageName()), openVpn.mAllowedAppsVpn);
        assertFalse(openVpn.mAllowedAppsVpnAreDisallowed);
        assertTrue(openVpn.mAllowLocalLAN);
        assertTrue(d.events.log.toString(), d.disconnect(20000));

        VPNProperties wireGuard = d.builder("US", "WireGuard")
                .withReverseSplitTunneling(new String[]{"com.example.game"}).allowLocalNetworkTraffic().build();
        details = d.dial(wireGuard);
        assertTrue(details.isReverseSplitTunnelingEnabled());
        String config = wireGuard.getLastWireGuardConfiguration();
        assertTrue(config, config.contains("ExcludedApplications = com.example.game\n[Peer]"));
        String allowedIps = config.replaceAll("(?s).*AllowedIPs = ([^\n]*).*", "$1");
        assertTrue(allowedIps, allowedIps.endsWith(", 2000::/3"));
        assertEquals(allowedIps, Set.of("8.8.8.8"), routed(allowedIps, "8.8.8.8", "192.168.77.23"));
        assertTrue(d.events.log.toString(), d.disconnect(20000));

        details = d.dial(d.builder("US", "IKEV").allowLocalNetworkTraffic().build());
        assertFalse(details.isSplitTunnelingEnabled() || details.isReverseSplitTunnelingEnabled());
        String ikev2 = d.app.getSharedPreferences("org.strongswan.android.profiles", Context.MODE_PRIVATE).getString("profile_1", null);
        assertEquals(ikev2, LAN, new JSONObject(ikev2).getString("excludedSubnets"));
        assertTrue(openVpn.mAllowedAppsVpn.isEmpty());
    }

    /** The addresses among the given ones that fall into one of the AllowedIPs blocks. */
    private static Set<String> routed(String allowedIps, String... addresses) {
        Set<String> routed = new java.util.HashSet<>();
        for (String block : allowedIps.split(", ")) {
            IPAddress prefix = new IPAddressString(block).getAddress();
            for (String address : addresses) {
                if (prefix.contains(new IPAddressString(address).getAddress())) routed.add(address);
            }
        }
        return routed;
    }

    /** Blank and null package names are trimmed away; an all-blank list turns the feature off. */
    @Test
    public void blankPackageNamesAreDroppedAndAllBlankTurnsSplitTunnellingOff() throws Exception {
        Country us = new Country();
        us.setCountry("US");
        Protocol udp = new Protocol();
        udp.setProtocol("UDP");
        VPNProperties split = new VPNProperties.Builder(us, udp).withSplitTunneling(new String[]{" a.b ", " ", null, "c.d"}).build();
        assertTrue(split.isSplitTunnelingEnabled());
        assertArrayEquals(new String[]{"a.b", "c.d"}, split.getApplicationPackages());

        for (String[] blank : Arrays.asList(new String[]{"", " ", null}, new String[0], null)) {
            VPNProperties off = new VPNProperties.Builder(us, udp).withReverseSplitTunneling(blank).build();
            assertFalse(off.isSplitTunnelingEnabled() || off.isReverseSplitTunnelingEnabled);
            assertNull(off.getApplicationPackages());
        }

        VPNProperties reverse = new VPNProperties.Builder(us, udp)
                .withSplitTunneling(new String[]{"a.b"}).withReverseSplitTunneling(new String[]{"c.d "}).build();
        assertTrue(reverse.isReverseSplitTunnelingEnabled && !reverse.isSplitTunnelingEnabled());
        assertArrayEquals(new String[]{"c.d"}, reverse.getApplicationPackages());
    }
}
