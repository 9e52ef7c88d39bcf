// Stand-in replacement for the app's backend, written for local runs and tests; it is not the real
// service. Written from the app's own callers (data/api). State lives in memory, login codes are
// printed on the console instead of being sent, and nothing here sells or grants a plan: only test
// code may give an in-memory account a plan, through setPlan().
package stub.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The server: HTTP plumbing, routes and the test-facing API. Account state is in {@link Store}. */
public final class StubBackend {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** RFC 1123 as the app's ServerTimeProvider parses it ("EEE, dd MMM yyyy HH:mm:ss zzz", GMT). */
    static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    /** The app's API time format: UTC, no zone suffix (SubscriptionInfo, CredentialsMapper). */
    static final DateTimeFormatter API_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    static final SecureRandom RANDOM = new SecureRandom();

    static final long CODE_TTL_SEC = 600, RESEND_COOLDOWN_SEC = 30, MAX_SKEW_SEC = 300, CREDS_TTL_SEC = 3600;
    static final int POLL_INTERVAL_MS = 1500;
    static final String GOOGLE_TEST_EMAIL = "google.user@example.test";
    static final String TLS_NAME = "localhost";
    private static final Pattern REVOKE = Pattern.compile("/me/devices/([^/]+)/revoke");
    private static final Set<String> KNOWN_PATHS = Set.of("/auth/send-code", "/api/auth/verify-code",
        "/auth/telegram/start", "/auth/telegram/verify", "/auth/google/native/start", "/auth/google/native/poll",
        "/google/consent", "/api/auth/refresh", "/me/servers", "/me/subscription", "/me/hmac-issue", "/api/connect",
        "/me/devices", "/me/report-error", "/api/telemetry/");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store store = new Store();
    /** Servers as served by me/servers (port 0 in the file already replaced by this server's port). */
    private final List<JsonObject> servers = new ArrayList<>();
    /** Per server: REALITY public key and Hysteria2 obfuscation password, generated at start. */
    private final Map<String, String[]> serverSecrets = new HashMap<>();

    private StubBackend(int port, Path serversFile) throws IOException {
        JsonArray fromFile = JsonParser.parseString(Files.readString(serversFile)).getAsJsonObject()
            .getAsJsonArray("servers");
        for (JsonElement e : fromFile) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            if (!s.get("id").getAsString().matches("\\d+")) throw new IOException("server id must be numeric: " + s);
            servers.add(s);
            serverSecrets.put(s.get("id").getAsString(), new String[] {realityPublicKey(), randomToken(16)});
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        for (JsonObject s : servers) {
            if (s.get("port").getAsInt() == 0) s.addProperty("port", port());
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    // ---- test-facing API ----

    /** Starts a server on 127.0.0.1 (port 0: a free one) serving stubs/backend/servers.json. */
    public static StubBackend start(int port) throws IOException {
        return start(port, findServersFile());
    }

    private static StubBackend start(int port, Path serversFile) throws IOException {
        StubBackend backend = new StubBackend(port, serversFile);
        backend.http.start();
        System.out.println("Stub backend listening on " + backend.baseUrl());
        return backend;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The login code last sent (printed) to that e-mail or phone number, or null. */
    public String lastCode(String emailOrPhone) {
        synchronized (store) { return store.lastCodes.get(Store.identityOf(emailOrPhone)); }
    }

    /**
     * Test-only: gives the account of that e-mail or phone (created if new) a plan ending at expiresAt
     * (null: no end date); a null planName removes the plan. Nothing reachable over HTTP calls this.
     */
    public void setPlan(String identity, String planName, Instant expiresAt) {
        synchronized (store) {
            Store.Account a = store.account(Store.identityOf(identity));
            a.planName = planName;
            a.planEndsAt = planName == null ? null : expiresAt;
        }
    }

    /** Copies of the error reports the account sent to me/report-error, oldest first. */
    public List<JsonObject> errorReports(String identity) {
        synchronized (store) {
            Store.Account a = store.accounts.get(Store.identityOf(identity));
            List<JsonObject> out = new ArrayList<>();
            if (a != null) a.errorReports.forEach(r -> out.add(r.deepCopy()));
            return out;
        }
    }

    /** {total bytes_up, total bytes_down} the account reported to api/telemetry/. */
    public long[] telemetryTotals(String identity) {
        synchronized (store) {
            Store.Account a = store.accounts.get(Store.identityOf(identity));
            return a == null ? new long[2] : new long[] {a.bytesUp, a.bytesDown};
        }
    }

    public static void main(String[] args) throws IOException {
        // Arguments: [port, 0 or none for a free one] [servers file, else stubs/backend/servers.json found from here]
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Path.of(args[1]) : findServersFile());
    }

    // ---- HTTP plumbing ----

    /** An HTTP error answer: status, machine code and message, plus optional extra body fields. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body = new JsonObject();

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            body.addProperty("error", code);
            body.addProperty("message", message);
        }
    }

    record Request(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body) {
        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null || v.isBlank() ? null : v.trim();
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new HttpError(400, "invalid_json", "Request body must be a JSON object");
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try (ex) {
            String contentType = "application/json; charset=utf-8";
            byte[] out;
            try {
                Request req = new Request(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    parseQuery(ex.getRequestURI().getRawQuery()), ex.getRequestBody().readAllBytes());
                Object reply;
                synchronized (store) { reply = route(req); }
                status = 200;
                if (reply instanceof String html) {
                    contentType = "text/html; charset=utf-8";
                    out = html.getBytes(StandardCharsets.UTF_8);
                } else {
                    out = GSON.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
                }
            } catch (HttpError e) {
                status = e.status;
                out = GSON.toJson(e.body).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException | GeneralSecurityException e) {
                e.printStackTrace();
                out = GSON.toJson(new HttpError(500, "internal_error", String.valueOf(e)).body).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        } finally {
            System.out.println("[http] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private Object route(Request r) throws GeneralSecurityException {
        switch (r.method + " " + r.path) {
            case "POST /auth/send-code": return store.sendEmailCode(r.json());
            case "POST /api/auth/verify-code": return store.verifyEmailCode(r.json());
            case "POST /auth/telegram/start": return store.sendPhoneCode(r.json());
            case "POST /auth/telegram/verify": return store.verifyPhoneCode(r.json());
            // The consent page URL uses the host the client reached us by (an emulator may not say 127.0.0.1).
            case "GET /auth/google/native/start":
                return store.googleStart(r.header("Host") == null ? baseUrl() : "http://" + r.header("Host") + "/");
            case "GET /auth/google/native/poll": return store.googlePoll(r.query.get("flow_id"));
            case "GET /google/consent": return store.googleConsent(r.query.get("flow_id"), r.query.containsKey("deny"));
            case "POST /api/auth/refresh": return store.refresh(r.json());
            case "GET /me/servers": store.authed(r); return serversJson();
            case "GET /me/subscription": return store.subscription(store.authed(r));
            case "POST /me/hmac-issue": return store.hmacIssue(store.authed(r), r);
            case "POST /api/connect": return connect(store.authed(r), r);
            case "GET /me/devices": return store.devices(store.authed(r), r.header("X-Device-Id"));
            case "POST /me/report-error": return store.reportError(store.authed(r), r.json());
            case "POST /api/telemetry/": return store.telemetry(store.authed(r), r.json());
            default:
        }
        Matcher m = REVOKE.matcher(r.path);
        if (m.matches()) {
            if (!r.method.equals("DELETE")) throw new HttpError(405, "method_not_allowed", "Use DELETE");
            return store.revoke(store.authed(r), URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
        }
        if (KNOWN_PATHS.contains(r.path)) throw new HttpError(405, "method_not_allowed", r.method + " not allowed here");
        throw new HttpError(404, "not_found", "No such endpoint: " + r.path);
    }

    private JsonObject serversJson() {
        JsonArray list = new JsonArray();
        servers.forEach(s -> list.add(s.deepCopy()));
        return obj("servers", list);
    }

    // ---- api/connect ----

    /** Verifies the request signature exactly as ConnectRepository/HmacSigner make it, then answers credentials. */
    private JsonObject connect(Store.Account account, Request r) throws GeneralSecurityException {
        String keyId = r.header("X-Key-Id"), deviceId = r.header("X-Device-Id"), ts = r.header("X-SRS-Timestamp");
        String nonce = r.header("X-Nonce"), signature = r.header("X-SRS-Signature");
        if (keyId == null || deviceId == null || ts == null || nonce == null || signature == null) {
            throw new HttpError(422, "missing_signature", "X-Key-Id, X-Device-Id, X-SRS-Timestamp, X-Nonce and X-SRS-Signature are required");
        }
        Store.HmacKey key = store.keys.get(keyId);
        if (key == null || key.account() != account) throw new HttpError(422, "unknown_key", "Unknown or revoked key id");
        if (!key.deviceId().equals(deviceId)) throw new HttpError(422, "device_mismatch", "Key was issued to another device");
        if (!ts.matches("-?\\d{1,15}")) throw new HttpError(422, "bad_timestamp", "X-SRS-Timestamp must be epoch seconds");
        long now = Instant.now().getEpochSecond();
        if (Math.abs(now - Long.parseLong(ts)) > MAX_SKEW_SEC) throw new HttpError(422, "stale_timestamp", "Timestamp is outside the allowed skew");
        // HmacSigner: "METHOD|path|sha256 hex of the body|epoch seconds|nonce|device id", the key given in
        // base64url, the signature in standard padded base64. The app signs path "/connect" for api/connect.
        String bodyHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(r.body));
        String canonical = "POST|/connect|" + bodyHash + "|" + ts + "|" + nonce + "|" + deviceId;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.key(), "HmacSHA256"));
        byte[] expected = Base64.getEncoder().encode(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        if (!MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8))) {
            throw new HttpError(422, "bad_signature", "Signature does not match");
        }
        store.nonces.values().removeIf(seenAt -> seenAt < now - 2 * MAX_SKEW_SEC);
        if (store.nonces.putIfAbsent(nonce, now) != null) throw new HttpError(422, "replayed_nonce", "Nonce already used");

        JsonObject body = r.json();
        String serverId;
        try {
            serverId = String.valueOf(body.get("server_id").getAsLong());
        } catch (RuntimeException e) {
            throw new HttpError(400, "invalid_server_id", "server_id must be a number");
        }
        if (!account.hasActivePlan()) throw new HttpError(402, "subscription_required", "An active plan is required to connect");
        JsonObject server = servers.stream().filter(s -> s.get("id").getAsString().equals(serverId)).findFirst()
            .orElseThrow(() -> new HttpError(404, "server_not_found", "No server " + serverId));
        if (!"online".equalsIgnoreCase(server.get("status").getAsString())) {
            throw new HttpError(503, "server_unavailable", "Server " + serverId + " is not online");
        }
        store.touch(account, deviceId, r);
        Store.Creds c = account.creds.computeIfAbsent(deviceId, d -> Store.Creds.generate());
        String host = server.get("host").getAsString();
        int port = server.get("port").getAsInt();
        String[] secrets = serverSecrets.get(serverId);

        return obj("expires_at", API_TIME.format(Instant.now().plusSeconds(CREDS_TTL_SEC)),
            "hysteria2", obj("host", host, "port", port, "password", c.hysteria2Password(), "sni", TLS_NAME,
                "obfs", "salamander", "obfs_password", secrets[1]),
            "tuic", obj("host", host, "port", port, "uuid", c.tuicUuid(), "password", c.tuicPassword(),
                "congestion_control", "bbr", "sni", TLS_NAME),
            "vless", obj("host", host, "port", port, "uuid", c.vlessUuid(), "flow", "xtls-rprx-vision", "sni", TLS_NAME,
                "fingerprint", "chrome", "public_key", secrets[0], "short_id", c.shortId()));
    }

    // ---- helpers ----

    static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** A fresh X25519 public key, raw 32 bytes in base64url as REALITY clients expect. */
    private static String realityPublicKey() {
        try {
            byte[] x509 = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
            byte[] raw = Arrays.copyOfRange(x509, x509.length - 32, x509.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** stubs/backend/servers.json, looked up from the working directory and from where the classes lie. */
    private static Path findServersFile() throws IOException {
        List<Path> starts = new ArrayList<>(List.of(Path.of("").toAbsolutePath()));
        try {
            starts.add(Path.of(StubBackend.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // no code source: the working directory alone is searched
        }
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                Path p = dir.resolve("stubs/backend/servers.json");
                if (Files.isRegularFile(p)) return p;
            }
        }
        throw new IOException("stubs/backend/servers.json not found above " + starts);
    }

    /** A JSON object from name/value pairs; null values are kept as JSON null. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof JsonElement e) o.add(name, e);
            else if (v instanceof Number n) o.addProperty(name, n);
            else if (v instanceof Boolean b) o.addProperty(name, b);
            else o.addProperty(name, v == null ? null : v.toString());
        }
        return o;
    }
}
