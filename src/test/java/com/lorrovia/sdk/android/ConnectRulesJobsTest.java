package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.DedicatedVPS;
import com.lorrovia.core.models.UserType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The checks the connect jobs rest on: the request errors each job reports or throws. */
@RunWith(RobolectricTestRunner.class)
public class ConnectRulesJobsTest {

    private SdkTestSupport vpn;

    @Test
    public void connectRequestsThatCannotBeDialedAreRefusedWithTheirCode() throws Exception {
        vpn = new SdkTestSupport().start().credentials();
        String config = "client\nproto tcp\nremote 127.0.0.41 443\nauth-user-pass\n";

        // Thrown by the builders: empty PSK, no protocol, an OVPN configuration without the host.
        assertThrows(5071, () -> new VPNProperties.Builder(""));
        assertThrows(5036, () -> new VPNProperties.Builder(null, new ArrayList<>()));
        assertThrows(5086, () -> new VPNProperties.Builder(new DedicatedVPS("vps.example", vpn.protocol("TCP"), config, "linux")));

        // Reported through onDialError: no network, an invalid VPS domain, an empty DNS list, no
        // smart-connect server for the protocol.
        SdkTestSupport.network(false);
        assertFails(5041, new VPNProperties.Builder(vpn.country("US"), vpn.protocol("UDP")).build());
        SdkTestSupport.network(true);
        assertFails(5085, new VPNProperties.Builder(new DedicatedVPS("bad_vps", vpn.protocol("TCP"),
                "client\nremote bad_vps 443\n", "linux")).build());
        assertFails(5138, new VPNProperties.Builder(new ArrayList<>(), vpn.protocol("UDP")).build());
        assertFails(5096, new VPNProperties.Builder(vpn.protocol("WireGuard"), new ArrayList<>()).build());

        // A free user: only the free countries, no PSK, no dedicated server.
        vpn.manager.setUserType(UserType.FREEMIUM);
        assertFails(5163, new VPNProperties.Builder(vpn.country("DE"), vpn.protocol("UDP")).build());
        assertFails(5162, new VPNProperties.Builder("PSK-DE-0001").build());
        assertFails(5167, new VPNProperties.Builder(new DedicatedVPS("127.0.0.41", vpn.protocol("TCP"), config, "linux")).build());
        vpn.manager.setUserType(UserType.PREMIUM);

        // A second connect while the first is connecting; the first goes on.
        vpn.manager.connect(vpn.app, new VPNProperties.Builder(vpn.country("US"), vpn.protocol("UDP")).build());
        assertFails(5104, new VPNProperties.Builder(vpn.country("US"), vpn.protocol("UDP")).build());
        vpn.run(() -> vpn.events.connected != null, 20000);
        assertEquals("CONNECTED", vpn.manager.getCurrentVpnStatus(vpn.app));
    }

    private void assertFails(int code, VPNProperties properties) {
        assertNull(vpn.connect(properties, 40000));
        assertEquals(vpn.events.log.toString(), code, vpn.errorCode());
    }

    private interface Build {
        void run() throws Exception;
    }

    private static void assertThrows(int code, Build build) {
        try {
            build.run();
            fail("no " + code);
        } catch (AtomException e) {
            assertEquals(code, e.getCode());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
