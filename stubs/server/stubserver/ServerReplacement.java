/*
 * Replaces the app's back end, which cannot be had here: the REST API server (api/0.1: userAuth,
 * userSignUp, userPasswordReset, whatIsMyIp, downloadOpenVpnConfig, payment/android/inapp), the VPN
 * servers' endpoints named by the configs, and the chat websocket server. Everything runs on
 * 127.0.0.1 with real state in memory: accounts, sessions, tunnels and chat sessions.
 * It answers in the wire formats the app's models and ChatService read (snake_case JSON).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/** The REST API, the VPN endpoints and the chat websocket server, on loopback. */
public class ServerReplacement {

    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern CONFIG = Pattern.compile(".*/downloadOpenVpnConfig/([^/]*)");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /** A user account. */
    private static final class Account {
        final String name, password, email;
        volatile String plan;
        volatile long expires;

        Account(String name, String password, String email) {
            this.name = name;
            this.password = password;
            this.email = email;
        }
    }

    /** A VPN server: its map data, its public address, and its loopback endpoint. */
    private static final class VpnServer {
        final int id;
        final String countryCode, city, domain, address;
        final double latitude, longitude;
        final AtomicInteger tunnels = new AtomicInteger();
        ServerSocket socket;
        Thread acceptor;

        VpnServer(int id, String countryCode, String city, double latitude, double longitude,
                  String domain, String address) {
            this.id = id;
            this.countryCode = countryCode;
            this.city = city;
            this.latitude = latitude;
            this.longitude = longitude;
            this.domain = domain;
            this.address = address;
        }
    }

    private final List<VpnServer> servers = List.of(
            new VpnServer(1, "DE", "Frankfurt", 50.11, 8.68, "de-fra.vpn.test", "203.0.113.11"),
            new VpnServer(2, "FR", "Paris", 48.86, 2.35, "fr-par.vpn.test", "203.0.113.12"),
            new VpnServer(3, "NL", "Amsterdam", 52.37, 4.90, "nl-ams.vpn.test", "203.0.113.13"),
            new VpnServer(4, "US", "New York", 40.71, -74.01, "us-nyc.vpn.test", "203.0.113.14"),
            new VpnServer(5, "GB", "London", 51.51, -0.13, "gb-lon.vpn.test", "203.0.113.15"));

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Session id -> user name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Open chat connection -> user name (removed on logout or close). */
    private final Map<WebSocket, String> chatUsers = new ConcurrentHashMap<>();
    private final Set<Socket> tunnelSockets = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final String localCountry;
    private final String localCity;

    private int apiPort;
    private int chatPort;
    private byte[] adImage;
    private HttpServer http;
    private ExecutorService pool;
    private WebSocketServer chat;
    private ScheduledExecutorService chatFlusher;
    private volatile Exception chatFailure;

    public ServerReplacement(int apiPort, int chatPort) {
        this.apiPort = apiPort;
        this.chatPort = chatPort;
        this.localCountry = "Local network";
        this.localCity = "Loopback";
        accounts.put("demo", new Account("demo", "demo123", "demo@example.test"));
    }

    public int getApiPort() {
        return apiPort;
    }

    public int getChatPort() {
        return chatPort;
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + apiPort + "/api/0.1/";
    }

    /** Starts the VPN endpoints, the HTTP server and the chat server; on failure closes what started. */
    public void start() throws IOException {
        try {
            open();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    private void open() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (InputStream in = ServerReplacement.class.getResourceAsStream("ad.png")) {
            adImage = in.readAllBytes();
        }
        for (VpnServer s : servers) {
            s.socket = new ServerSocket(0, 50, loopback);
            s.acceptor = daemon(() -> acceptTunnels(s), "vpn-endpoint-" + s.id);
        }
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(loopback, apiPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        apiPort = http.getAddress().getPort();

        chat = new ChatServer(new InetSocketAddress(loopback, chatPort));
        chat.start(); // binds on its own thread: wait until it is bound or has failed
        long deadline = System.currentTimeMillis() + 5000;
        ServerSocketChannel channel = null;
        while (chatFailure == null && System.currentTimeMillis() < deadline
                && ((channel = (ServerSocketChannel) chatField("server")) == null || !channel.socket().isBound())) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (chatFailure != null || channel == null || !channel.socket().isBound()) {
            throw new IOException("chat server did not start on port " + chatPort, chatFailure);
        }
        chatPort = chat.getPort();
        // Java-WebSocket 1.3.0's selector may set a key back to read-only just after a worker has
        // queued a frame on it, and that frame then waits for the next send: ask again for a write.
        chatFlusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "chat-flusher");
            t.setDaemon(true);
            return t;
        });
        chatFlusher.scheduleWithFixedDelay(() -> {
            for (WebSocket conn : chatUsers.keySet()) {
                if (conn.hasBufferedData()) {
                    chat.onWriteDemand(conn);
                }
            }
        }, 20, 20, TimeUnit.MILLISECONDS);
    }

    /** Closes the HTTP server, the chat server, the VPN endpoints and every open tunnel. */
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        if (chatFlusher != null) {
            chatFlusher.shutdownNow();
        }
        if (chat != null) {
            try {
                // Java-WebSocket 1.3.0's stop() closes each connection while holding the set of them,
                // and deadlocks with the selector thread closing one (locks taken the other way
                // round) when the client answers the close at once: drop the connections first.
                for (WebSocket conn : chatUsers.keySet()) {
                    conn.closeConnection(CloseFrame.GOING_AWAY, "server stopped");
                }
                chat.stop();
                // Java-WebSocket 1.3.0 never closes its selector, which keeps the port bound.
                closeQuietly((Selector) chatField("selector"));
            } catch (IOException ignored) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (VpnServer s : servers) {
            closeQuietly(s.socket);
            try {
                if (s.acceptor != null) {
                    s.acceptor.join(1000); // the port is free once accept() has returned
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (Socket c : tunnelSockets) {
            closeQuietly(c);
        }
        chatUsers.clear();
    }

    /**
     * Whether the store really took the money for this purchase. Nothing here can check that, so
     * every purchase is unpaid; only a test subclass answers otherwise.
     */
    protected boolean acceptPayment(String username, String productId, String purchaseToken) {
        return false;
    }

    // ---- REST API ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> form = readForm(ex);
            Matcher config = CONFIG.matcher(path);
            if (path.equals("/ads/plans.png")) {
                send(ex, 200, "image/png", adImage);
            } else if (config.matches()) {
                sendConfig(ex, config.group(1));
            } else if (path.endsWith("/userAuth")) {
                sendJson(ex, 200, userAuth(form));
            } else if (path.endsWith("/userSignUp")) {
                sendJson(ex, 200, userSignUp(form));
            } else if (path.endsWith("/userPasswordReset")) {
                sendJson(ex, 200, passwordReset(form));
            } else if (path.endsWith("/whatIsMyIp")) {
                sendJson(ex, 200, whatIsMyIp(ex.getRemoteAddress().getAddress().getHostAddress()));
            } else if (path.endsWith("/payment/android/inapp")) {
                sendJson(ex, 200, payment(form));
            } else {
                sendJson(ex, 404, status("error", new JsonPrimitive("Not found: " + path)));
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, status("error", new JsonPrimitive("Server error: " + e)));
        } finally {
            ex.close();
        }
    }

    private JsonObject userAuth(Map<String, String> form) {
        Account a = accounts.get(form.getOrDefault("username", ""));
        if (a == null || !a.password.equals(form.get("password"))) {
            JsonObject result = new JsonObject();
            result.add("submit", strings("Wrong user name or password."));
            return status("error", result);
        }
        String sid = newToken();
        sessions.put(sid, a.name);
        JsonObject o = status("ok", null);
        o.addProperty("sid", sid);
        o.addProperty("inapp_product_id", a.plan);
        o.addProperty("in_app_product_expires", a.expires);
        JsonArray configList = new JsonArray();
        for (VpnServer s : servers) {
            JsonObject server = new JsonObject();
            server.addProperty("id", s.id);
            server.addProperty("country_code", s.countryCode);
            server.addProperty("city", s.city);
            server.addProperty("latitude", s.latitude);
            server.addProperty("longitude", s.longitude);
            server.addProperty("domain_name", s.domain);
            configList.add(server);
        }
        JsonObject access = new JsonObject();
        access.addProperty("chat_ws_ip", "ws://127.0.0.1:" + chatPort + "/");
        access.addProperty("profile", a.name);
        access.add("config_list", configList);
        JsonObject ad = new JsonObject();
        ad.addProperty("img_src", "http://127.0.0.1:" + apiPort + "/ads/plans.png");
        o.add("access", array(access));
        o.add("ads", array(ad));
        return o;
    }

    private JsonObject userSignUp(Map<String, String> form) {
        String name = form.getOrDefault("username", "").trim();
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        JsonArray nameErrors = new JsonArray();
        JsonArray emailErrors = new JsonArray();
        JsonArray passwordErrors = new JsonArray();
        if (name.isEmpty()) {
            nameErrors.add("Please enter a user name.");
        } else if (accounts.containsKey(name)) {
            nameErrors.add("This user name is already taken.");
        }
        if (!EMAIL.matcher(email).matches()) {
            emailErrors.add("Please enter a valid e-mail address.");
        }
        if (password.length() < 6) {
            passwordErrors.add("The password must be at least 6 characters long.");
        }
        if (nameErrors.isEmpty() && emailErrors.isEmpty() && passwordErrors.isEmpty()
                && accounts.putIfAbsent(name, new Account(name, password, email)) == null) {
            return status("ok", null);
        }
        if (nameErrors.isEmpty() && emailErrors.isEmpty() && passwordErrors.isEmpty()) {
            nameErrors.add("This user name is already taken."); // lost a race with another sign-up
        }
        JsonObject result = new JsonObject();
        result.add("username", nameErrors);
        result.add("email", emailErrors);
        result.add("password", passwordErrors);
        return status("error", result);
    }

    private JsonObject passwordReset(Map<String, String> form) {
        Account a = accounts.get(form.getOrDefault("username", ""));
        if (a == null) {
            return status("error", new JsonPrimitive("No account with this user name."));
        }
        String link = form.getOrDefault("next", "") + "reset?user=" + encode(a.name) + "&token=" + newToken();
        return status("ok", new JsonPrimitive("A link to reset your password was sent to " + a.email
                + ": " + link));
    }

    private JsonObject whatIsMyIp(String callerAddress) {
        JsonObject o = new JsonObject();
        for (VpnServer s : servers) {
            if (s.tunnels.get() > 0) {
                o.addProperty("hostname", s.address);
                o.addProperty("country", new Locale("", s.countryCode).getDisplayCountry(Locale.ENGLISH));
                o.addProperty("city", s.city);
                o.addProperty("in_our_network", true);
                return o;
            }
        }
        o.addProperty("hostname", callerAddress);
        o.addProperty("country", localCountry);
        o.addProperty("city", localCity);
        o.addProperty("in_our_network", false);
        return o;
    }

    private void sendConfig(HttpExchange ex, String id) throws IOException {
        VpnServer server = null;
        for (VpnServer s : servers) {
            if (String.valueOf(s.id).equals(id)) {
                server = s;
            }
        }
        if (server == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("No VPN server with id " + id + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The config has no ca directive, which a real OpenVPN client needs to check the server's
        // certificate.
        String config = "client\ndev tun\nproto tcp\nremote 127.0.0.1 " + server.socket.getLocalPort()
                + "\nauth-user-pass\n";
        send(ex, 200, "text/plain; charset=utf-8", config.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject payment(Map<String, String> form) {
        Account a = accounts.get(form.getOrDefault("username", ""));
        String productId = form.getOrDefault("product_id", "");
        if (a == null) {
            return status("error", new JsonPrimitive("No account with this user name."));
        }
        if (productId.isEmpty() || !acceptPayment(a.name, productId, form.get("purchase_token"))) {
            return status("error", new JsonPrimitive("Payment not received."));
        }
        long days = productId.contains("year") ? 365 : productId.contains("quarter") ? 90 : 30;
        synchronized (a) {
            a.plan = productId;
            a.expires = System.currentTimeMillis() + days * DAY;
        }
        return status("ok", null);
    }

    // ---- VPN endpoints ----

    private void acceptTunnels(VpnServer s) {
        while (!s.socket.isClosed()) {
            try {
                Socket client = s.socket.accept();
                daemon(() -> serveTunnel(s, client), "vpn-tunnel-" + s.id);
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    /** Two lines in (login, password); CONNECTED and the tunnel stays up until a side closes. */
    private void serveTunnel(VpnServer s, Socket client) {
        tunnelSockets.add(client);
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = c.getOutputStream();
            // Login and password arrive as two plain text lines and the answer is one text line,
            // whereas a real OpenVPN server on TCP speaks its own length-framed protocol with a
            // TLS handshake, so an OpenVPN client cannot connect here.
            String login = in.readLine();
            String password = in.readLine();
            Account a = login == null ? null : accounts.get(login);
            if (a == null || !a.password.equals(password)) {
                out.write("AUTH_FAILED\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
            out.write("CONNECTED\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            s.tunnels.incrementAndGet();
            try {
                while (in.read() != -1) {
                    // the tunnel carries nothing here; it is up until the client closes
                }
            } finally {
                s.tunnels.decrementAndGet();
            }
        } catch (IOException ignored) {
            // the client went away, or stop() closed the socket
        } finally {
            tunnelSockets.remove(client);
        }
    }

    // ---- chat websocket ----

    /** Routes chat actions between the open sessions. */
    private final class ChatServer extends WebSocketServer {

        ChatServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String user = sessions.get(queryParam(handshake.getResourceDescriptor(), "sid"));
            if (user == null) {
                conn.send(error(null, null, "401", "Invalid session.").toString());
                conn.close();
                return;
            }
            chatUsers.put(conn, user);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            chatUsers.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                chatFailure = ex; // the server itself failed (e.g. the port is taken)
            }
            System.err.println("chat: " + ex);
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonObject request;
            try {
                request = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                conn.send(error(null, null, "400", "Malformed request.").toString());
                return;
            }
            String def = string(request, "def");
            JsonObject params = request.has("params") && request.get("params").isJsonObject()
                    ? request.getAsJsonObject("params") : new JsonObject();
            if (params.has("params") && params.get("params").isJsonObject()) {
                params = params.getAsJsonObject("params");
            }
            String guid = string(request, "guid") != null ? string(request, "guid") : string(params, "guid");
            conn.send(answer(conn, def, params, guid).toString());
        }

        private JsonObject answer(WebSocket conn, String def, JsonObject params, String guid) {
            String user = chatUsers.get(conn);
            if (user == null) {
                return error(def, guid, "401", "Invalid session.");
            }
            String[] needed = "userStatusChange".equals(def) ? new String[]{"status"}
                    : "userFind".equals(def) ? new String[]{"username"}
                    : "messageSendTo".equals(def) ? new String[]{"user_to", "chat_room", "message"}
                    : new String[0];
            for (String name : needed) {
                if (string(params, name) == null) {
                    return error(def, guid, "400", "Missing parameter: " + name);
                }
            }
            if ("userStatusChange".equals(def)) {
                return ok(def, guid, new JsonPrimitive(string(params, "status")));
            } else if ("userFind".equals(def)) {
                String query = string(params, "username").toLowerCase(Locale.ROOT);
                JsonArray found = new JsonArray();
                accounts.keySet().stream().filter(n -> n.toLowerCase(Locale.ROOT).contains(query))
                        .sorted().forEach(found::add);
                JsonObject result = new JsonObject();
                result.add("result", found);
                return ok(def, guid, result);
            } else if ("messageSendTo".equals(def)) {
                String to = string(params, "user_to");
                JsonObject info = new JsonObject();
                info.addProperty("status", "info");
                info.addProperty("callback", "messageReceivedFrom");
                JsonObject infoParams = new JsonObject();
                infoParams.addProperty("user_from", user);
                infoParams.addProperty("chat_room", string(params, "chat_room"));
                infoParams.addProperty("message", string(params, "message"));
                info.add("params", infoParams);
                int delivered = 0;
                for (Map.Entry<WebSocket, String> e : chatUsers.entrySet()) {
                    if (e.getValue().equals(to) && e.getKey().isOpen()) {
                        e.getKey().send(info.toString());
                        delivered++;
                    }
                }
                return delivered > 0 ? ok(def, guid, new JsonPrimitive("delivered"))
                        : error(def, guid, "404", "User " + to + " is not online.");
            } else if ("userLogout".equals(def)) {
                chatUsers.remove(conn);
                return ok(def, guid, new JsonPrimitive("offline"));
            }
            return error(def, guid, "404", "Unknown action: " + def);
        }

        private JsonObject ok(String def, String guid, JsonElement result) {
            JsonObject o = status("ok", result);
            o.addProperty("callback", def);
            o.addProperty("guid", guid);
            return o;
        }

        private JsonObject error(String def, String guid, String errno, String message) {
            JsonObject o = status("error", null);
            if (def != null) {
                o.addProperty("callback", def);
            }
            if (guid != null) {
                o.addProperty("guid", guid);
            }
            o.addProperty("errno", errno);
            o.addProperty("message", message);
            return o;
        }
    }

    // ---- helpers ----

    private static JsonObject status(String status, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (result != null) {
            o.add("result", result);
        }
        return o;
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray a = new JsonArray();
        a.add(element);
        return a;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String queryParam(String resource, String name) {
        int q = resource == null ? -1 : resource.indexOf('?');
        if (q >= 0) {
            for (String pair : resource.substring(q + 1).split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** A private field of Java-WebSocket 1.3.0's server, which offers no other way to it. */
    private Object chatField(String name) {
        try {
            Field f = WebSocketServer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(chat);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Runs the replacement until killed: args apiPort chatPort (default 8080 8081). */
    public static void main(String[] args) throws Exception {
        int api = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int chatPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        ServerReplacement server = new ServerReplacement(api, chatPort);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("REST API endpoint: " + server.getEndpoint());
        System.out.println("Chat websocket:    ws://127.0.0.1:" + server.getChatPort() + "/");
        for (VpnServer s : server.servers) {
            System.out.println("VPN server " + s.id + " (" + s.city + ", " + s.countryCode + "): 127.0.0.1:"
                    + s.socket.getLocalPort());
        }
        System.out.println("Demo account: demo / demo123");
        Thread.currentThread().join();
    }
}
