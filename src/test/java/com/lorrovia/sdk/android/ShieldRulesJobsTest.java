package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.sdk.android.shield.states.AtomShieldFeature;
import com.lorrovia.sdk.android.shield.states.AtomShieldStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** AtomShield's refusals; its own JVM, since the SDK keeps its instance in static fields. */
@RunWith(RobolectricTestRunner.class)
public class ShieldRulesJobsTest {

    private final ShieldJobsTest.ShieldEvents shield = new ShieldJobsTest.ShieldEvents();
    private SdkTestSupport android;

    private AtomException shieldErrorAfter(VPNProperties properties) {
        shield.list.clear();
        assertTrue(android.events.log.toString(), android.connect(properties, 20000) != null);
        assertTrue(shield.list.toString(), shield.await(android, AtomShieldStatus.Error.class));
        return shield.list.stream().filter(AtomShieldStatus.Error.class::isInstance)
                .map(e -> ((AtomShieldStatus.Error) e).getException()).findFirst().get();
    }

    @Test
    public void shieldRefusesUnrequestedOrUnsupportedUseAndAPeerWithoutTheExpectedGreeting() throws Exception {
        android = new SdkTestSupport().start().credentials();
        android.manager.addAtomShieldListener(shield);

        // features given, but none of them
        assertEquals(5177, shieldErrorAfter(android.builder("US", "IKEV").doCheckInternetConnectivity(false).withAtomShield(List.of()).build()).getCode());
        assertFalse(shield.list.stream().anyMatch(AtomShieldStatus.Establishing.class::isInstance));
        assertTrue(android.disconnect(10000));

        // a PSK connection (OpenVPN) is neither Params nor Manual
        assertEquals(5179, shieldErrorAfter(new VPNProperties.Builder("PSK-DE-0001")
                .withAtomShield(List.of(AtomShieldFeature.TRACKER)).doCheckInternetConnectivity(false).build()).getCode());
        assertTrue(android.disconnect(10000));

        // a peer that greets otherwise: every retry fails, then the shield gives up
        SdkTestSupport.server().setShieldGreeting("Connected to somebody else");
        assertEquals(5180, shieldErrorAfter(android.builder("US", "IKEV").doCheckInternetConnectivity(false)
                .withAtomShield(List.of(AtomShieldFeature.TRACKER)).build()).getCode());
        assertTrue(shield.list.toString(), shield.await(android, AtomShieldStatus.Disconnected.class));
        assertTrue(ShieldJobsTest.shieldCommands().isEmpty());
    }
}
