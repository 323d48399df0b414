package com.lorrovia.sdk.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import de.blinkt.openvpn.core.OpenVPNService;
import org.strongswan.android.logic.VpnStateService;

/**
 * Dials through the public API of the tunnel job tests, with Android's part done as a device
 * does it: the VPN permission granted, a validated Wi-Fi network on a local LAN, the host's
 * launcher activity, and the activities and services the SDK starts or binds run.
 */
final class TunnelDialer implements VPNStateListener {

    /** The device's local network, which a LAN bypass keeps out of the tunnel. */
    static final String LAN = "192.168.77.0/24";

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> log = new CopyOnWriteArrayList<>();
    final AtomManager manager;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    TunnelDialer() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        SdkTestSupport.online();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lan = new LinkProperties();
        lan.addLinkAddress(new LinkAddress("192.168.77.23/24"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lan);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = Activity.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
        bindable(new Intent(app, VpnStateService.class));
        bindable(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        manager = SdkTestSupport.initialize(SdkTestSupport.config());
        String server = SdkTestSupport.server().baseUrl();
        assertTrue(run(() -> ApiUrls.getInstance(app).getInternetAvailabilityPrimaryUrl().startsWith(server), 15000));
        manager.bindIKEVStateService(app);
        manager.setVPNCredentials(new VPNCredentials("lv_user_0001", "user-pass-0001"));
        AtomManager.addVPNStateListener(this);
    }

    VPNProperties.Builder builder(String iso, String protocolSlug) throws Exception {
        Country country = first(manager::getCountries, c -> iso.equals(c.getCountry()));
        Protocol protocol = first(manager::getProtocols, p -> protocolSlug.equals(p.getProtocol()));
        return new VPNProperties.Builder(country, protocol);
    }

    /** Connects and returns the details of the connection. */
    ConnectionDetails dial(VPNProperties properties) {
        log.clear();
        manager.connect(app, properties);
        assertTrue(log.toString(), run(() -> log.contains("connected") || log.contains("dialError"), 45000));
        assertTrue(log.toString(), log.contains("connected"));
        return manager.getConnectionDetails();
    }

    void hangUp() {
        log.clear();
        manager.disconnect(app);
        assertTrue(log.toString(), run(() -> log.contains("disconnected"), 20000));
    }

    private <T> T first(Consumer<CollectionCallback<T>> query, Predicate<T> match) {
        Object[] found = new Object[1];
        query.accept(new CollectionCallback<T>() {
            @Override public void onSuccess(List<T> list) { found[0] = list.stream().filter(match).findFirst().orElse(null); }
            @Override public void onError(AtomException e) { throw new AssertionError(e.getMessage()); }
            @Override public void onNetworkError(AtomException e) { throw new AssertionError(e.getMessage()); }
        });
        assertTrue(run(() -> found[0] != null, 15000));
        @SuppressWarnings("unchecked") T item = (T) found[0];
        return item;
    }

    private void bindable(Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller(intent).get().onBind(intent));
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Runs the activities and services the SDK starts, and the main looper with its clock kept
     * near real time, until the condition holds or the time is up; returns the condition.
     */
    boolean run(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                try {
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null) {
                    controller(intent).withIntent(intent).startCommand(0, 1);
                }
            }
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override public void onStateChange(String state) { log.add("state:" + state); }
    @Override public void onConnecting(VPNProperties vpnProperties, AtomConfiguration atomConfiguration) { }
    @Override public void onConnected(ConnectionDetails connectionDetails) { log.add("connected"); }
    @Override public void onDisconnecting(ConnectionDetails connectionDetails) { log.add("disconnecting"); }
    @Override public void onDisconnected(ConnectionDetails connectionDetails) { log.add("disconnected"); }
    @Override public void onDialError(AtomException e, ConnectionDetails connectionDetails) { log.add("dialError"); log.add(e.getCode() + " " + e.getMessage()); }
    @Override public void onRedialing(AtomException e, ConnectionDetails connectionDetails) { log.add("redialing " + e.getCode()); }
    @Override public void onPaused(AtomException e, ConnectionDetails connectionDetails) { }
    @Override public void onUnableToAccessInternet(AtomException e, ConnectionDetails connectionDetails) { }
    @Override public void onPacketsTransmitted(String download, String upload, String downloadSpeed, String uploadSpeed) { }
}
