package com.lorrovia.sdk.android;

import static org.junit.Assert.assertNotNull;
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Android's part in the connect job tests (one test a class: the SDK keeps its instance in static
 * fields): online, VPN permission granted, a host app with a launcher, one instance a service for
 * the starts and binds the SDK asks for, and the listener events. Also reads the replacement
 * server's data, to check the server a connection reached.
 */
final class ConnectJobsSupport implements VPNStateListener {

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<AtomException> errors = Collections.synchronizedList(new ArrayList<>());
    volatile ConnectionDetails connected;
    AtomManager manager;
    private final Map<Class<?>, Service> services = new HashMap<>();

    ConnectJobsSupport start() throws Exception {
        return start(SdkTestSupport.config());
    }

    ConnectJobsSupport start(AtomConfiguration.Builder config) throws Exception {
        ShadowVpnService.setPrepareResult(null);
        network(true);
        ComponentName launcher = new ComponentName(app, "com.example.host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        bindable(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        bindable(new Intent(app, VpnStateService.class));
        // On Android, Retrofit hands its callbacks to the main thread; it knows Android by the VM name.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AtomManager.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        manager = SdkTestSupport.initialize(config);
        AtomManager.addVPNStateListener(this);
        // The host binds the IKEv2 state service, as the SDK asks it to.
        manager.bindIKEVStateService(app);
        // The served localdata (three countries) and api_urls (loopback probes) replace the bundled ones.
        assertTrue(SdkTestSupport.waitFor(() -> countries().size() == 3
                && "127.0.0.1".equals(ApiUrls.getInstance(app).getInternetAvailabilityPublicDns()), 20000));
        manager.setVPNCredentials(new VPNCredentials("lv_user_0001", "user-pass-0001"));
        return this;
    }

    /** The active network, validated or not. */
    void network(boolean validated) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (validated) {
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    private void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private Service service(ComponentName component) {
        try {
            Class<?> type = Class.forName(component.getClassName());
            return services.computeIfAbsent(type, t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the SDK's service starts to the services, and runs the activities it starts. */
    void runAndroid() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent()).onStartCommand(intent, 0, 1);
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

    /** Connects and waits for Connected or a dial error; returns the details Connected brought, or null. */
    ConnectionDetails connect(VPNProperties properties) {
        events.clear();
        errors.clear();
        connected = null;
        manager.connect(app, properties);
        SdkTestSupport.waitFor(() -> {
            runAndroid();
            return connected != null || !errors.isEmpty();
        }, 40000);
        return connected;
    }

    /** Connects, checks that Connected came with one of the given servers, and disconnects again. */
    void connectsTo(VPNProperties properties, Set<String> servers) {
        ConnectionDetails details = connect(properties);
        assertNotNull("no Connected: " + events, details);
        assertTrue(details.getServerAddress() + " not one of " + servers, servers.contains(details.getServerAddress()));
        assertTrue(events.toString(), events.indexOf("state:Connecting") < events.indexOf("connected"));
        assertTrue("CONNECTED".equals(manager.getCurrentVpnStatus(app)));
        manager.disconnect(app);
        assertTrue(SdkTestSupport.waitFor(() -> {
            runAndroid();
            return "DISCONNECTED".equals(manager.getCurrentVpnStatus(app));
        }, 20000));
    }

    /** The dial error the last connect reported, or none. */
    int errorCode() {
        return errors.isEmpty() ? 0 : errors.get(errors.size() - 1).getCode();
    }

    static <T> List<T> list(Consumer<CollectionCallback<T>> call) {
        List<List<T>> out = new ArrayList<>();
        call.accept(new CollectionCallback<T>() {
            public void onSuccess(List<T> list) { out.add(list); }
            public void onError(AtomException e) { throw new AssertionError(e); }
            public void onNetworkError(AtomException e) { throw new AssertionError(e); }
        });
        assertTrue(SdkTestSupport.waitFor(() -> !out.isEmpty(), 15000));
        return out.get(0);
    }

    List<Country> countries() {
        return ConnectJobsSupport.<Country>list(manager::getCountries);
    }

    Country country(String code) {
        return countries().stream().filter(c -> code.equals(c.getCountry())).findFirst().orElseThrow();
    }

    City city(String name) {
        return ConnectJobsSupport.<City>list(manager::getCities).stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
    }

    Channel channel(String name) {
        return ConnectJobsSupport.<Channel>list(manager::getChannels).stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
    }

    Protocol protocol(String name) {
        return ConnectJobsSupport.<Protocol>list(manager::getProtocols).stream().filter(p -> name.equals(p.getProtocol())).findFirst().orElseThrow();
    }

    /** The replacement server's data: the file it was started with. */
    static JsonObject data() throws Exception {
        String file = System.getProperty("stubserver.data");
        Path path = file != null ? Paths.get(file) : Paths.get("stubs/server/data.json");
        return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Hosts of the servers in the server's data that match and offer the protocol. */
    static Set<String> hosts(Predicate<JsonObject> where, String protocol) throws Exception {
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

    @Override public void onStateChange(String state) { events.add("state:" + state); }
    @Override public void onConnecting(VPNProperties properties, AtomConfiguration configuration) { events.add("connecting"); }
    @Override public void onConnected(ConnectionDetails details) { events.add("connected"); connected = details; }
    @Override public void onDisconnecting(ConnectionDetails details) { events.add("disconnecting"); }
    @Override public void onDisconnected(ConnectionDetails details) { events.add("disconnected"); }
    @Override public void onDialError(AtomException e, ConnectionDetails details) { events.add("dialError:" + e.getCode()); errors.add(e); }
    @Override public void onRedialing(AtomException e, ConnectionDetails details) { events.add("redialing:" + details.getServerAddress()); }
    @Override public void onPaused(AtomException e, ConnectionDetails details) { events.add("paused"); }
    @Override public void onUnableToAccessInternet(AtomException e, ConnectionDetails details) { events.add("utb"); }
    @Override public void onPacketsTransmitted(String down, String up, String downSpeed, String upSpeed) { }
}
