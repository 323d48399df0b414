package com.lorrovia.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.shield.AtomShieldService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Android's part for the tests that connect (one connecting test class per JVM: the SDK keeps its
 * instance in static fields): a validated network, the VPN permission granted, the services the
 * SDK binds and starts, and the VPN events it reports.
 */
final class ConnectedTestSupport {

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    AtomManager manager;
    private int unbound;

    ConnectedTestSupport start() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        bindable(new Intent(app, VpnStateService.class));
        bindable(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        bindable(new Intent(app, AtomShieldService.class));
        // created ahead: creating a service here runs the main looper, which would let a
        // connection run ahead of the listener that OpenVPN starts along with it
        controller(new Intent(app, OVPNStatusListener.class));
        manager = SdkTestSupport.initialize(SdkTestSupport.config());
        manager.bindIKEVStateService(app);
        manager.setVPNCredentials(new VPNCredentials("lv_user_0001", "user-pass-0001"));
        AtomManager.addVPNStateListener(new VPNStateListener() {
            public void onStateChange(String s) { events.add("state " + s); }
            public void onConnecting(VPNProperties p, AtomConfiguration c) { }
            public void onConnected(ConnectionDetails d) { events.add("connected"); }
            public void onDisconnecting(ConnectionDetails d) { }
            public void onDisconnected(ConnectionDetails d) { events.add("disconnected"); }
            public void onDialError(AtomException e, ConnectionDetails d) { events.add("dialError " + e.getCode()); }
            public void onRedialing(AtomException e, ConnectionDetails d) { events.add("redialing " + e.getCode()); }
            public void onPaused(AtomException e, ConnectionDetails d) { }
            public void onUnableToAccessInternet(AtomException e, ConnectionDetails d) { events.add("unableToAccessInternet " + e.getCode()); }
            public void onPacketsTransmitted(String a, String b, String c, String d) { }
        });
        return this;
    }

    /** The service can be bound, with the binder of a live instance. */
    void bindable(Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller(intent).get().onBind(intent));
    }

    ServiceController<? extends Service> controller(Intent intent) {
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Runs the services and activities the SDK asked Android to start, and lets the main looper's
     * clock move on as real time does (the waits poll every 20 ms), so delayed posts run.
     */
    void runStarted() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The shield service's only client unbinds it on Disconnected: Android destroys it, and
        // the next bind creates a new one.
        if (shadowOf(app).getUnboundServiceConnections().size() > unbound) {
            unbound = shadowOf(app).getUnboundServiceConnections().size();
            services.remove(AtomShieldService.class.getName()).destroy();
            bindable(new Intent(app, AtomShieldService.class));
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // called as Android does, in order and without running the main looper in between
                controller(intent).get().onStartCommand(intent, 0, 1);
            } catch (RuntimeException e) {
                // a host without a launcher activity cannot build the pause notification
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            try {
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs Android until an event starting with the text arrives. */
    boolean await(String event, long millis) {
        return SdkTestSupport.waitFor(() -> { runStarted(); return events.stream().anyMatch(e -> e.startsWith(event)); }, millis);
    }

    <T> T item(Consumer<CollectionCallback<T>> query, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        query.accept(new CollectionCallback<T>() {
            public void onSuccess(List<T> list) { list.stream().filter(match).forEach(found::add); }
            public void onError(AtomException e) { throw new AssertionError(e.getMessage()); }
            public void onNetworkError(AtomException e) { throw new AssertionError(e.getMessage()); }
        });
        SdkTestSupport.waitFor(() -> !found.isEmpty(), 10000);
        return found.get(0);
    }

    Protocol protocol(String slug) {
        return this.<Protocol>item(manager::getProtocols, p -> slug.equals(p.getProtocol()));
    }

    /** Properties for a country of the server's data; the connectivity probe is left to the connect tests. */
    VPNProperties.Builder properties(String country, String protocol) throws Exception {
        Country c = this.<Country>item(manager::getCountries, x -> country.equals(x.getCountry()));
        return new VPNProperties.Builder(c, protocol(protocol)).doCheckInternetConnectivity(false);
    }

    boolean connect(VPNProperties properties) {
        manager.connect(app, properties);
        return await("connected", 20000);
    }

    boolean disconnect() {
        manager.disconnect(app);
        return SdkTestSupport.waitFor(() -> { runStarted(); return "DISCONNECTED".equals(manager.getCurrentVpnStatus(app)); }, 10000);
    }
}
