package com.lorrovia.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.core.OpenVPNService;
import stubserver.StubServer;

/**
 * Runs the example app under Robolectric, which stands in for Android, against the replacement
 * server started in-process. Android's part is done here and nothing of the SDK's own: the device
 * is online, the user has allowed the VPN, the services that the SDK binds answer with their
 * binders, what the SDK asks to start is started, and the clock runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRunner.Device.class)
public class ExampleRunner {

    private static StubServer server;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /** The example app on a device whose part is ready before the app's own onCreate. */
    public static class Device extends ExampleApp {
        @Override
        public void onCreate() {
            // The app's manifest names ExampleActivity as its launcher activity.
            ComponentName launcher = new ComponentName(this, ExampleActivity.class);
            IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(getPackageManager()).addActivityIfNotPresent(launcher);
            shadowOf(getPackageManager()).addIntentFilterForActivity(launcher, main);
            ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
            ShadowVpnService.setPrepareResult(null);
            bindable(new Intent(this, VpnStateService.class));
            bindable(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        server = StubServer.start(0);
        System.setProperty("lorrovia.sdk.serverUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        // The user opens the app's screen a moment after the app has started.
        runFor(app, 2000);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        runFor(app, 60000);
        assertTrue("the example did not connect and disconnect in time", app.wasConnected() && app.isFinished());
    }

    /**
     * Runs the main looper with the clock and starts what the SDK asks to start, until the time is
     * up or the app has finished. Robolectric lists the SDK's binds among the started services too;
     * the bound services have nothing to run for them.
     */
    private static void runFor(ExampleApp app, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!app.isFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(intent).withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
            }
        }
    }

    /** The service that the SDK binds with this intent is created and hands out its binder. */
    private static void bindable(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(intent).get().onBind(intent));
    }

    /** The running service of the intent's component, created on its first start or bind. */
    private static ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
