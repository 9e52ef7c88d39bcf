// Stand-in replacement for the app's backend, written for local runs and tests; it is not the real
// service. This file holds its in-memory state: accounts, login codes, tokens, Google sign-in flows,
// devices with their HMAC keys, and what the app reported. Every account starts without a plan.
package stub.backend;

import static stub.backend.StubBackend.API_TIME;
import static stub.backend.StubBackend.obj;
import static stub.backend.StubBackend.randomToken;

import com.google.gson.*;
import java.time.Instant;
import java.util.*;
import stub.backend.StubBackend.HttpError;
import stub.backend.StubBackend.Request;

/** All mutable state. Not thread-safe by itself: StubBackend calls it under synchronized (store). */
final class Store {
    static final long ACCESS_TTL_SEC = 15 * 60, REFRESH_TTL_SEC = 30L * 24 * 3600, FLOW_TTL_SEC = 600;
    static final int MAX_CODE_ATTEMPTS = 5;

    static final class Account {
        final String identity, email;
        String planName;
        Instant planEndsAt;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<String, Creds> creds = new HashMap<>();
        final List<JsonObject> errorReports = new ArrayList<>();
        long bytesUp, bytesDown;

        Account(String identity) {
            this.identity = identity;
            this.email = identity.contains("@") ? identity : null;
        }

        boolean hasActivePlan() {
            return planName != null && (planEndsAt == null || planEndsAt.isAfter(Instant.now()));
        }
    }

    /** A device holding its platform bucket's slot; its id carries the app's platform prefix. */
    static final class Device {
        final String id, deviceClass, bucket, name;
        Instant lastSeen = Instant.now();
        String lastIp, lastUserAgent;

        Device(String id) {
            this.id = id;
            // Same rule as the app's platformProfileFromDeviceId: prefix decides, anything else is a phone.
            String n = id.trim().toLowerCase(Locale.ROOT);
            if (n.startsWith("androidtv-")) {
                deviceClass = "tv"; bucket = "android_tv"; name = "Android TV";
            } else if (n.startsWith("automotive-")) {
                deviceClass = "automotive"; bucket = "android_automotive"; name = "Android Automotive";
            } else {
                deviceClass = "android"; bucket = "android_mobile"; name = "Android phone";
            }
        }

        JsonObject toConflictJson() {
            return obj("device_id", id, "device_class", deviceClass, "platform_bucket", bucket,
                "last_seen_at", API_TIME.format(lastSeen), "last_ip", lastIp, "last_user_agent", lastUserAgent);
        }
    }

    record HmacKey(Account account, String deviceId, byte[] key) {}

    record Token(Account account, Instant expiresAt) {}

    /** Proxy credentials of one account on one device, kept so repeated connects get the same ones. */
    record Creds(String vlessUuid, String shortId, String hysteria2Password, String tuicUuid, String tuicPassword) {
        static Creds generate() {
            byte[] sid = new byte[8];
            StubBackend.RANDOM.nextBytes(sid);
            return new Creds(UUID.randomUUID().toString(), HexFormat.of().formatHex(sid), randomToken(18),
                UUID.randomUUID().toString(), randomToken(18));
        }
    }

    static final class PendingCode {
        final String code;
        final Instant expiresAt;
        int attempts;

        PendingCode(String code, Instant expiresAt) { this.code = code; this.expiresAt = expiresAt; }
    }

    static final class Flow {
        final Instant expiresAt = Instant.now().plusSeconds(FLOW_TTL_SEC);
        String state = "pending"; // pending, approved, denied
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, PendingCode> codes = new HashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    final Map<String, Flow> flows = new HashMap<>();
    final Map<String, HmacKey> keys = new HashMap<>();
    final Map<String, Long> nonces = new HashMap<>();

    // ---- identities and login codes ----

    /** Key of an account: a lowercased e-mail, or a phone number as "+digits". */
    static String identityOf(String emailOrPhone) {
        String s = emailOrPhone == null ? "" : emailOrPhone.trim();
        return s.contains("@") ? s.toLowerCase(Locale.ROOT) : "+" + s.replaceAll("\\D", "");
    }

    Account account(String identity) {
        return accounts.computeIfAbsent(identity, Account::new);
    }

    private static String field(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().isBlank() ? null : e.getAsString().trim();
    }

    private static String required(JsonObject o, String name) {
        String v = field(o, name);
        if (v == null) throw new HttpError(400, "missing_" + name, name + " is required");
        return v;
    }

    private String email(JsonObject body) {
        String email = required(body, "email").toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new HttpError(400, "invalid_email", "Not an e-mail address");
        return email;
    }

    private String phone(JsonObject body) {
        String phone = required(body, "phone").replaceAll("[\\s()\\-]", "");
        if (!phone.matches("\\+?\\d{7,15}")) throw new HttpError(400, "invalid_phone", "Not a phone number");
        return identityOf(phone);
    }

    /** Makes a fresh 6-digit code (replacing any earlier one) and "delivers" it on the console. */
    private void issueCode(String identity, String channel) {
        String code = String.format("%06d", StubBackend.RANDOM.nextInt(1_000_000));
        codes.put(identity, new PendingCode(code, Instant.now().plusSeconds(StubBackend.CODE_TTL_SEC)));
        lastCodes.put(identity, code);
        System.out.println("[" + channel + "] login code for " + identity + ": " + code
            + " (valid " + StubBackend.CODE_TTL_SEC + " s)");
    }

    /**
     * Checks and consumes the code. Wrong, expired or unknown codes get 400, not 401: the app's
     * RefreshTokenInterceptor takes any 401 for an expired session and would try a token refresh.
     */
    private Account checkCode(String identity, String code) {
        PendingCode pending = codes.get(identity);
        if (pending == null || pending.expiresAt.isBefore(Instant.now())) {
            codes.remove(identity);
            throw new HttpError(400, "code_expired", "No valid code for " + identity + "; request a new one");
        }
        if (!pending.code.equals(code)) {
            if (++pending.attempts >= MAX_CODE_ATTEMPTS) codes.remove(identity);
            throw new HttpError(400, "invalid_code", "Wrong code");
        }
        codes.remove(identity);
        return account(identity);
    }

    JsonObject sendEmailCode(JsonObject body) {
        String email = email(body);
        issueCode(email, "email");
        return obj("ok", true, "email", email, "ttl_sec", StubBackend.CODE_TTL_SEC,
            "resend_cooldown_seconds", StubBackend.RESEND_COOLDOWN_SEC);
    }

    JsonObject verifyEmailCode(JsonObject body) {
        return loginResponse(checkCode(email(body), required(body, "code")));
    }

    JsonObject sendPhoneCode(JsonObject body) {
        issueCode(phone(body), "telegram");
        return obj("ok", true, "ttl_sec", StubBackend.CODE_TTL_SEC, "resend_cooldown_seconds", StubBackend.RESEND_COOLDOWN_SEC);
    }

    JsonObject verifyPhoneCode(JsonObject body) {
        return loginResponse(checkCode(phone(body), required(body, "code")));
    }

    private JsonObject loginResponse(Account a) {
        JsonObject o = issueTokens(a);
        o.addProperty("ok", true);
        o.addProperty("email", a.email);
        return o;
    }

    // ---- tokens ----

    private JsonObject issueTokens(Account a) {
        Instant now = Instant.now();
        accessTokens.values().removeIf(t -> t.expiresAt.isBefore(now));
        refreshTokens.values().removeIf(t -> t.expiresAt.isBefore(now));
        String access = randomToken(32), refresh = randomToken(32);
        accessTokens.put(access, new Token(a, now.plusSeconds(ACCESS_TTL_SEC)));
        refreshTokens.put(refresh, new Token(a, now.plusSeconds(REFRESH_TTL_SEC)));
        return obj("access_token", access, "refresh_token", refresh);
    }

    /** Rotates: the refresh token is spent and a new pair is issued. */
    JsonObject refresh(JsonObject body) {
        String given = field(body, "refresh_token");
        Token t = given == null ? null : refreshTokens.remove(given);
        if (t == null || t.expiresAt.isBefore(Instant.now())) {
            throw new HttpError(401, "invalid_refresh_token", "Refresh token is unknown or expired");
        }
        return issueTokens(t.account);
    }

    /** The account of a valid bearer token, else 401. */
    Account authed(Request r) {
        String h = r.header("Authorization");
        String token = h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
        Token t = token == null ? null : accessTokens.get(token);
        if (t == null || t.expiresAt.isBefore(Instant.now())) {
            throw new HttpError(401, "unauthorized", "Missing, unknown or expired access token");
        }
        return t.account;
    }

    // ---- Google sign-in stand-in ----

    JsonObject googleStart(String base) {
        Instant now = Instant.now();
        flows.values().removeIf(f -> f.expiresAt.isBefore(now));
        String flowId = UUID.randomUUID().toString();
        flows.put(flowId, new Flow());
        return obj("url", base + "google/consent?flow_id=" + flowId, "flow_id", flowId,
            "poll_interval_ms", StubBackend.POLL_INTERVAL_MS);
    }

    /** The page the app opens in a browser: signs in as the fixed test account, or denies with deny=1. */
    String googleConsent(String flowId, boolean deny) {
        Flow f = flowId == null ? null : flows.get(flowId);
        if (f == null || f.expiresAt.isBefore(Instant.now())) throw new HttpError(404, "unknown_flow", "Unknown or expired sign-in flow");
        if (f.state.equals("pending")) f.state = deny ? "denied" : "approved";
        String text = f.state.equals("approved")
            ? "Signed in as " + StubBackend.GOOGLE_TEST_EMAIL + " (test Google account). You can return to the app."
            : "Google sign-in was cancelled. You can return to the app.";
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>Google sign-in (stub)</title></head>"
            + "<body><p>" + text + "</p></body></html>";
    }

    /** pending until the page was opened; then once the tokens (status done) or error access_denied. */
    JsonObject googlePoll(String flowId) {
        Flow f = flowId == null ? null : flows.get(flowId);
        if (f == null || f.expiresAt.isBefore(Instant.now())) throw new HttpError(404, "unknown_flow", "Unknown or expired sign-in flow");
        if (f.state.equals("pending")) return obj("status", "pending");
        flows.remove(flowId);
        if (f.state.equals("denied")) return obj("status", "error", "error_code", "access_denied");
        Account a = account(StubBackend.GOOGLE_TEST_EMAIL);
        JsonObject o = issueTokens(a);
        o.addProperty("status", "done");
        o.addProperty("email", a.email);
        return o;
    }

    // ---- subscription, devices, keys ----

    JsonObject subscription(Account a) {
        boolean hasPlan = a.planName != null;
        return obj("plan_type", hasPlan ? "paid" : null, "plan_name", a.planName,
            "end_date", hasPlan && a.planEndsAt != null ? API_TIME.format(a.planEndsAt) : null,
            "max_connections", hasPlan ? 3 : null, // one device per platform bucket
            "email", a.email);
    }

    void touch(Account a, String deviceId, Request r) {
        Device d = a.devices.get(deviceId);
        if (d == null) return;
        d.lastSeen = Instant.now();
        d.lastIp = r.ex().getRemoteAddress().getAddress().getHostAddress();
        d.lastUserAgent = r.header("User-Agent");
    }

    /** A new key for the device (replacing its old one); 409 if another device holds the platform slot. */
    JsonObject hmacIssue(Account a, Request r) {
        String deviceId = required(r.json(), "device_id");
        Device attempted = new Device(deviceId);
        for (Device d : a.devices.values()) {
            if (d.bucket.equals(attempted.bucket) && !d.id.equals(deviceId)) {
                HttpError e = new HttpError(409, "same_platform_conflict",
                    "Another device on this platform is already active. Revoke it to use this one.");
                e.body.addProperty("code", "same_platform_conflict");
                e.body.add("conflict", obj("platform_bucket", d.bucket, "current_device_id", d.id,
                    "current_device_class", d.deviceClass, "attempted_device_id", deviceId,
                    "attempted_device_class", attempted.deviceClass, "active_device", d.toConflictJson()));
                throw e;
            }
        }
        a.devices.putIfAbsent(deviceId, attempted);
        touch(a, deviceId, r);
        keys.values().removeIf(k -> k.account() == a && k.deviceId().equals(deviceId));
        byte[] key = new byte[32];
        StubBackend.RANDOM.nextBytes(key);
        String keyId = "k_" + randomToken(12);
        keys.put(keyId, new HmacKey(a, deviceId, key));
        return obj("key_id", keyId, "hmac_key", Base64.getUrlEncoder().withoutPadding().encodeToString(key));
    }

    JsonObject devices(Account a, String currentDeviceId) {
        JsonArray list = new JsonArray();
        for (Device d : a.devices.values()) {
            list.add(obj("id", d.id, "name", d.name, "last_seen_at", API_TIME.format(d.lastSeen),
                "current", d.id.equals(currentDeviceId)));
        }
        return obj("devices", list);
    }

    /** Frees the device's slot: drops it, its key and its credentials. */
    JsonObject revoke(Account a, String deviceId) {
        if (a.devices.remove(deviceId) == null) throw new HttpError(404, "device_not_found", "No such device on this account");
        keys.values().removeIf(k -> k.account() == a && k.deviceId().equals(deviceId));
        a.creds.remove(deviceId);
        System.out.println("[devices] " + a.identity + " revoked " + deviceId);
        return obj("ok", true);
    }

    // ---- what the app reports ----

    JsonObject reportError(Account a, JsonObject body) {
        String type = required(body, "error_type");
        JsonObject stored = body.deepCopy();
        stored.addProperty("received_at", API_TIME.format(Instant.now()));
        a.errorReports.add(stored);
        System.out.println("[report-error] " + a.identity + ": " + type + ": " + field(body, "message"));
        return obj("ok", true);
    }

    JsonObject telemetry(Account a, JsonObject body) {
        long up, down;
        try {
            up = body.get("bytes_up").getAsLong();
            down = body.get("bytes_down").getAsLong();
        } catch (RuntimeException e) {
            throw new HttpError(400, "invalid_telemetry", "bytes_up and bytes_down must be numbers");
        }
        if (up < 0 || down < 0) throw new HttpError(400, "invalid_telemetry", "Byte counts cannot be negative");
        a.bytesUp += up;
        a.bytesDown += down;
        System.out.println("[telemetry] " + a.identity + ": +" + up + " up, +" + down + " down (totals "
            + a.bytesUp + " / " + a.bytesDown + ")");
        return obj("ok", true);
    }
}
