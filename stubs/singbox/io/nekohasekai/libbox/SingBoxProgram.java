// Stand-in for the sing-box command-line program that the app ships as libsing-box.so and runs
// below Android 10 (SingBoxManager), which no registry serves. It reads the config through the
// libbox stand-in's BoxConfig, hence this package, and listens on each proxy inbound's port. It
// carries no traffic. The tests install it with a launcher that runs it with the JDK.

package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** {@code sing-box run -c <config>}: runs until it is killed, or prints a FATAL line and exits 1. */
public final class SingBoxProgram {
    private SingBoxProgram() {
    }

    public static void main(String[] args) {
        if (args.length != 3 || !"run".equals(args[0]) || !"-c".equals(args[1])) {
            fatal("usage: sing-box run -c <config file>");
        }
        List<ServerSocket> listeners = new ArrayList<>();
        try {
            BoxConfig config = BoxConfig.parse(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
            for (JSONObject inbound : config.inbounds) {
                if (BoxConfig.isProxyInbound(inbound.optString("type")) && inbound.optInt("listen_port", 0) > 0) {
                    listeners.add(listen(inbound));
                }
            }
        } catch (Exception e) {
            fatal("start service: " + e.getMessage());
        }
        if (listeners.isEmpty()) {
            fatal("start service: no mixed, socks or http inbound with a listen_port");
        }
        System.out.println("INFO[0000] sing-box started");
        // Each listener's thread keeps the program running; it accepts and closes each connection.
        for (ServerSocket listener : listeners) {
            new Thread(() -> {
                while (true) {
                    try {
                        listener.accept().close();
                    } catch (IOException ignored) {
                        // The next connection is taken as usual.
                    }
                }
            }).start();
        }
    }

    private static ServerSocket listen(JSONObject inbound) throws IOException {
        String type = inbound.optString("type");
        InetAddress host = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"));
        int port = inbound.optInt("listen_port");
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(host, port));
        System.out.println("INFO[0000] inbound/" + type + "[" + inbound.optString("tag", type) + "]: tcp server started at "
                + host.getHostAddress() + ":" + port);
        return listener;
    }

    private static void fatal(String message) {
        System.out.println("FATAL[0000] " + message);
        System.exit(1);
    }
}
