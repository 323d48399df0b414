package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.utb.PingHostType;
import com.lorrovia.sdk.android.utb.PingsStats;
import com.lorrovia.sdk.android.utb.UtbListener;
import com.lorrovia.sdk.android.utb.UtbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UtbJobsTest {

    /** A name that never resolves (RFC 6761): the public address that does not answer. */
    static final String SILENT_HOST = "utb-loss.invalid";

    /** Serves a copy of stubs/server/data.json changed as given; call before the server starts. */
    static void serveData(Consumer<JsonObject> change) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(data);
        Path file = Files.createTempFile("utb-data", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", file.toString());
    }

    /** What the SDK tells a UtbListener. */
    static final class UtbEvents implements UtbListener {
        final List<PingsStats> stats = Collections.synchronizedList(new ArrayList<>());
        final List<AtomException> unable = Collections.synchronizedList(new ArrayList<>());
        final List<PingsStats> loss = Collections.synchronizedList(new ArrayList<>());

        public void onPingStats(PingsStats pingStats, ConnectionDetails connectionDetails) { stats.add(pingStats); }

        public void onUnableToAccessInternet(AtomException e, PingsStats packetLossDetails, ConnectionDetails cd) {
            unable.add(e);
            loss.add(packetLossDetails);
        }
    }

    @Test
    public void utbReportsPingStatsOfBothRoutesAndTheRouteThatLosesPackets() throws Exception {
        serveData(data -> {
            JsonObject remote = data.getAsJsonObject("remote_config");
            remote.addProperty("publicServerPingAddress", SILENT_HOST);
            remote.addProperty("sessionIntervalInSeconds", 1);
            remote.addProperty("pingIntervalInSeconds", 1);
            // no internet behind the tunnel either, for the probes 5 s and 15 s after connect
            JsonObject api = data.getAsJsonObject("api_urls");
            api.addProperty("internetAvailabilityPublicDns", SILENT_HOST);
            for (String url : new String[]{"Primary", "Secondary", "Tertiary"}) {
                api.addProperty("internetAvailability" + url + "Url", "http://127.0.0.1:1/");
            }
        });
        SdkTestSupport android = new SdkTestSupport().start().credentials();
        UtbEvents utb = new UtbEvents();
        android.manager.setUTBListener(utb);

        assertTrue(android.connect(android.builder("US", "IKEV").doCheckInternetConnectivity(false).enableUTBDetection().build(), 20000) != null);
        assertTrue(android.run(() -> !utb.unable.isEmpty(), 20000));

        assertEquals(5097, utb.unable.get(0).getCode());
        assertEquals(SILENT_HOST, utb.loss.get(0).getPingHost());
        assertEquals(100.0, utb.loss.get(0).getPacketsLoss(), 0.0);
        PingsStats server = utb.stats.stream().filter(s -> s.getPingHostType() == PingHostType.SERVER).findFirst().get();
        assertEquals(ConnectionDetails.getConnectionDetails().getServerIP(), server.getPingHost());
        assertEquals(0.0, server.getPacketsLoss(), 0.0);

        // the probe 5 s after connect finds no internet either
        assertTrue(android.events.log.toString(), android.await("onUnableToAccessInternet:5097", 25000));

        // disconnecting ends the ping sessions
        assertTrue(android.disconnect(10000));
        assertFalse(UtbManager.getInstance().isRunning());
    }
}
