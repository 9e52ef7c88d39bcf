// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parses and checks a sing-box config, and reads the parts the stand-in acts on. */
final class BoxConfig {
    private static final int DEFAULT_MTU = 1500;

    final JSONObject root;
    final List<JSONObject> inbounds;
    final List<JSONObject> outbounds;

    private BoxConfig(JSONObject root, List<JSONObject> inbounds, List<JSONObject> outbounds) {
        this.root = root;
        this.inbounds = inbounds;
        this.outbounds = outbounds;
    }

    /**
     * Throws for text that is not a config: not a JSON object, no "inbounds" array, no non-empty
     * "outbounds" array, an entry without a "type", a listen port or MTU out of range, or a
     * "route.final" naming no outbound.
     */
    static BoxConfig parse(String content) throws Exception {
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("config is empty");
        }
        JSONObject root;
        try {
            root = new JSONObject(content);
        } catch (JSONException e) {
            throw new IllegalArgumentException("decode config: " + e.getMessage(), e);
        }
        List<JSONObject> inbounds = entries(root, "inbounds");
        List<JSONObject> outbounds = entries(root, "outbounds");
        if (outbounds.isEmpty()) {
            throw new IllegalArgumentException("config has no outbounds");
        }

        Set<String> outboundTags = new HashSet<>();
        for (JSONObject outbound : outbounds) {
            outboundTags.add(outbound.optString("tag", ""));
        }
        for (JSONObject inbound : inbounds) {
            String type = inbound.getString("type");
            if (isProxyInbound(type)) {
                int port = inbound.optInt("listen_port", 0);
                if (port < 0 || port > 65535) {
                    throw new IllegalArgumentException("inbound " + type + ": listen_port out of range: " + port);
                }
            } else if ("tun".equals(type)) {
                int mtu = inbound.optInt("mtu", DEFAULT_MTU);
                if (mtu <= 0) {
                    throw new IllegalArgumentException("inbound tun: invalid mtu: " + mtu);
                }
            }
        }
        JSONObject route = root.optJSONObject("route");
        if (route != null && route.has("final") && !outboundTags.contains(route.getString("final"))) {
            throw new IllegalArgumentException("route.final: outbound not found: " + route.getString("final"));
        }
        return new BoxConfig(root, inbounds, outbounds);
    }

    static boolean isProxyInbound(String type) {
        return "mixed".equals(type) || "socks".equals(type) || "http".equals(type);
    }

    boolean autoDetectInterface() {
        JSONObject route = root.optJSONObject("route");
        return route != null && route.optBoolean("auto_detect_interface", false);
    }

    static TunOptions tunOptions(JSONObject inbound) {
        List<String> addresses = strings(inbound, "address");
        List<String> routes = strings(inbound, "route_address");
        if (routes.isEmpty() && inbound.optBoolean("auto_route", false)) {
            boolean inet4 = false;
            boolean inet6 = false;
            for (String address : addresses) {
                if (address.contains(":")) {
                    inet6 = true;
                } else {
                    inet4 = true;
                }
            }
            if (inet4) {
                routes.add("0.0.0.0/0");
            }
            if (inet6) {
                routes.add("::/0");
            }
        }
        JSONObject platform = inbound.optJSONObject("platform");
        JSONObject httpProxy = platform == null ? null : platform.optJSONObject("http_proxy");
        boolean httpProxyEnabled = httpProxy != null && httpProxy.optBoolean("enabled", false);
        return new TunOptions(
                inbound.optInt("mtu", DEFAULT_MTU),
                addresses,
                routes,
                strings(inbound, "route_exclude_address"),
                strings(inbound, "include_package"),
                strings(inbound, "exclude_package"),
                httpProxyEnabled,
                httpProxy == null ? "" : httpProxy.optString("server", "127.0.0.1"),
                httpProxy == null ? 0 : httpProxy.optInt("server_port", 0));
    }

    /** Objects of the array {@code key}, each with a non-empty "type"; throws when it is missing. */
    private static List<JSONObject> entries(JSONObject root, String key) throws JSONException {
        JSONArray array = root.optJSONArray(key);
        if (array == null) {
            throw new IllegalArgumentException("config has no " + key + " array");
        }
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null || entry.optString("type", "").isEmpty()) {
                throw new IllegalArgumentException(key + "[" + i + "]: missing type");
            }
            entries.add(entry);
        }
        return entries;
    }

    /** A list option, which sing-box also accepts as a single string. */
    private static List<String> strings(JSONObject object, String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.optString(i));
            }
        } else if (object.opt(key) instanceof String) {
            values.add(object.optString(key));
        }
        return values;
    }
}
