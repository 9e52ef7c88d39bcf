// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/**
 * The tunnel a "tun" inbound asks for, read from that inbound: "address", "mtu", "auto_route",
 * "route_address", "route_exclude_address", "include_package", "exclude_package" and
 * "platform.http_proxy". Addresses and routes are CIDR strings such as "100.64.0.1/30".
 */
public final class TunOptions {
    private final int mtu;
    private final List<String> addresses;
    private final List<String> routeAddresses;
    private final List<String> routeExcludeAddresses;
    private final List<String> includePackages;
    private final List<String> excludePackages;
    private final boolean httpProxyEnabled;
    private final String httpProxyServer;
    private final int httpProxyServerPort;

    TunOptions(
            int mtu,
            List<String> addresses,
            List<String> routeAddresses,
            List<String> routeExcludeAddresses,
            List<String> includePackages,
            List<String> excludePackages,
            boolean httpProxyEnabled,
            String httpProxyServer,
            int httpProxyServerPort) {
        this.mtu = mtu;
        this.addresses = new ArrayList<>(addresses);
        this.routeAddresses = new ArrayList<>(routeAddresses);
        this.routeExcludeAddresses = new ArrayList<>(routeExcludeAddresses);
        this.includePackages = new ArrayList<>(includePackages);
        this.excludePackages = new ArrayList<>(excludePackages);
        this.httpProxyEnabled = httpProxyEnabled;
        this.httpProxyServer = httpProxyServer;
        this.httpProxyServerPort = httpProxyServerPort;
    }

    public int getMtu() {
        return mtu;
    }

    public StringIterator getAddresses() {
        return new StringIterator(addresses);
    }

    /**
     * Routes into the tunnel: "route_address", or with "auto_route" and none given, the default
     * route of each address family the tunnel has an address in.
     */
    public StringIterator getRouteAddresses() {
        return new StringIterator(routeAddresses);
    }

    public StringIterator getRouteExcludeAddresses() {
        return new StringIterator(routeExcludeAddresses);
    }

    /** Only these apps use the tunnel; empty means all apps. */
    public StringIterator getIncludePackages() {
        return new StringIterator(includePackages);
    }

    /** These apps bypass the tunnel. */
    public StringIterator getExcludePackages() {
        return new StringIterator(excludePackages);
    }

    /** True when the inbound asks for a system HTTP proxy on the tunnel. */
    public boolean isHttpProxyEnabled() {
        return httpProxyEnabled;
    }

    public String getHttpProxyServer() {
        return httpProxyServer;
    }

    public int getHttpProxyServerPort() {
        return httpProxyServerPort;
    }
}
