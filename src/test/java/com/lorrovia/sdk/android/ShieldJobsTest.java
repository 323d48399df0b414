package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.lorrovia.sdk.android.shield.delegate.AtomShieldListener;
import com.lorrovia.sdk.android.shield.model.AtomShieldData;
import com.lorrovia.sdk.android.shield.states.AtomShieldFeature;
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ShieldJobsTest {

    /**
     * The greeting the SDK's handshake looks for names the maker's product, which no file of ours
     * spells out: it is read at run time from the SDK's own source.
     */
    static String expectedGreeting() throws IOException {
        String source = new String(Files.readAllBytes(Paths.get(
                "src/main/java/com/lorrovia/sdk/android/shield/AtomShieldService.kt")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("contains\\(\"(Connected to [^\"]+)\"").matcher(source);
        if (!m.find()) throw new AssertionError("no greeting check in AtomShieldService.kt");
        return m.group(1);
    }

    /** The commands the replacement server's shield peer received, oldest first. */
    static List<String> shieldCommands() throws IOException {
        try (InputStream in = new URL(SdkTestSupport.server().baseUrl() + "/recorded/state").openStream()) {
            List<String> out = new ArrayList<>();
            JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("shield_commands").forEach(e -> out.add(e.getAsString()));
            return out;
        }
    }

    /** What the SDK tells an AtomShieldListener, in order. */
    static final class ShieldEvents implements AtomShieldListener {
        final List<Object> list = Collections.synchronizedList(new ArrayList<>());

        public void onAtomShieldStatusChange(AtomShieldStatus status) { list.add(status); }

        public void onAtomShieldDataReceived(AtomShieldData data) { list.add(data); }

        boolean await(SdkTestSupport android, Class<?> type) {
            return android.run(() -> list.stream().anyMatch(type::isInstance), 20000);
        }
    }

    @Test
    public void shieldSwitchesOnTheRequestedBlockersReportsTheCounterAndSwitchesOffOnDisconnect() throws Exception {
        SdkTestSupport android = new SdkTestSupport().start().credentials();
        ShieldEvents shield = new ShieldEvents();
        android.manager.addAtomShieldListener(shield);
        SdkTestSupport.server().setShieldGreeting(expectedGreeting());

        assertTrue(android.connect(android.builder("US", "IKEV").doCheckInternetConnectivity(false)
                .withAtomShield(List.of(AtomShieldFeature.TRACKER, AtomShieldFeature.AD_BLOCKER)).build(), 20000) != null);
        assertTrue(shield.list.toString(), shield.await(android, AtomShieldData.class));
        assertTrue(shield.list.get(0) instanceof AtomShieldStatus.Establishing);
        assertTrue(shield.list.get(1) instanceof AtomShieldStatus.Established);
        // both blockers on: the peer counts 3 trackers and 2 ads per stats request
        assertEquals(5, ((AtomShieldData) shield.list.get(2)).getCounter());

        android.manager.disconnect(android.app);
        assertTrue(shield.list.toString(), shield.await(android, AtomShieldStatus.Disconnected.class));
        assertEquals(List.of("set:tb:1:ad:1", "get:stats", "set:tb:0:ad:0"), shieldCommands());
    }
}
