// Stand-in for the sing-box command-line program that the app ships as libsing-box.so and runs
// below Android 10 (SingBoxManager), which no registry serves. It reads the config through the
// libbox stand-in's BoxConfig and listens through its BoxService, hence this package, on each
// proxy inbound's port. It carries no traffic. The tests install it with a launcher that runs it
// with the JDK.

package io.nekohasekai.libbox;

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
        List<Thread> acceptors = new ArrayList<>();
        try {
            BoxConfig config = BoxConfig.parse(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
            for (JSONObject inbound : config.inbounds) {
                String type = inbound.optString("type");
                if (BoxConfig.isProxyInbound(type) && inbound.optInt("listen_port", 0) > 0) {
                    ServerSocket listener = BoxService.listen(inbound);
                    System.out.println("INFO[0000] inbound/" + type + "[" + inbound.optString("tag", type) + "]: tcp server started at "
                            + listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort());
                    acceptors.add(BoxService.acceptUntilClosed(listener));
                }
            }
        } catch (Exception e) {
            fatal("start service: " + e.getMessage());
        }
        if (acceptors.isEmpty()) {
            fatal("start service: no mixed, socks or http inbound with a listen_port");
        }
        System.out.println("INFO[0000] sing-box started");
        // The listeners are never closed, so waiting for their threads keeps the program running.
        for (Thread acceptor : acceptors) {
            acceptor.start();
        }
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void fatal(String message) {
        System.out.println("FATAL[0000] " + message);
        System.exit(1);
    }
}
