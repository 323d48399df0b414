// Stand-in for the SDK maker's API, CDN, AtomShield socket and analytics endpoint: a loopback server whose replies are computed from data.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves on 127.0.0.1: the token call, the CDN files (api_urls, localdata, remoteconfig,
 * policyjson), the inventory, location, user, speed-test and dedicated-IP calls, the analytics
 * track endpoint (events kept for tests under /recorded/events), the AtomShield socket and a
 * TCP/UDP echo peer for port scans and the iperf stand-in. Start in-process with
 * {@link #start(int)} or run {@link #main(String[])} with a port (0 = free port).
 */
public final class StubServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern API_URLS = Pattern.compile("/android/[^/]+/api_urls\\.json");
    private static final Pattern LOCALDATA = Pattern.compile("/android/[^/]+/localdata_(\\d+)\\.json");
    private static final Pattern REMOTECONFIG = Pattern.compile("/android/[^/]+/remoteconfig_(\\d+)\\.json");
    private static final Pattern POLICY = Pattern.compile("/policy/android/[^/]+/policyjson_(\\d+)\\.json");
    private static final Pattern MIXPANEL = Pattern.compile("(?:/.*)?/(track|engage|groups)/?");
    private static final Pattern SHIELD_COMMAND = Pattern.compile("set:tb:([01]):ad:([01])|get:stats");
    private static final Set<String> OPENVPN = Set.of("UDP", "TCP");

    private final SecureRandom random = new SecureRandom();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private final ServerSocket shield;
    private final List<ServerSocket> tcpPeers = new ArrayList<>();
    private final List<DatagramSocket> udpPeers = new ArrayList<>();
    private final JsonObject data;
    private final JsonObject api;
    private final String base;
    private volatile String shieldGreeting;

    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> connections = new LinkedHashMap<>();
    private final List<JsonObject> wireguardPeers = new ArrayList<>();
    private final Map<String, List<JsonObject>> analytics = new ConcurrentHashMap<>();
    private final List<String> shieldCommands = new ArrayList<>();
    private int nextPeerAddress;

    private StubServer(int port, Path dataFile) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 64);
        shield = new ServerSocket(0, 50, loopback);
        ServerSocket peer = new ServerSocket(0, 50, loopback);
        tcpPeers.add(peer);
        int httpPort = http.getAddress().getPort();
        base = "http://127.0.0.1:" + httpPort;
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)
                .replace("{base}", base)
                .replace("{port}", String.valueOf(httpPort))
                .replace("{shieldPort}", String.valueOf(shield.getLocalPort()))
                .replace("{peerPort}", String.valueOf(peer.getLocalPort()));
        data = JsonParser.parseString(text).getAsJsonObject();
        api = data.getAsJsonObject("api_urls");
        shieldGreeting = System.getProperty("stubserver.shieldGreeting",
                str(data.getAsJsonObject("shield"), "greeting"));
        for (JsonElement u : data.getAsJsonArray("users")) users.add(u.getAsJsonObject().deepCopy());
        bindPeers(peer.getLocalPort());
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
        threads.execute(() -> acceptLoop(shield, this::serveShield));
        for (ServerSocket s : tcpPeers) threads.execute(() -> acceptLoop(s, this::serveEcho));
        for (DatagramSocket s : udpPeers) threads.execute(() -> udpEcho(s));
    }

    /** Starts on the given port (0 = a free one) with stubs/server/data.json. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, defaultDataFile());
    }

    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Paths.get(args[1]) : defaultDataFile());
        System.out.println(server.baseUrl());
        System.err.println("shield port " + server.shieldPort() + ", echo peer port " + server.peerPort()
                + ", reseller " + server.resellerId());
    }

    public String baseUrl() { return base; }
    public String apiBaseUrl() { return str(api, "baseUrl"); }
    public String secretKey() { return str(reseller(), "secret_key"); }
    public int resellerId() { return reseller().get("id").getAsInt(); }
    public int shieldPort() { return shield.getLocalPort(); }
    public int peerPort() { return tcpPeers.get(0).getLocalPort(); }
    public void setShieldGreeting(String greeting) { shieldGreeting = greeting; }

    /** Analytics events received on the track endpoint, oldest first. */
    public List<JsonObject> recordedEvents() {
        return new ArrayList<>(analytics.getOrDefault("track", List.of()));
    }

    public void stop() {
        http.stop(0);
        closeQuietly(shield);
        tcpPeers.forEach(StubServer::closeQuietly);
        udpPeers.forEach(DatagramSocket::close);
        threads.shutdownNow();
    }

    private static Path defaultDataFile() {
        String property = System.getProperty("stubserver.data");
        if (property != null) return Paths.get(property);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs/server/data.json");
            if (Files.isRegularFile(candidate)) return candidate;
        }
        throw new IllegalStateException("stubs/server/data.json not found; set -Dstubserver.data");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request req = new Request(ex);
            String path = req.path;
            Matcher m;
            if (path.startsWith("/recorded/")) {
                recorded(ex, req);
            } else if ((m = MIXPANEL.matcher(path)).matches() && !apiPath(path)) {
                analytics(ex, req, m.group(1));
            } else if (path.startsWith("/connectivity/")) {
                ex.sendResponseHeaders(204, -1);
            } else if (API_URLS.matcher(path).matches()) {
                send(ex, 200, env(1, "Success", api));
            } else if ((m = LOCALDATA.matcher(path)).matches()) {
                cdn(ex, m.group(1), () -> env(1, "Success", inventory()));
            } else if ((m = REMOTECONFIG.matcher(path)).matches()) {
                cdn(ex, m.group(1), () -> env(1, "Success", obj("remote_config", data.get("remote_config"))));
            } else if ((m = POLICY.matcher(path)).matches()) {
                cdn(ex, m.group(1), () -> env(1, "Success", data.get("policy")));
            } else {
                String[] route = route(path);
                if (route == null) {
                    send(ex, 404, env(404, "Not found: " + path, JsonNull.INSTANCE));
                } else if (!"authAccessToken".equals(route[0]) && !validToken(req)) {
                    send(ex, 200, env(1002, "Access token is invalid or expired", JsonNull.INSTANCE));
                } else {
                    JsonObject reply = api(route[0], route[1], req);
                    // A refused dedicated IP, VPS or protocol is an HTTP error; its envelope stays in the body.
                    boolean refused = route[0].equals("inventoryValidateDedicatedIp")
                            && reply.getAsJsonObject("header").get("code").getAsInt() != 1;
                    send(ex, refused ? 403 : 200, reply);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, env(500, String.valueOf(e), JsonNull.INSTANCE));
        } finally {
            ex.close();
        }
    }

    private void cdn(HttpExchange ex, String rid, java.util.function.Supplier<JsonObject> reply) throws IOException {
        if (Integer.parseInt(rid) == resellerId()) send(ex, 200, reply.get());
        else send(ex, 404, obj("message", new JsonPrimitive("No such file for reseller " + rid)));
    }

    private boolean apiPath(String path) {
        return route(path) != null;
    }

    /** Finds the api_urls key whose path the request path starts with: {key, rest of the path}. */
    private String[] route(String path) {
        String prefix = URI.create(apiBaseUrl()).getPath().replaceAll("/+$", "");
        List<String> candidates = new ArrayList<>();
        if (!prefix.isEmpty() && path.startsWith(prefix + "/")) candidates.add(path.substring(prefix.length()));
        candidates.add(path);
        String[] best = null;
        int bestLength = -1;
        for (String candidate : candidates) {
            for (Map.Entry<String, JsonElement> e : api.entrySet()) {
                String p = e.getValue().getAsString();
                if (!p.startsWith("/") || p.length() <= bestLength) continue;
                if (candidate.equals(p) || candidate.startsWith(p + "/")) {
                    best = new String[]{e.getKey(), candidate.substring(p.length()).replaceAll("^/+", "")};
                    bestLength = p.length();
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    private boolean validToken(Request req) {
        String token = req.header("X-AccessToken");
        String auth = req.header("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7).trim();
        Long expiry = token == null ? null : tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private JsonObject api(String key, String rest, Request req) throws Exception {
        switch (key) {
            case "authAccessToken": return accessToken(req);
            case "inventory_getCountries": return env(1, "Success", obj("countries", countries()));
            case "inventory_getCities": return env(1, "Success", obj("cities", cities()));
            case "inventory_getChannels": return env(1, "Success", obj("channels", channels()));
            case "inventory_getAllDatacenters":
                return rest.equals(String.valueOf(resellerId()))
                        ? env(1, "Success", obj("data_centers", data.get("data_centers")))
                        : env(1003, "Unknown reseller " + rest, JsonNull.INSTANCE);
            case "inventory_getProtocols": return env(1, "Success", obj("protocols", data.get("protocols")));
            case "inventory_getConfiguration":
                return env(1, "Success", obj("ovpn_configuration", inventoryOvpnConfiguration()));
            case "inventory_getAcknowledgementServer":
                return env(1, "Success", obj("acknowledgement_servers", data.get("acknowledgement_servers")));
            case "inventory_getSmartConnect":
                return resellerMatches(req) ? env(1, "Success", obj("smart_connect", smartConnect()))
                        : env(1003, "Unknown reseller", JsonNull.INSTANCE);
            case "inventory_getResellerMixpanelEvent":
                return env(1, "Success", obj("mixpanel_event", data.get("mixpanel_event")));
            case "ipmanagement_ip2location": return ip2location(req);
            case "ipmanagement_getIPlocation": return connectedLocation(req);
            case "vam_generate": return generateUser(req);
            case "ca_getLastConnectionDetails": return lastConnection(URLDecoder.decode(rest, StandardCharsets.UTF_8));
            case "speedtest_getServers": return speedTest(req);
            case "delete_speedtest_wireguard_configuration": return deleteWireGuard(req);
            case "inventoryValidateDedicatedIp": return validateDedicatedIp(req);
            case "inventory_getProtocolHostConfiguration": return protocolHostConfiguration(req);
            default: return env(404, "No handler for " + key, JsonNull.INSTANCE);
        }
    }

    // ---------------------------------------------------------------- A1 token

    private JsonObject accessToken(Request req) {
        String key = req.param("secretKey");
        if (key == null || !key.equals(secretKey())) {
            return env(5038, "Authentication failed", JsonNull.INSTANCE);
        }
        String access = hex(16);
        String refresh = hex(16);
        long ttl = reseller().get("token_ttl_seconds").getAsLong();
        tokens.put(access, System.currentTimeMillis() + ttl * 1000);
        JsonObject body = new JsonObject();
        body.addProperty("access_token", access);
        body.addProperty("refresh_token", refresh);
        body.addProperty("reseller_id", String.valueOf(resellerId()));
        body.addProperty("reseller_uid", str(reseller(), "uid"));
        body.addProperty("expires_in", ttl);
        return env(1, "Success", body);
    }

    private boolean resellerMatches(Request req) {
        String rid = req.param("iResellerId");
        return rid == null || rid.isEmpty() || Math.round(Double.parseDouble(rid)) == resellerId();
    }

    // ---------------------------------------------------------------- inventory

    private JsonObject inventory() {
        JsonObject b = new JsonObject();
        b.addProperty("reseller_id", resellerId());
        b.add("is_staging", reseller().get("is_staging"));
        b.add("default_policy", data.get("policy"));
        b.add("acknowledgement_servers", data.get("acknowledgement_servers"));
        b.add("countries", countries());
        b.add("cities", cities());
        b.add("channels", channels());
        b.add("protocols", data.get("protocols"));
        b.add("data_centers", data.get("data_centers"));
        b.add("default_account", data.get("default_account"));
        b.add("ovpn_configuration", inventoryOvpnConfiguration());
        b.add("smart_connect", smartConnect());
        b.add("mixpanel_event", data.get("mixpanel_event"));
        b.add("default_countries", data.get("default_countries"));
        return b;
    }

    private JsonArray countries() {
        JsonArray out = new JsonArray();
        for (JsonObject c : list(data, "countries")) {
            JsonObject country = c.deepCopy();
            String slug = str(c, "country");
            Set<Integer> dcIds = new LinkedHashSet<>();
            for (JsonObject s : servers(s -> slug.equals(str(s, "country")))) dcIds.add(s.get("data_center_id").getAsInt());
            JsonArray dcs = new JsonArray();
            for (JsonObject dc : list(data, "data_centers")) if (dcIds.contains(dc.get("id").getAsInt())) dcs.add(dc);
            country.add("data_centers", dcs);
            country.add("protocols", protocolMap(s -> slug.equals(str(s, "country"))));
            if (!country.has("latency")) country.addProperty("latency", 0);
            out.add(country);
        }
        return out;
    }

    private JsonArray cities() {
        JsonArray out = new JsonArray();
        for (JsonObject c : list(data, "cities")) {
            JsonObject city = c.deepCopy();
            int id = c.get("id").getAsInt();
            JsonObject country = country(str(c, "country"));
            city.addProperty("country_id", country == null ? 0 : country.get("id").getAsInt());
            Set<Integer> dcIds = new LinkedHashSet<>();
            for (JsonObject s : servers(s -> s.get("city_id").getAsInt() == id)) dcIds.add(s.get("data_center_id").getAsInt());
            JsonArray dcs = new JsonArray();
            for (int dc : dcIds) dcs.add(obj("id", new JsonPrimitive(dc)));
            city.add("data_centers", dcs);
            city.add("protocols", protocolMap(s -> s.get("city_id").getAsInt() == id));
            out.add(city);
        }
        return out;
    }

    private JsonArray channels() {
        JsonArray out = new JsonArray();
        for (JsonObject c : list(data, "channels")) {
            JsonObject channel = c.deepCopy();
            JsonPrimitive id = c.getAsJsonPrimitive("id");
            channel.add("protocols", protocolMap(s -> containsText(s.getAsJsonArray("channel_ids"), text(id))));
            out.add(channel);
        }
        return out;
    }

    /** Protocol to DNS mapping over the matching servers, lowest load first. */
    private JsonArray protocolMap(Predicate<JsonObject> filter) {
        JsonArray out = new JsonArray();
        for (JsonObject p : list(data, "protocols")) {
            String protocol = str(p, "protocol");
            JsonArray dns = new JsonArray();
            for (JsonObject s : servers(filter.and(s -> supports(s, protocol)))) {
                JsonObject d = new JsonObject();
                d.addProperty("name", str(s, "host"));
                d.addProperty("type", "server");
                d.addProperty("configuration_version", str(s, "configuration_version"));
                d.addProperty("acknowledgement_server", ackServer());
                d.add("is_multiport", p.get("is_multiport"));
                d.add("port_number", p.get("port_number"));
                d.addProperty("ip_translation", str(s, "ip_translation"));
                d.add("tags", s.get("tags"));
                dns.add(d);
            }
            if (dns.size() > 0) {
                JsonObject map = new JsonObject();
                map.addProperty("protocol", protocol);
                map.add("dns", dns);
                out.add(map);
            }
        }
        return out;
    }

    private JsonArray smartConnect() {
        JsonArray out = new JsonArray();
        for (JsonObject p : list(data, "protocols")) {
            String protocol = str(p, "protocol");
            if ("WireGuard".equals(protocol)) continue;
            List<JsonObject> candidates = servers(s -> supports(s, protocol) && "linux".equals(str(s, "server_type")));
            if (candidates.isEmpty()) continue;
            JsonObject s = candidates.get(0);
            JsonObject e = new JsonObject();
            e.addProperty("host", str(s, "host"));
            e.addProperty("dns", str(s, "host"));
            e.addProperty("protocol", protocol);
            e.addProperty("configuration_version", str(s, "configuration_version"));
            e.add("tags", s.get("tags"));
            e.add("is_multiport", p.get("is_multiport"));
            out.add(e);
        }
        return out;
    }

    // ---------------------------------------------------------------- locations

    /** Location of an address: a server's own, else the ip_locations entry (exact, then "*"). */
    private JsonObject[] locate(String ip) {
        for (JsonObject s : list(data, "servers")) {
            if (ip.equals(str(s, "host"))) {
                return new JsonObject[]{country(str(s, "country")), city(s.get("city_id").getAsInt()), s, null};
            }
        }
        JsonObject hit = null;
        for (JsonObject l : list(data, "ip_locations")) {
            if (ip.equals(str(l, "ip"))) { hit = l; break; }
            if ("*".equals(str(l, "ip")) && hit == null) hit = l;
        }
        if (hit == null) return null;
        return new JsonObject[]{country(str(hit, "country")),
                hit.has("city_id") ? city(hit.get("city_id").getAsInt()) : null, null, hit};
    }

    private JsonObject ip2location(Request req) {
        JsonObject[] loc = locate(req.clientIp);
        if (loc == null || loc[0] == null) return env(32001, "No location for " + req.clientIp, JsonNull.INSTANCE);
        JsonObject where = loc[1] != null ? loc[1] : loc[0];
        JsonObject body = new JsonObject();
        body.addProperty("ip", req.clientIp);
        body.addProperty("city", loc[1] == null ? "" : str(loc[1], "name"));
        body.addProperty("country", str(loc[0], "name"));
        body.addProperty("iso2", str(loc[0], "iso_code"));
        body.addProperty("isp", loc[3] != null ? str(loc[3], "isp") : "Loopback VPN exit");
        body.addProperty("latitude", where.get("latitude").getAsString());
        body.addProperty("longitude", where.get("longitude").getAsString());
        JsonObject reply = env(1, "Success", body);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) reply.add(e.getKey(), e.getValue());
        return reply;
    }

    private JsonObject connectedLocation(Request req) {
        JsonObject[] loc = locate(req.clientIp);
        if (loc == null || loc[0] == null) return env(32001, "No location for " + req.clientIp, JsonNull.INSTANCE);
        JsonObject body = new JsonObject();
        body.add("ip", obj("client_ip", new JsonPrimitive(req.clientIp)));
        String slug = str(loc[0], "country");
        for (JsonElement c : countries()) if (slug.equals(str(c.getAsJsonObject(), "country"))) body.add("country", c);
        if (loc[1] != null) {
            for (JsonElement c : cities()) if (c.getAsJsonObject().get("id").equals(loc[1].get("id"))) body.add("city", c);
        }
        if (loc[2] != null) {
            String protocol = loc[2].getAsJsonArray("protocols").get(0).getAsString();
            body.add("server", serverElement(loc[2], protocol, "ST", false, false, null, null));
        }
        return env(1, "Success", body);
    }

    // ---------------------------------------------------------------- users

    private JsonObject generateUser(Request req) throws Exception {
        String uuid = req.param("uuid");
        if (uuid == null || uuid.isEmpty()) return env(100016, "uuid is required", JsonNull.INSTANCE);
        if (!resellerMatches(req)) return env(1003, "Unknown reseller", JsonNull.INSTANCE);
        JsonObject user;
        synchronized (this) {
            user = users.stream().filter(u -> uuid.equals(str(u, "uuid"))).findFirst().orElse(null);
            if (user == null) {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((uuid + ":" + resellerId()).getBytes(StandardCharsets.UTF_8));
                user = new JsonObject();
                user.addProperty("uuid", uuid);
                user.addProperty("vpnUsername", "lv_" + toHex(digest).substring(0, 12));
                user.addProperty("vpnPassword", hex(12));
                users.add(user);
            }
        }
        JsonObject body = new JsonObject();
        body.add("vpnUsername", user.get("vpnUsername"));
        body.add("vpnPassword", user.get("vpnPassword"));
        return env(1, "Success", body);
    }

    private synchronized JsonObject lastConnection(String username) {
        JsonObject recorded = connections.get(username);
        if (recorded == null) return env(4004, "No connection recorded for " + username, JsonNull.INSTANCE);
        JsonObject details = recorded.deepCopy();
        long started = details.remove("recordedAt").getAsLong();
        details.addProperty("session_duration", (System.currentTimeMillis() - started) / 1000);
        return env(1, "Success", details);
    }

    // ---------------------------------------------------------------- speed test (C1, C4)

    private JsonObject speedTest(Request req) {
        JsonObject params = req.params.deepCopy();
        String method = "Params";
        String psk = req.param("sPsk");
        if (psk != null && !psk.isEmpty()) {
            JsonObject entry = list(data, "psks").stream().filter(p -> psk.equals(str(p, "psk"))).findFirst().orElse(null);
            if (entry == null) return env(1012, "Invalid PSK", JsonNull.INSTANCE);
            for (Map.Entry<String, JsonElement> e : entry.getAsJsonObject("params").entrySet()) params.add(e.getKey(), e.getValue());
            method = "PSK";
        }
        if (!resellerMatches(req)) return env(1003, "Unknown reseller", JsonNull.INSTANCE);
        List<String> protocols = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            String p = text(params.get("sProtocolSlug" + i));
            if (p != null && !p.isEmpty() && !protocols.contains(p)) protocols.add(p);
        }
        if (protocols.isEmpty()) return env(5004, "A protocol is required", JsonNull.INSTANCE);

        String country = text(params.get("sCountrySlug"));
        String city = text(params.get("iCityId"));
        String channel = text(params.get("iChannelId"));
        List<JsonObject> candidates = servers(s ->
                (country == null || matchesCountry(str(s, "country"), country))
                        && (city == null || text(s.get("city_id")).equals(city))
                        && (channel == null || containsText(s.getAsJsonArray("channel_ids"), channel)));

        String firstMethod = "ST";
        String dcText = text(params.get("sDataCenters"));
        if (dcText != null) {
            Set<String> dcs = new LinkedHashSet<>(List.of(dcText.replaceAll("[\\[\\]\\s]", "").split(",")));
            List<JsonObject> inDcs = new ArrayList<>(candidates);
            inDcs.removeIf(s -> !dcs.contains(text(s.get("data_center_id"))));
            if (!inDcs.isEmpty()) { candidates = inDcs; firstMethod = "DC"; }
        }

        boolean filtered = false;
        JsonArray filters = array(params.get("aServerFilter"));
        if (filters != null && filters.size() > 0) {
            Set<String> include = new LinkedHashSet<>(), exclude = new LinkedHashSet<>();
            for (JsonElement f : filters) {
                JsonObject o = f.getAsJsonObject();
                ("exclude".equalsIgnoreCase(str(o, "type")) ? exclude : include).add(str(o, "nasidentifier"));
            }
            List<JsonObject> kept = new ArrayList<>(candidates);
            kept.removeIf(s -> exclude.contains(str(s, "nasidentifier"))
                    || (!include.isEmpty() && !include.contains(str(s, "nasidentifier"))));
            if (!kept.isEmpty()) { candidates = kept; filtered = true; }
        }

        Set<String> tags = new LinkedHashSet<>();
        JsonArray tagArray = array(params.get("aTagsFilter"));
        if (tagArray != null) for (JsonElement t : tagArray) tags.add(t.getAsString());
        boolean natOnly = "2".equals(text(params.get("iNatting")));
        boolean multiport = "1".equals(text(params.get("iMultiPort")));
        String publicKey = text(params.get("sClientPublicKey"));
        String username = text(params.get("sUsername"));
        int perProtocol = data.getAsJsonObject("speedtest").get("servers_per_protocol").getAsInt();

        JsonArray out = new JsonArray();
        for (String protocol : protocols) {
            List<JsonObject> list = new ArrayList<>(candidates);
            list.removeIf(s -> !supports(s, protocol) || (natOnly && "non_nat".equals(str(s, "ip_translation"))));
            if (OPENVPN.contains(protocol)) {
                if (!tags.isEmpty()) {
                    list.removeIf(s -> !tagsOf(s).containsAll(tags));
                } else {
                    List<JsonObject> plain = new ArrayList<>(list);
                    plain.removeIf(s -> tagsOf(s).contains("TAG_OVPN_OBF") || tagsOf(s).contains("TAG_QR"));
                    if (!plain.isEmpty()) list = plain;
                }
            }
            if ("WireGuard".equals(protocol) && (publicKey == null || publicKey.isEmpty())) continue;
            for (int i = 0; i < Math.min(perProtocol, list.size()); i++) {
                out.add(serverElement(list.get(i), protocol, i == 0 ? firstMethod : "FO", multiport, filtered, username, publicKey));
            }
        }
        if (out.size() > 0 && username != null) recordConnection(username, out.get(0).getAsJsonObject(), req, params, method);
        return env(1, "Success", obj("servers", out));
    }

    /** One element of the speed-test queue, in the SDK's Server JSON names. */
    private JsonObject serverElement(JsonObject s, String protocol, String method, boolean multiport,
                                     boolean filtered, String username, String publicKey) {
        JsonObject e = new JsonObject();
        for (String k : List.of("host", "hub_key", "nasidentifier", "server_type", "is_hybrid", "is_experiment_server",
                "server_group", "iperf_client_ip", "iperf_port_range", "iperf_client_status", "tb_socket_dns",
                "tb_socket_port", "configuration_version", "country")) {
            if (s.has(k)) e.add(k, s.get(k));
        }
        JsonObject p = protocol(protocol);
        e.addProperty("protocol_ip", str(s, "host"));
        e.addProperty("acknowledgement_server", ackServer());
        e.addProperty("port_number", p == null ? "0" : p.get("port_number").getAsString());
        e.addProperty("protocol", protocol);
        e.addProperty("speedtest_method", method);
        e.addProperty("multiport", multiport && p != null && p.get("is_multiport").getAsInt() == 1 ? 1 : 0);
        e.addProperty("ovpn_obf", tagsOf(s).contains("TAG_OVPN_OBF") ? 1 : 0);
        e.addProperty("qr_server", tagsOf(s).contains("TAG_QR") ? 1 : 0);
        e.addProperty("ip_translation", "non_nat".equals(str(s, "ip_translation")) ? 0 : 1);
        e.addProperty("filter_success", filtered);
        if (OPENVPN.contains(protocol)) {
            e.addProperty("configuration", ovpnConfiguration(str(s, "configuration_version"), protocol));
        } else if ("WireGuard".equals(protocol) && publicKey != null) {
            e.addProperty("wireguard_configuration", wireGuardConfiguration(s, publicKey, username));
        }
        return e;
    }

    private synchronized void recordConnection(String username, JsonObject server, Request req, JsonObject params, String method) {
        JsonObject c = new JsonObject();
        c.addProperty("username", username);
        c.addProperty("dialingType", "VPN");
        c.addProperty("bandwidth", 0);
        c.add("country", server.get("country"));
        c.addProperty("ip_address", req.clientIp);
        c.addProperty("device_type", text(params.get("sDeviceType")) == null ? "android" : text(params.get("sDeviceType")));
        c.addProperty("is_experimented_server", server.get("is_experiment_server").getAsInt() == 1);
        c.add("serverAddress", server.get("host"));
        c.add("dialedServer", server.get("host"));
        c.add("serverIP", server.get("host"));
        c.add("serverType", server.get("server_type"));
        c.add("nasIdentifier", server.get("nasidentifier"));
        c.add("selectedProtocolName", server.get("protocol"));
        c.add("lastDialedProtocolSlug", server.get("protocol"));
        c.add("fastestServerFindingMethod", server.get("speedtest_method"));
        c.addProperty("connectionMethod", method);
        c.addProperty("resellerId", resellerId());
        c.addProperty("recordedAt", System.currentTimeMillis());
        connections.put(username, c);
    }

    private synchronized String wireGuardConfiguration(JsonObject server, String publicKey, String username) {
        String host = str(server, "host");
        JsonObject peer = wireguardPeers.stream()
                .filter(p -> publicKey.equals(str(p, "public_key")) && host.equals(str(p, "host"))).findFirst().orElse(null);
        JsonObject wg = data.getAsJsonObject("wireguard");
        if (peer == null) {
            peer = new JsonObject();
            peer.addProperty("public_key", publicKey);
            peer.addProperty("host", host);
            peer.addProperty("username", username);
            peer.addProperty("address", str(wg, "address_prefix") + (2 + nextPeerAddress++ % 252));
            wireguardPeers.add(peer);
        }
        return "[Interface]\n"
                + "PrivateKey = {clientPrivateKey}\n"
                + "Address = " + str(peer, "address") + "/32\n"
                + "DNS = " + str(wg, "dns") + "\n\n"
                + "[Peer]\n"
                + "PublicKey = " + str(server, "wireguard_public_key") + "\n"
                + "AllowedIPs = 0.0.0.0/0\n"
                + "Endpoint = " + host + ":" + wg.get("port").getAsInt() + "\n"
                + "PersistentKeepalive = " + wg.get("keepalive").getAsInt() + "\n";
    }

    private synchronized JsonObject deleteWireGuard(Request req) {
        String key = req.param("sKey");
        String host = req.param("sHost");
        int before = wireguardPeers.size();
        wireguardPeers.removeIf(p -> str(p, "public_key").equals(key)
                && (host == null || host.isEmpty() || host.equals(str(p, "host"))));
        int removed = before - wireguardPeers.size();
        return removed > 0 ? env(1, "WireGuard configuration deleted", obj("removed", new JsonPrimitive(removed)))
                : env(4004, "No WireGuard configuration for this key", JsonNull.INSTANCE);
    }

    // ---------------------------------------------------------------- dedicated IPs (C2, C3)

    private JsonObject validateDedicatedIp(Request req) {
        String host = req.param("sHost");
        String username = req.param("sUsername");
        String protocol = req.param("sProtocolSlug");
        JsonObject d = dedicated(host);
        if (d == null) return env(70303, "Dedicated IP is not valid: " + host, JsonNull.INSTANCE);
        if (!allowed(d, username)) return env(70304, "Dedicated IP is not assigned to " + username, JsonNull.INSTANCE);
        if (protocol == null || protocol.isEmpty()) protocol = d.getAsJsonArray("protocols").get(0).getAsString();
        if (!supports(d, protocol)) return env(70305, "Protocol " + protocol + " is not offered on " + host, JsonNull.INSTANCE);
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("protocol", protocol);
        body.add("configurations", dedicatedConfigurations(d, protocol, null, username));
        JsonObject reply = env(1, "Success", body);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) reply.add(e.getKey(), e.getValue());
        return reply;
    }

    private JsonObject protocolHostConfiguration(Request req) {
        String username = req.param("username");
        JsonArray hosts = array(req.params.get("hosts"));
        JsonArray out = new JsonArray();
        if (hosts != null) {
            for (JsonElement h : hosts) {
                JsonObject r = h.getAsJsonObject();
                String host = text(r.get("host"));
                String dedicatedIp = text(r.get("sDedicatedIp"));
                String protocol = text(r.get("protocol"));
                JsonObject d = dedicated(host);
                if (d == null) d = dedicated(dedicatedIp);
                boolean valid = d != null && allowed(d, username) && protocol != null && supports(d, protocol)
                        && !("WireGuard".equals(protocol) && text(r.get("sClientPublicKey")) == null);
                JsonObject e = new JsonObject();
                e.addProperty("host", host);
                e.addProperty("protocol", protocol);
                e.addProperty("validated", valid);
                e.addProperty("server_type", d == null ? null : str(d, "server_type"));
                e.add("configurations", valid ? dedicatedConfigurations(d, protocol, text(r.get("sClientPublicKey")), username) : new JsonArray());
                out.add(e);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("device_type", req.param("device_type"));
        body.add("hosts", out);
        return env(1, "Success", body);
    }

    private JsonArray dedicatedConfigurations(JsonObject d, String protocol, String publicKey, String username) {
        JsonArray out = new JsonArray();
        String version = str(d, "configuration_version");
        String text = OPENVPN.contains(protocol) ? ovpnConfiguration(version, protocol).replace("$ServerToDial", str(d, "host"))
                .replace("{PortToDial}", protocol(protocol).get("port_number").getAsString()).replace("$ProtocolToDial", protocol.toLowerCase())
                : "WireGuard".equals(protocol) && publicKey != null ? wireGuardConfiguration(d, publicKey, username) : null;
        if (text != null) {
            JsonObject c = new JsonObject();
            c.addProperty("configuration_version", "WireGuard".equals(protocol) ? "wireguard" : version);
            c.addProperty("configuration", text);
            out.add(c);
        }
        return out;
    }

    private JsonObject dedicated(String host) {
        if (host == null) return null;
        return list(data, "dedicated_ips").stream().filter(d -> host.equals(str(d, "host"))).findFirst().orElse(null);
    }

    private static boolean allowed(JsonObject dedicated, String username) {
        JsonArray names = dedicated.getAsJsonArray("usernames");
        return names.size() == 0 || (username != null && containsText(names, username));
    }

    // ---------------------------------------------------------------- analytics

    private void analytics(HttpExchange ex, Request req, String endpoint) throws IOException {
        String payload = req.params.has("data") ? req.param("data") : new String(req.body, StandardCharsets.UTF_8).trim();
        if (!payload.startsWith("[") && !payload.startsWith("{")) {
            byte[] decoded = Base64.getMimeDecoder().decode(payload.replace(' ', '+'));
            payload = new String(gunzipIfNeeded(decoded), StandardCharsets.UTF_8);
        }
        JsonElement parsed = JsonParser.parseString(payload);
        List<JsonObject> sink = analytics.computeIfAbsent(endpoint, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
        if (parsed.isJsonArray()) for (JsonElement e : parsed.getAsJsonArray()) sink.add(e.getAsJsonObject());
        else sink.add(parsed.getAsJsonObject());
        if ("1".equals(req.param("verbose"))) {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", 1);
            reply.add("error", JsonNull.INSTANCE);
            send(ex, 200, reply);
        } else {
            sendText(ex, 200, "1");
        }
    }

    private void recorded(HttpExchange ex, Request req) throws IOException {
        String what = req.path.substring("/recorded/".length());
        if ("state".equals(what)) {
            JsonObject state = new JsonObject();
            synchronized (this) {
                state.add("users", GSON.toJsonTree(users));
                state.add("connections", GSON.toJsonTree(connections));
                state.add("wireguard_peers", GSON.toJsonTree(wireguardPeers));
                state.add("shield_commands", GSON.toJsonTree(shieldCommands));
            }
            send(ex, 200, state);
            return;
        }
        String endpoint = "events".equals(what) ? "track" : what;
        if ("DELETE".equals(req.method)) {
            analytics.remove(endpoint);
            ex.sendResponseHeaders(204, -1);
            return;
        }
        String name = req.query.get("event");
        JsonArray out = new JsonArray();
        for (JsonObject e : new ArrayList<>(analytics.getOrDefault(endpoint, List.of()))) {
            if (name == null || name.equals(str(e, "event"))) out.add(e);
        }
        send(ex, 200, out);
    }

    // ---------------------------------------------------------------- sockets

    private void serveShield(Socket socket) throws IOException {
        JsonObject config = data.getAsJsonObject("shield");
        int trackersPerStats = config.get("tracker_blocks_per_stats").getAsInt();
        int adsPerStats = config.get("ad_blocks_per_stats").getAsInt();
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        out.write(shieldGreeting.getBytes(StandardCharsets.UTF_8));
        out.flush();
        boolean trackers = false, ads = false;
        int counter = 0;
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            Matcher m = SHIELD_COMMAND.matcher(new String(buffer, 0, n, StandardCharsets.US_ASCII));
            boolean known = false;
            while (m.find()) {
                known = true;
                synchronized (this) { shieldCommands.add(m.group()); }
                JsonObject body = new JsonObject();
                if (m.group(1) != null) {
                    trackers = "1".equals(m.group(1));
                    ads = "1".equals(m.group(2));
                    body.addProperty("message", "Tracker blocker " + (trackers ? "on" : "off")
                            + ", ad blocker " + (ads ? "on" : "off"));
                } else {
                    counter += (trackers ? trackersPerStats : 0) + (ads ? adsPerStats : 0);
                }
                body.addProperty("counter", counter);
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "success");
                reply.add("body", body);
                out.write(GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            if (!known) {
                out.write("{\"status\":\"error\",\"body\":{\"message\":\"unknown command\"}}".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    private void serveEcho(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buffer = new byte[16384];
        // A client that sends nothing at first only listens, as an iperf run in reverse mode
        // does: it is sent data until it closes the connection.
        socket.setSoTimeout(500);
        int n;
        try {
            n = in.read(buffer);
        } catch (SocketTimeoutException listening) {
            while (true) out.write(buffer);
        }
        socket.setSoTimeout(0);
        for (; n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    private void udpEcho(DatagramSocket socket) {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private interface Connection { void serve(Socket socket) throws IOException; }

    private void acceptLoop(ServerSocket server, Connection handler) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                threads.execute(() -> {
                    try (socket) { handler.serve(socket); } catch (IOException ignored) { }
                });
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                if (server.isClosed()) return;
            }
        }
    }

    /** Echo peers on the same port at 127.0.0.1 (UDP) and at every loopback host the data names (TCP, UDP). */
    private void bindPeers(int port) {
        Set<String> hosts = new LinkedHashSet<>();
        hosts.add("127.0.0.1");
        for (JsonObject s : list(data, "servers")) { hosts.add(str(s, "host")); hosts.add(str(s, "iperf_client_ip")); }
        for (JsonObject d : list(data, "dedicated_ips")) hosts.add(str(d, "host"));
        for (JsonObject a : list(data, "acknowledgement_servers")) hosts.add(str(a, "dns"));
        for (String host : hosts) {
            if (host == null || !host.matches("127\\.\\d+\\.\\d+\\.\\d+")) continue;
            try {
                InetAddress address = InetAddress.getByName(host);
                if (!host.equals("127.0.0.1")) tcpPeers.add(new ServerSocket(port, 50, address));
            } catch (IOException ignored) { }
            try {
                udpPeers.add(new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port)));
            } catch (IOException ignored) { }
        }
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject reseller() { return data.getAsJsonObject("reseller"); }

    private String ackServer() {
        JsonArray acks = data.getAsJsonArray("acknowledgement_servers");
        return acks.size() == 0 ? "" : str(acks.get(0).getAsJsonObject(), "dns");
    }

    private List<JsonObject> servers(Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>(list(data, "servers"));
        out.removeIf(filter.negate());
        out.sort(Comparator.comparingInt(s -> s.get("load").getAsInt()));
        return out;
    }

    private JsonObject country(String slug) {
        for (JsonObject c : list(data, "countries")) if (matchesCountry(str(c, "country"), slug)) return c;
        return null;
    }

    private boolean matchesCountry(String countryCode, String wanted) {
        JsonObject c = null;
        for (JsonObject x : list(data, "countries")) if (countryCode.equals(str(x, "country"))) c = x;
        return countryCode.equalsIgnoreCase(wanted)
                || (c != null && (wanted.equalsIgnoreCase(str(c, "slug")) || wanted.equalsIgnoreCase(str(c, "iso_code"))));
    }

    private JsonObject city(int id) {
        for (JsonObject c : list(data, "cities")) if (c.get("id").getAsInt() == id) return c;
        return null;
    }

    private JsonObject protocol(String name) {
        for (JsonObject p : list(data, "protocols")) if (str(p, "protocol").equalsIgnoreCase(name)) return p;
        return null;
    }

    private String ovpnConfiguration(String version, String protocol) {
        for (JsonObject v : list(data, "ovpn_configuration")) {
            if (!str(v, "configuration_version").equalsIgnoreCase(version)) continue;
            for (JsonObject p : list(v, "protocols")) if (protocol.equals(str(p, "protocol"))) return str(p, "configuration");
        }
        return "";
    }

    /**
     * The configurations of the inventory: only the speed-test queue leaves the protocol to the
     * SDK, so here each one names its own; the SDK sets the server and port of each dial.
     */
    private JsonArray inventoryOvpnConfiguration() {
        JsonArray out = data.getAsJsonArray("ovpn_configuration").deepCopy();
        for (JsonElement v : out) {
            for (JsonObject p : list(v.getAsJsonObject(), "protocols")) {
                p.addProperty("configuration", str(p, "configuration").replace("$ProtocolToDial", str(p, "protocol").toLowerCase()));
            }
        }
        return out;
    }

    private static boolean supports(JsonObject server, String protocol) {
        for (JsonElement p : server.getAsJsonArray("protocols")) if (p.getAsString().equalsIgnoreCase(protocol)) return true;
        return false;
    }

    private static boolean containsText(JsonArray array, String value) {
        for (JsonElement e : array) if (text(e).equals(value)) return true;
        return false;
    }

    private static Set<String> tagsOf(JsonObject server) {
        Set<String> tags = new LinkedHashSet<>();
        for (JsonElement t : server.getAsJsonArray("tags")) tags.add(t.getAsString());
        return tags;
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A parameter as text; integral numbers (Gson/Moshi doubles) without ".0"; arrays/objects as JSON. */
    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return GSON.toJson(e);
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber() && p.getAsDouble() == Math.rint(p.getAsDouble())) return String.valueOf(p.getAsLong());
        return p.getAsString();
    }

    /** A parameter that may arrive as a JSON array or as a string holding one. */
    private static JsonArray array(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) return e.getAsJsonArray();
        String s = e.getAsString().trim();
        return s.startsWith("[") ? JsonParser.parseString(s).getAsJsonArray() : null;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject env(int code, String message, JsonElement body) {
        JsonObject header = new JsonObject();
        header.addProperty("code", code);
        header.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("header", header);
        o.add("body", body);
        return o;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] gunzipIfNeeded(byte[] bytes) throws IOException {
        if (bytes.length < 2 || (bytes[0] & 0xff) != 0x1f || (bytes[1] & 0xff) != 0x8b) return bytes;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void closeQuietly(ServerSocket s) {
        try { s.close(); } catch (IOException ignored) { }
    }

    /** Method, path, query, headers, caller address and the parameters of a form or JSON body. */
    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final JsonObject params = new JsonObject();
        final byte[] body;
        final String clientIp;
        private final HttpExchange ex;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            parseForm(ex.getRequestURI().getRawQuery(), query);
            query.forEach(params::addProperty);
            byte[] raw = ex.getRequestBody().readAllBytes();
            String encoding = header("Content-Encoding");
            body = encoding != null && encoding.toLowerCase().contains("gzip") ? gunzipIfNeeded(raw) : raw;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    params.add(e.getKey(), e.getValue());
                }
            } else if (text.contains("=")) {
                Map<String, String> form = new HashMap<>();
                parseForm(text, form);
                form.forEach(params::addProperty);
            }
            String forwarded = header("X-Forwarded-For");
            clientIp = forwarded != null ? forwarded.split(",")[0].trim()
                    : ex.getRemoteAddress().getAddress().getHostAddress();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return text(params.get(name));
        }

        private static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
