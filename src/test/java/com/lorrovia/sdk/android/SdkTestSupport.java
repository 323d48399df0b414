package com.lorrovia.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.lorrovia.core.models.AtomConfiguration;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared set-up of the job tests: the replacement server on loopback (one per test JVM: each test
 * class runs in a fresh one), the SDK pointed at it by its setting, and waiting on the main looper.
 */
final class SdkTestSupport {

    private static StubServer server;

    private SdkTestSupport() {
    }

    static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("lorrovia.sdk.serverUrl", server.baseUrl());
        }
        return server;
    }

    /**
     * Initializes the SDK with the server's secret key and waits until the token has brought the
     * reseller id.
     */
    static AtomManager initialize(AtomConfiguration.Builder builder) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        pointAnalyticsAtServer(app);
        AtomManager[] initialized = new AtomManager[1];
        AtomManager.initialize(app, builder.build(), m -> initialized[0] = m);
        waitFor(() -> initialized[0] != null && initialized[0].getResellerId() == server.resellerId(), 15000);
        return initialized[0];
    }

    static AtomConfiguration.Builder config() throws IOException {
        return new AtomConfiguration.Builder(server().secretKey());
    }

    /** The Mixpanel library reads its endpoints from the manifest's meta-data. */
    static void pointAnalyticsAtServer(Application app) throws IOException {
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.mixpanel.android.MPConfig.EventsEndpoint", server().baseUrl() + "/track/");
        metaData.putString("com.mixpanel.android.MPConfig.PeopleEndpoint", server().baseUrl() + "/engage/");
        metaData.putString("com.mixpanel.android.MPConfig.GroupsEndpoint", server().baseUrl() + "/groups/");
    }

    /** The active network as a device online has it: Wi-Fi with a validated internet capability. */
    static void online() {
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
