package com.lorrovia.sdk.android;

import static com.lorrovia.sdk.android.SdkTestSupport.hosts;
import static com.lorrovia.sdk.android.SdkTestSupport.inCountry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/** Connect with optimisation, with smart dialing, and fail over to the next server of the queue. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDialingJobsTest {

    @Test
    public void connectsWithOptimisationAndSmartDialingAndRedialsTheNextServerWhenTheFirstFails() throws Exception {
        // The server's data gains a DE IKEv2 server with the lowest load, first in its queue, whose
        // name nothing resolves: the IKEv2 engine fails its lookup.
        JsonObject data = SdkTestSupport.data();
        JsonArray servers = data.getAsJsonArray("servers");
        for (int i = 0; i < servers.size(); i++) {
            if ("de-fra-01".equals(servers.get(i).getAsJsonObject().get("nasidentifier").getAsString())) {
                JsonObject gone = servers.get(i).getAsJsonObject().deepCopy();
                gone.addProperty("host", "fra-03.invalid");
                gone.addProperty("nasidentifier", "de-fra-03");
                gone.addProperty("load", 5);
                servers.add(gone);
            }
        }
        Path file = Files.createTempFile("data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", file.toString());

        SdkTestSupport vpn = new SdkTestSupport().start().credentials();
        vpn.connectsTo(new VPNProperties.Builder(vpn.country("GB"), vpn.protocol("TCP")).withOptimization().build(),
                hosts(inCountry("GB"), "TCP"));
        vpn.connectsTo(new VPNProperties.Builder(vpn.country("US"), vpn.protocol("UDP")).withSmartDialing().build(),
                hosts(inCountry("US"), "UDP"));
        // Protocol switch is on by default: with no fallbacks given, the inventory's UDP switch gives TCP, then IKEv2.
        assertEquals("TCP", vpn.manager.getVPNProperties().getSecondaryProtocol().getProtocol());
        assertEquals("IKEV", vpn.manager.getVPNProperties().getTertiaryProtocol().getProtocol());

        Set<String> reachable = hosts(inCountry("DE").and(s -> s.get("host").getAsString().startsWith("127.")), "IKEV");
        ConnectionDetails details = vpn.connect(new VPNProperties.Builder(vpn.country("DE"), vpn.protocol("IKEV")).build(), 40000);
        assertTrue(vpn.events.log.toString(), vpn.events.log.stream().anyMatch(e -> e.startsWith("onRedialing:") && e.endsWith("@fra-03.invalid")));
        assertTrue(vpn.events.log.toString(), details != null && reachable.contains(details.getServerAddress()));
        assertEquals("CONNECTED", vpn.manager.getCurrentVpnStatus(vpn.app));
    }
}
