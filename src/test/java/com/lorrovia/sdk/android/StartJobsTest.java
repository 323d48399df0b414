package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Looper;

import com.lorrovia.core.models.AtomConfiguration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("lorrovia.sdk.serverUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void initializeHandsBackTheManagerAndGetsTheResellerFromTheToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomManager[] initialized = new AtomManager[1];
        AtomManager.initialize(app, new AtomConfiguration.Builder(server.secretKey()).build(), m -> initialized[0] = m);
        assertNotNull(initialized[0]);
        long end = System.currentTimeMillis() + 15000;
        while (initialized[0].getResellerId() != server.resellerId() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(server.resellerId(), initialized[0].getResellerId());
    }
}
