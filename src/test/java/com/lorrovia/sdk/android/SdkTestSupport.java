package com.lorrovia.sdk.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.shield.AtomShieldService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * Shared set-up of the job tests: the replacement server on loopback (one per test JVM: each test
 * class runs in a fresh one), the SDK pointed at it by its setting, and waiting on the main looper.
 * An instance is Android's part for the tests that connect (the SDK keeps its instance in static
 * fields): the VPN permission granted, a validated network, the host's launcher activity, the
 * engines' services bindable, the services and activities the SDK starts run as Android runs them,
 * and the VPN events it reports recorded.
 */
final class SdkTestSupport {

    private static StubServer server;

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
        network(true);
    }

    /** The active network: Wi-Fi, validated for the internet or not. */
    static void network(boolean validated) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Runs the main looper, its clock moving on as real time does (polls every 20 ms, so delayed
     * posts run), until the condition holds or the time is up; returns the condition.
     */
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

    /** The replacement server's data: the file it was started with. */
    static JsonObject data() throws IOException {
        String file = System.getProperty("stubserver.data");
        Path path = file != null ? Paths.get(file) : Paths.get("stubs/server/data.json");
        return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Hosts of the servers in the server's data that match and offer the protocol. */
    static Set<String> hosts(Predicate<JsonObject> where, String protocol) throws IOException {
        Set<String> hosts = new TreeSet<>();
        for (JsonElement e : data().getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            if (where.test(s) && s.getAsJsonArray("protocols").toString().contains("\"" + protocol + "\"")) {
                hosts.add(s.get("host").getAsString());
            }
        }
        assertTrue(!hosts.isEmpty());
        return hosts;
    }

    static Predicate<JsonObject> inCountry(String code) {
        return s -> code.equals(s.get("country").getAsString());
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Recorder events = new Recorder();
    AtomManager manager;
    private final Set<String> bound = new HashSet<>();
    private int unbound;

    SdkTestSupport start() throws Exception {
        return start(config());
    }

    SdkTestSupport start(AtomConfiguration.Builder config) throws Exception {
        ShadowVpnService.setPrepareResult(null);
        network(true);
        launcher();
        bindable(new Intent(app, VpnStateService.class));
        bindable(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        bindable(new Intent(app, AtomShieldService.class));
        // created ahead: creating a service here runs the main looper, which would let a
        // connection run ahead of the listener that OpenVPN starts along with it
        controller(new Intent(app, OVPNStatusListener.class));
        // On Android, Retrofit hands its callbacks to the main thread; it knows Android by the VM name.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AtomManager.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        manager = initialize(config);
        AtomManager.addVPNStateListener(events);
        // The host binds the IKEv2 state service, as the SDK asks it to.
        manager.bindIKEVStateService(app);
        // The served localdata and api_urls (loopback probes) replace the bundled ones.
        JsonObject data = data();
        JsonObject urls = data.getAsJsonObject("api_urls");
        String primary = urls.get("internetAvailabilityPrimaryUrl").getAsString().replace("{base}", server().baseUrl());
        String dns = urls.get("internetAvailabilityPublicDns").getAsString();
        int countries = data.getAsJsonArray("countries").size();
        assertTrue(run(() -> SdkTestSupport.<Country>list(manager::getCountries).size() == countries
                && primary.equals(ApiUrls.getInstance(app).getInternetAvailabilityPrimaryUrl())
                && dns.equals(ApiUrls.getInstance(app).getInternetAvailabilityPublicDns()), 20000));
        return this;
    }

    SdkTestSupport credentials() {
        manager.setVPNCredentials(new VPNCredentials("lv_user_0001", "user-pass-0001"));
        return this;
    }

    /** The device's address on its local network, which a LAN bypass keeps out of the tunnel. */
    SdkTestSupport lan(String address) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lan = new LinkProperties();
        lan.addLinkAddress(new LinkAddress(address));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lan);
        return this;
    }

    /** The host app's launcher activity, which the SDK's notifications open. */
    private void launcher() {
        ComponentName launcher = new ComponentName(app, "com.example.host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    }

    /** The service can be bound, with the binder of a live instance. */
    private void bindable(Intent intent) {
        bound.add(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller(intent).get().onBind(intent));
    }

    /** The live instance of the service; one that stopped itself and is not bound is gone, and a start creates a new one. */
    ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c != null && !bound.contains(name) && shadowOf(c.get()).isStoppedBySelf()) {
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

    /** Runs the services and activities the SDK asked Android to start. */
    void runStarted() {
        // The shield service's only client unbinds it on Disconnected: Android destroys it, and
        // the next bind creates a new one.
        if (shadowOf(app).getUnboundServiceConnections().size() > unbound) {
            unbound = shadowOf(app).getUnboundServiceConnections().size();
            ServiceController<? extends Service> shield = services.remove(AtomShieldService.class.getName());
            if (shield != null) {
                shield.destroy();
                bindable(new Intent(app, AtomShieldService.class));
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                try {
                    // called as Android does, in order and without running the main looper in between
                    controller(intent).get().onStartCommand(intent, 0, 1);
                } catch (RuntimeException e) {
                    // Robolectric's VpnService.Builder has no package manager for the kill switch's
                    // app rules: that service fails to start here, with no effect on the other services
                }
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue; // Android's own screen (the VPN dialog): a test answers it itself.
            }
            try {
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs Android as above until the condition holds or the time is up; returns the condition. */
    boolean run(BooleanSupplier condition, long millis) {
        return waitFor(() -> {
            runStarted();
            return condition.getAsBoolean();
        }, millis);
    }

    boolean run(BooleanSupplier condition) {
        return run(condition, 45000);
    }

    /** Runs Android until the event has been reported. */
    boolean await(String event, long millis) {
        return run(() -> events.log.contains(event), millis);
    }

    void awaitEvent(String event) {
        assertTrue(events.log.toString(), await(event, 45000));
    }

    /** Does the action, lets the SDK run for a while and returns the events it reported meanwhile. */
    List<String> after(Runnable action, long millis) {
        events.log.clear();
        action.run();
        run(() -> false, millis);
        return new ArrayList<>(events.log);
    }

    static <T> List<T> list(Consumer<CollectionCallback<T>> call) {
        List<List<T>> out = new ArrayList<>();
        call.accept(new CollectionCallback<T>() {
            public void onSuccess(List<T> list) { out.add(list); }
            public void onError(AtomException e) { throw new AssertionError(e.getMessage()); }
            public void onNetworkError(AtomException e) { throw new AssertionError(e.getMessage()); }
        });
        assertTrue(waitFor(() -> !out.isEmpty(), 10000));
        return out.get(0);
    }

    private static <T> T item(Consumer<CollectionCallback<T>> query, Predicate<T> match) {
        return list(query).stream().filter(match).findFirst().orElseThrow();
    }

    Country country(String code) {
        return item(manager::getCountries, c -> code.equals(c.getCountry()));
    }

    City city(String name) {
        return item(manager::getCities, c -> name.equals(c.getName()));
    }

    Channel channel(String name) {
        return item(manager::getChannels, c -> name.equals(c.getName()));
    }

    Protocol protocol(String slug) {
        return item(manager::getProtocols, p -> slug.equals(p.getProtocol()));
    }

    VPNProperties.Builder builder(String country, String protocol) {
        return new VPNProperties.Builder(country(country), protocol(protocol));
    }

    /** Connects and waits for Connected or a dial error; returns the details Connected brought, or null. */
    ConnectionDetails connect(VPNProperties properties, long millis) {
        events.clear();
        manager.connect(app, properties);
        run(() -> events.connected != null || !events.errors.isEmpty(), millis);
        return events.connected;
    }

    /** Connects, asserts that Connected came, and returns the connection's details. */
    ConnectionDetails dial(VPNProperties properties) {
        assertNotNull(events.log.toString(), connect(properties, 45000));
        return manager.getConnectionDetails();
    }

    /** Connects over IKEv2 to the US and waits for onConnected. */
    void connect() throws Exception {
        manager.connect(app, builder("US", "IKEV").build());
        awaitEvent("onConnected");
    }

    /** Disconnects and waits for onDisconnected and the status DISCONNECTED. */
    boolean disconnect(long millis) {
        events.clear();
        manager.disconnect(app);
        return run(() -> events.log.contains("onDisconnected") && "DISCONNECTED".equals(manager.getCurrentVpnStatus(app)), millis);
    }

    /** Connects, checks that Connected came with one of the given servers, and disconnects again. */
    void connectsTo(VPNProperties properties, Set<String> servers) {
        ConnectionDetails details = connect(properties, 40000);
        assertNotNull("no Connected: " + events.log, details);
        assertTrue(details.getServerAddress() + " not one of " + servers, servers.contains(details.getServerAddress()));
        assertTrue(events.log.toString(), events.log.indexOf("state:Connecting") < events.log.indexOf("onConnected"));
        assertTrue("CONNECTED".equals(manager.getCurrentVpnStatus(app)));
        assertTrue(disconnect(20000));
    }

    /** The dial error the last connect reported, or none. */
    int errorCode() {
        return events.errors.isEmpty() ? 0 : events.errors.get(events.errors.size() - 1).getCode();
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

    /** Records the listener events, in order, by name. */
    static class Recorder implements VPNStateListener {
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<String> packets = new CopyOnWriteArrayList<>();
        final List<AtomException> errors = new CopyOnWriteArrayList<>();
        volatile ConnectionDetails details;
        volatile ConnectionDetails connected;

        void clear() {
            log.clear();
            errors.clear();
            connected = null;
        }

        @Override public void onStateChange(String state) { log.add("state:" + state); }
        @Override public void onConnecting(VPNProperties p, AtomConfiguration c) { log.add("onConnecting"); }
        @Override public void onConnected(ConnectionDetails cd) { details = cd; connected = cd; log.add("onConnected"); }
        @Override public void onDisconnecting(ConnectionDetails cd) { log.add("onDisconnecting"); }
        @Override public void onDisconnected(ConnectionDetails cd) { details = cd; log.add("onDisconnected"); }
        @Override public void onDisconnected(boolean cancelled) { log.add("onDisconnected:" + cancelled); }
        @Override public void onDialError(AtomException e, ConnectionDetails cd) { errors.add(e); log.add("onDialError:" + e.getCode()); }
        @Override public void onRedialing(AtomException e, ConnectionDetails cd) { log.add("onRedialing:" + e.getCode() + "@" + (cd == null ? null : cd.getServerAddress())); }
        @Override public void onPaused(AtomException e, ConnectionDetails cd) { details = cd; log.add("onPaused:" + (e == null ? "" : e.getCode())); }
        @Override public void onUnableToAccessInternet(AtomException e, ConnectionDetails cd) { log.add("onUnableToAccessInternet:" + e.getCode()); }
        @Override public void onPacketsTransmitted(String d, String u, String ds, String us) { packets.add(d + "/" + u); }
    }
}
