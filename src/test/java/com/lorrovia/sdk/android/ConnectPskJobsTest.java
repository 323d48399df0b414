package com.lorrovia.sdk.android;

import static com.lorrovia.sdk.android.SdkTestSupport.hosts;
import static com.lorrovia.sdk.android.SdkTestSupport.inCountry;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Connect with a pre-shared key, and by smart connect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectPskJobsTest {

    @Test
    public void connectsWithAPskToAServerOfItsLocationAndBySmartConnect() throws Exception {
        SdkTestSupport vpn = new SdkTestSupport().start().credentials();
        // The server's data gives PSK-DE-0001 the country DE and the protocol UDP first.
        vpn.connectsTo(new VPNProperties.Builder("PSK-DE-0001").build(), hosts(inCountry("DE"), "UDP"));

        assertTrue(vpn.manager.isSmartConnectAvailableOnProtocolAndTags(vpn.protocol("TCP"), new ArrayList<>()));
        vpn.connectsTo(new VPNProperties.Builder(vpn.protocol("TCP"), new ArrayList<>()).build(),
                hosts(s -> "linux".equals(s.get("server_type").getAsString()), "TCP"));
    }
}
