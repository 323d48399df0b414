package com.lorrovia.sdk.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Android's part in the session job tests (one test a class: the SDK is a singleton): a device
 * online with the VPN permission granted, a host app with a launcher activity, the engines' state
 * services ready to be bound, and the activities and services the SDK starts, run as Android runs
 * them.
 */
final class SessionTestSupport {

    final Application app = RuntimeEnvironment.getApplication();
    final Recorder events = new Recorder();
    AtomManager manager;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    SessionTestSupport start(AtomConfiguration.Builder config) throws Exception {
        ShadowVpnService.setPrepareResult(null);
        SdkTestSupport.online();
        launcher();
        bindable(new Intent(app, VpnStateService.class));
        bindable(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        manager = SdkTestSupport.initialize(config);
        manager.bindIKEVStateService(app);
        String server = SdkTestSupport.server().baseUrl();
        assertTrue(waitFor(() -> ApiUrls.getInstance(app).getInternetAvailabilityPrimaryUrl().startsWith(server), 15000));
        AtomManager.addVPNStateListener(events);
        return this;
    }

    SessionTestSupport credentials() {
        manager.setVPNCredentials(new VPNCredentials("lv_user_0001", "user-pass-0001"));
        return this;
    }

    VPNProperties properties(String iso, String protocolSlug) throws Exception {
        Country country = item(manager::getCountries, c -> iso.equals(c.getCountry()));
        Protocol protocol = item(manager::getProtocols, p -> protocolSlug.equals(p.getProtocol()));
        return new VPNProperties.Builder(country, protocol).build();
    }

    /** Connects over IKEv2 to the US and waits for onConnected. */
    void connect() throws Exception {
        manager.connect(app, properties("US", "IKEV"));
        awaitEvent("onConnected");
    }

    void awaitEvent(String event) {
        assertTrue(events.log.toString(), run(() -> events.log.contains(event)));
    }

    private <T> T item(Consumer<CollectionCallback<T>> query, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        query.accept(new CollectionCallback<T>() {
            @Override public void onSuccess(List<T> list) { for (T t : list) if (match.test(t)) found.add(t); }
            @Override public void onError(AtomException e) { throw new AssertionError(e.getMessage()); }
            @Override public void onNetworkError(AtomException e) { throw new AssertionError(e.getMessage()); }
        });
        assertTrue(waitFor(() -> !found.isEmpty(), 10000));
        return found.get(0);
    }

    /** The host app's launcher activity, which the SDK's notifications open. */
    private void launcher() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app.getPackageName();
        info.activityInfo.name = Activity.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), info);
    }

    /** A service that can be bound, with the binder of its live instance. */
    private void bindable(Intent intent) {
        Service service = controller(intent).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
            c.destroy();
            c = null;
        }
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, c);
        }
        return c;
    }

    /** Android starting a service (a bound one is only created). */
    void startService(Intent intent) {
        controller(intent).withIntent(intent).startCommand(0, 1);
    }

    /** The user tapping the action of the SDK's notification that sends this intent action. */
    void tapNotificationAction(int notificationId, String action) throws Exception {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationId);
        assertNotNull(notification);
        for (Notification.Action a : notification.actions) {
            if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) {
                a.actionIntent.send();
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    boolean run(BooleanSupplier condition) {
        return run(condition, 45000);
    }

    /**
     * Runs the activities and services that the SDK starts, and the main looper with its clock
     * moving along, until the condition holds or the time is up.
     */
    boolean run(BooleanSupplier condition, long millis) {
        return waitFor(() -> {
            ShadowApplication shadow = shadowOf(app);
            Intent intent;
            while ((intent = shadow.getNextStartedActivity()) != null) {
                try {
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            while ((intent = shadow.getNextStartedService()) != null) {
                if (intent.getComponent() != null) {
                    startService(intent);
                }
            }
            return condition.getAsBoolean();
        }, millis);
    }

    /** Does the action, lets the SDK run for a while and returns the events it reported meanwhile. */
    List<String> after(Runnable action, long millis) {
        events.log.clear();
        action.run();
        run(() -> false, millis);
        return new ArrayList<>(events.log);
    }

    /** Like SdkTestSupport.waitFor, with the main looper's clock moving along with the real one. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Records the listener events, in order, by name. */
    static class Recorder implements VPNStateListener {
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<String> packets = new CopyOnWriteArrayList<>();
        ConnectionDetails details;

        @Override public void onStateChange(String state) { log.add("state:" + state); }
        @Override public void onConnecting(VPNProperties p, AtomConfiguration c) { log.add("onConnecting"); }
        @Override public void onConnected(ConnectionDetails cd) { details = cd; log.add("onConnected"); }
        @Override public void onDisconnecting(ConnectionDetails cd) { log.add("onDisconnecting"); }
        @Override public void onDisconnected(ConnectionDetails cd) { details = cd; log.add("onDisconnected"); }
        @Override public void onDisconnected(boolean cancelled) { log.add("onDisconnected:" + cancelled); }
        @Override public void onDialError(AtomException e, ConnectionDetails cd) { log.add("onDialError:" + e.getCode()); }
        @Override public void onRedialing(AtomException e, ConnectionDetails cd) { log.add("onRedialing:" + e.getCode()); }
        @Override public void onPaused(AtomException e, ConnectionDetails cd) { details = cd; log.add("onPaused:" + (e == null ? "" : e.getCode())); }
        @Override public void onUnableToAccessInternet(AtomException e, ConnectionDetails cd) { log.add("utb"); }
        @Override public void onPacketsTransmitted(String d, String u, String ds, String us) { packets.add(d + "/" + u); }
    }
}
