package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.lorrovia.core.models.Location;
import com.lorrovia.sdk.android.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** With analytics enabled, the allowed events reach the analytics endpoint. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    /** Started with analytics, once the allow-list from the server's localdata is kept. */
    static AtomManager manager() throws Exception {
        AtomManager manager = AccountJobsTest.manager(SdkTestSupport.config().enableAnalytics());
        assertTrue(SdkTestSupport.waitFor(() -> MPAnalyticsManager.getMixpanelAPI() != null
                && !TextUtils.isEmpty(Common.getSaveData(manager.getContext(), "telemetry_events")), 15000));
        SdkTestSupport.waitFor(() -> false, 500);
        return manager;
    }

    /** Flushes the analytics library until the server has recorded the event or the time is up. */
    static List<String> recordedOnceItHolds(String event, long millis) {
        SdkTestSupport.waitFor(() -> {
            MPAnalyticsManager.getMixpanelAPI().flush();
            return recorded().contains(event);
        }, millis);
        return recorded();
    }

    static List<String> recorded() {
        try {
            return SdkTestSupport.server().recordedEvents().stream()
                    .map(e -> e.get("event").getAsString()).collect(Collectors.toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void allowedEventsReachTheServer() throws Exception {
        AtomManager manager = manager();
        // The ip2location call is tracked as SDK_APISuccess, the result as SDK_RecommendedLocation.
        InventoryJobsTest.<Location>one(manager::getRecommendedLocation);
        List<String> recorded = recordedOnceItHolds("SDK_APISuccess", 20000);
        assertTrue(recorded.contains("SDK_APISuccess"));
        // Only the events on the server's list are sent.
        assertFalse(recorded.contains("SDK_RecommendedLocation"));
        assertTrue(recorded.stream().filter(n -> n.startsWith("SDK_")).allMatch(manager.mpEventsList::contains));
    }

    @Test
    public void aValidationErrorDuringAnAttemptIsNotReportedAsUnableToConnect() throws Exception {
        AtomManager manager = manager();
        manager.setVPNCredentials(new VPNCredentials("lv_user_0001", "user-pass-0001"));
        manager.connect(manager.getContext(), AccountJobsTest.unitedStatesUdp(manager).build());
        assertTrue(recordedOnceItHolds("SDK_VPNConnect", 20000).contains("SDK_VPNConnect"));
        // The event's time holds the clock as well as the date.
        assertTrue(SdkTestSupport.server().recordedEvents().stream()
                .filter(e -> e.get("event").getAsString().equals("SDK_VPNConnect"))
                .allMatch(e -> e.getAsJsonObject("properties").get("time").getAsString()
                        .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d")));
        // A second connect while the first one dials is refused with a validation error.
        assertEquals(Integer.valueOf(5104), AccountJobsTest.connect(manager, AccountJobsTest.unitedStatesUdp(manager)));
        assertFalse(recordedOnceItHolds("SDK_VPNUnableToConnect", 3000).contains("SDK_VPNUnableToConnect"));
        manager.cancel(manager.getContext());
    }
}
