package com.lorrovia.sdk.android;

import static com.lorrovia.sdk.android.SdkTestSupport.hosts;
import static com.lorrovia.sdk.android.SdkTestSupport.inCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connect to a country, a city and a channel, over each protocol (one engine stand-in each). */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {

    @Test
    public void connectsToACountryCityAndChannelOverEachProtocolToAServerTheServerChose() throws Exception {
        SdkTestSupport vpn = new SdkTestSupport().start().credentials();
        for (String protocol : new String[]{"UDP", "TCP", "IKEV", "WireGuard"}) {
            vpn.connectsTo(new VPNProperties.Builder(vpn.country("DE"), vpn.protocol(protocol)).build(),
                    hosts(inCountry("DE"), protocol));
        }
        vpn.connectsTo(new VPNProperties.Builder(vpn.city("Los Angeles"), vpn.protocol("TCP")).build(),
                hosts(s -> s.get("city_id").getAsInt() == 2, "TCP"));
        vpn.connectsTo(new VPNProperties.Builder(vpn.channel("Sports UK"), vpn.protocol("IKEV")).build(),
                hosts(s -> s.getAsJsonArray("channel_ids").toString().contains("2"), "IKEV"));
    }
}
