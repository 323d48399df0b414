package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorrovia.core.models.DedicatedDNS;
import com.lorrovia.core.models.DedicatedVPS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;

/** Connect to a dedicated host, a dedicated VPS and one of several dedicated DNS hosts. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDedicatedJobsTest {

    @Test
    public void connectsToDedicatedHostsTheServerValidates() throws Exception {
        SdkTestSupport vpn = new SdkTestSupport().start().credentials();
        vpn.connectsTo(new VPNProperties.Builder("127.0.0.41", vpn.protocol("UDP")).build(), Set.of("127.0.0.41"));
        vpn.connectsTo(new VPNProperties.Builder("127.0.0.41", vpn.protocol("IKEV")).build(), Set.of("127.0.0.41"));
        vpn.connectsTo(new VPNProperties.Builder(new DedicatedVPS("127.0.0.41", vpn.protocol("TCP"),
                "client\nproto tcp\nremote 127.0.0.41 443\nauth-user-pass\n", "linux")).build(), Set.of("127.0.0.41"));
        // Both hosts are the user's in the server's data; the host of the primary protocol is dialed.
        vpn.connectsTo(new VPNProperties.Builder(Arrays.asList(
                new DedicatedDNS("127.0.0.41", "127.0.0.41", vpn.protocol("TCP")),
                new DedicatedDNS("127.0.0.42", "127.0.0.42", vpn.protocol("UDP"))), vpn.protocol("UDP")).build(),
                Set.of("127.0.0.42"));
        // 127.0.0.43 is not among the server's dedicated IPs: the refusal ends the attempt.
        assertNull(vpn.connect(new VPNProperties.Builder("127.0.0.43", vpn.protocol("IKEV")).build(), 40000));
        assertEquals(5085, vpn.errorCode());
    }
}
