// Stand-in for the game's servers (CDN, gate, login, registration, delete account, E-Points):
// a plain local HTTP server for the tests and the start, not the real ones. It answers the
// requests that the app sends; each game server (the first label of the host that the app asked
// for) keeps its own accounts, and accounts and crash reports live in memory. It cannot sign
// manifests and cannot ask the store, so it never verifies a purchase.
package com.dorvania.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GameServer {
    /** System property holding the port of the latest started server (read by the URL mapping). */
    public static final String PORT_PROPERTY = "gameserver.port";
    private static final String INSTALLED_PROPERTY = "gameserver.urlmap";

    /** One account kept in memory; tests may pause its E-Points top-up or set what it owes. */
    public static final class Account {
        public final String password, pincode, email;
        public volatile int epoints, owed;
        public volatile boolean paused;
        Account(String password, String pincode, String email, int epoints) {
            this.password = password; this.pincode = pincode; this.email = email; this.epoints = epoints;
        }
    }

    /** The gate's view of each server, index-aligned with serverIds; tests may change them. */
    public final String[] serverIds, states, loads;
    /** The recommended server id, or null. */
    public volatile String recommended;
    /** Whether login replies carry the server's clock (server_time); tests may turn it off. */
    public volatile boolean serverTime = true;
    private final Map<String, Map<String, Account>> accounts = new ConcurrentHashMap<>();
    /** Bodies POSTed to /crash-report, in arrival order. */
    public final List<String> crashReports = Collections.synchronizedList(new ArrayList<>());
    /** "METHOD server /path" of every request, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final File cdnDir;
    private final HttpServer http;
    private final ExecutorService pool;

    /** Starts on 127.0.0.1 on a free port and becomes the server the URL mapping points at. */
    public GameServer(String[] serverIds, File cdnDir) throws IOException {
        this.serverIds = serverIds.clone();
        this.states = new String[serverIds.length];
        this.loads = new String[serverIds.length];
        String[] defaultLoads = {"low", "normal", "busy"};
        for (int i = 0; i < serverIds.length; i++) {
            states[i] = "open";
            loads[i] = defaultLoads[i % defaultLoads.length];
        }
        this.recommended = serverIds.length > 0 ? serverIds[0] : null;
        this.cdnDir = cdnDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gameserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(port()));
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The accounts of one game server, by username. */
    public Map<String, Account> accounts(String server) {
        return accounts.computeIfAbsent(server, k -> new ConcurrentHashMap<>());
    }

    public Account addAccount(String server, String username, String password, String pincode, int epoints) {
        Account a = new Account(password, pincode, "", epoints);
        accounts(server).put(username, a);
        return a;
    }

    /**
     * Once per JVM: every https URL whose host ends with ".example" opens
     * http://127.0.0.1:PORT with the same path and query, PORT being the latest started server,
     * and names the host it asked for in an X-Forwarded-Host header. Other https hosts keep the
     * JDK's handler; other protocols are left alone.
     */
    public static synchronized void install() {
        if (System.getProperty(INSTALLED_PROPERTY) != null) return;
        // A URL made before the factory is set keeps the JDK's https handler; URLs built on it
        // as context inherit that handler.
        final URL jdkHttps;
        try { jdkHttps = new URL("https://localhost/"); } catch (IOException e) { throw new IllegalStateException(e); }
        final URLStreamHandler mapped = new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return forwarded(target(u).openConnection(), u);
            }
            @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return forwarded(target(u).openConnection(p), u);
            }
            private URLConnection forwarded(URLConnection c, URL u) {
                if (u.getHost().toLowerCase().endsWith(".example")) c.setRequestProperty("X-Forwarded-Host", u.getHost());
                return c;
            }
            private URL target(URL u) throws IOException {
                String port = System.getProperty(PORT_PROPERTY);
                if (port == null || !u.getHost().toLowerCase().endsWith(".example"))
                    return new URL(jdkHttps, u.toExternalForm());
                return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile());
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? mapped : null);
        System.setProperty(INSTALLED_PROPERTY, "installed");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String server = String.valueOf(ex.getRequestHeaders().getFirst("X-Forwarded-Host")).toLowerCase().split("\\.")[0];
            requests.add(method + " " + server + " " + path);
            Map<String, Account> accounts = accounts(server);
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            if ("POST".equals(method)) {
                switch (path) {
                    case "/api/login": login(ex, body, accounts); return;
                    case "/api/register": register(ex, body, accounts); return;
                    case "/api/delete_account": deleteAccount(ex, body, accounts); return;
                    case "/api/iap_status": iapStatus(ex, body, accounts); return;
                    case "/api/iap_verify_google":
                        json(ex, 200, answer(0, "Purchase could not be verified.")); return;
                    case "/crash-report":
                        crashReports.add(body);
                        json(ex, 200, answer(1, "OK")); return;
                    default: json(ex, 404, answer(0, "Not found.")); return;
                }
            }
            if ("GET".equals(method) && "/api/server_status".equals(path)) { serverStatus(ex); return; }
            if ("GET".equals(method)) { cdnFile(ex, path); return; }
            json(ex, 405, answer(0, "Method not allowed."));
        } catch (Exception e) {
            json(ex, 500, answer(0, String.valueOf(e)));
        }
    }

    private void serverStatus(HttpExchange ex) throws Exception {
        JSONArray servers = new JSONArray();
        for (int i = 0; i < serverIds.length; i++) {
            JSONObject s = new JSONObject();
            s.put("id", serverIds[i]);
            s.put("state", states[i]);
            s.put("load", loads[i] == null ? JSONObject.NULL : loads[i]);
            servers.put(s);
        }
        JSONObject o = new JSONObject();
        o.put("servers", servers);
        o.put("recommended", recommended == null ? JSONObject.NULL : recommended);
        json(ex, 200, o);
    }

    private void login(HttpExchange ex, String body, Map<String, Account> accounts) throws Exception {
        JSONObject in = parse(body);
        String user = in.optString("username", ""), pass = in.optString("password", "");
        if (user.isEmpty() || pass.isEmpty()) { json(ex, 400, answer(0, "Missing username or password.")); return; }
        Account a = accounts.get(user);
        if (a == null || !a.password.equals(pass)) { json(ex, 401, answer(0, "Invalid credentials.")); return; }
        JSONObject data = new JSONObject();
        data.put("username", user);
        if (serverTime) data.put("server_time", System.currentTimeMillis());
        json(ex, 200, answer(1, "OK").put("data", data));
    }

    private void register(HttpExchange ex, String body, Map<String, Account> accounts) throws Exception {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String token = f.getOrDefault("cf-turnstile-response", f.get("g-recaptcha-response"));
        if (token == null || token.isEmpty()) { json(ex, 400, answer(0, "Captcha check missing.")); return; }
        for (String k : new String[] {"username", "email", "password", "pincode", "security_key"}) {
            if (f.getOrDefault(k, "").isEmpty()) { json(ex, 400, answer(0, "Missing field: " + k + ".")); return; }
        }
        Account a = new Account(f.get("password"), f.get("pincode"), f.get("email"), 0);
        if (accounts.putIfAbsent(f.get("username"), a) != null) {
            json(ex, 409, answer(0, "Username already taken."));
            return;
        }
        json(ex, 200, answer(1, "Account created! You can now log in."));
    }

    private void deleteAccount(HttpExchange ex, String body, Map<String, Account> accounts) throws Exception {
        JSONObject in = parse(body);
        String user = in.optString("username", "");
        Account a = accounts.get(user);
        if (a == null) { json(ex, 404, answer(0, "Account not found.")); return; }
        if (!a.password.equals(in.optString("password", "")) || !a.pincode.equals(in.optString("pincode", ""))) {
            json(ex, 403, answer(0, "Wrong username, password or PIN."));
            return;
        }
        accounts.remove(user, a);
        json(ex, 200, answer(1, "Account deleted."));
    }

    private void iapStatus(HttpExchange ex, String body, Map<String, Account> accounts) throws Exception {
        JSONObject in = parse(body);
        Account a = accounts.get(in.optString("username", ""));
        if (a == null || !a.password.equals(in.optString("password", ""))) {
            json(ex, 401, answer(0, "Invalid credentials."));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("enabled", a.paused ? 0 : 1);
        data.put("owed", a.owed);
        data.put("epoints", a.epoints);
        json(ex, 200, answer(1, "").put("data", data));
    }

    // Serves a file of the CDN folder; a Range "bytes=N-" gets the rest of the file (206).
    private void cdnFile(HttpExchange ex, String path) throws IOException {
        File f = cdnDir == null ? null : new File(cdnDir, path).getCanonicalFile();
        if (f == null || !f.isFile() || !f.getPath().startsWith(cdnDir.getCanonicalPath() + File.separator)) {
            json(ex, 404, answer(0, "Not found."));
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) from = (int) Math.min(all.length, Long.parseLong(range.substring(6, range.length() - 1)));
        byte[] out = from == 0 ? all : java.util.Arrays.copyOfRange(all, from, all.length);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, from == 0 ? 200 : 206, out);
    }

    private static JSONObject parse(String body) {
        try { return new JSONObject(body); } catch (Exception e) { return new JSONObject(); }
    }

    private static JSONObject answer(int status, String message) {
        JSONObject o = new JSONObject();
        try { o.put("status", status); o.put("message", message); } catch (Exception ignored) { }
        return o;
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, code, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        ex.close();
    }
}
