package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start through the secret-key overloads, which need a JVM with no manager yet. */
@RunWith(RobolectricTestRunner.class)
public class StartWithSecretKeyJobsTest {

    @Test
    public void secretKeyOverloadsStartTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.pointAnalyticsAtServer(app);
        String key = SdkTestSupport.server().secretKey();
        int reseller = SdkTestSupport.server().resellerId();

        AtomManager[] initialized = new AtomManager[1];
        AtomManager.initialize(app, key, m -> initialized[0] = m);
        assertSame(initialized[0], AtomManager.getInstance());
        assertTrue(SdkTestSupport.waitFor(() -> initialized[0].getResellerId() == reseller, 15000));

        // The deprecated overload builds a new manager on every call.
        AtomManager deprecated = AtomManager.initialize(app, key);
        assertNotSame(initialized[0], deprecated);
        assertTrue(SdkTestSupport.waitFor(() -> deprecated.getResellerId() == reseller, 15000));
        assertEquals(deprecated, AtomManager.getInstance());
    }
}
