package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Test
    public void initializeHandsBackTheManagerAndGetsTheResellerFromTheToken() throws Exception {
        AtomManager manager = SdkTestSupport.initialize(SdkTestSupport.config());
        assertEquals(SdkTestSupport.server().resellerId(), manager.getResellerId());
        assertSame(manager, AtomManager.getInstance());
        // A second call gets the same manager at once.
        AtomManager[] again = new AtomManager[1];
        AtomManager.initialize(RuntimeEnvironment.getApplication(), SdkTestSupport.config().build(), m -> again[0] = m);
        assertSame(manager, again[0]);
    }

    @Test
    public void initializeRefusesAMissingApplicationConfigurationOrSecretKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String key = SdkTestSupport.server().secretKey();
        AtomManager.InitializeCallback callback = m -> fail("initialized");
        assertCode(5073, () -> AtomManager.initialize(null, SdkTestSupport.config().build(), callback));
        assertCode(5067, () -> AtomManager.initialize(app, (AtomConfiguration) null, callback));
        assertCode(5001, () -> AtomManager.initialize(app, new AtomConfiguration.Builder("").build(), callback));
        assertCode(5073, () -> AtomManager.initialize(null, key, callback));
        assertCode(5001, () -> AtomManager.initialize(app, "", callback));
        assertCode(5001, () -> AtomManager.initialize(app, ""));
    }

    interface Start {
        void run() throws Exception;
    }

    static void assertCode(int code, Start start) throws Exception {
        try {
            start.run();
            fail("no exception, expected " + code);
        } catch (AtomValidationException e) {
            assertEquals(code, e.getCode());
        }
    }
}
