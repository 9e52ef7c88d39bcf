// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** Process-wide engine functions. */
public final class Libbox {
    private Libbox() {
    }

    /** Loads the engine; the stand-in has nothing to load. */
    public static void touch() {
    }

    /** The stand-in has no translated messages, so the locale changes nothing. */
    public static void setLocale(String locale) {
    }

    /** Checks the base path is given and creates the directories that are. */
    public static void setup(SetupOptions options) throws Exception {
        if (options == null || options.getBasePath() == null || options.getBasePath().isEmpty()) {
            throw new IllegalArgumentException("setup: base path is required");
        }
        for (String path : new String[] {options.getBasePath(), options.getWorkingPath(), options.getTempPath()}) {
            if (path != null && !path.isEmpty()) {
                File dir = new File(path);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("setup: cannot create " + path);
                }
            }
        }
    }

    /** The stand-in writes nothing to stderr, so there is nothing to redirect. */
    public static void redirectStderr(String path) throws Exception {
    }

    /** The stand-in holds no memory worth limiting. */
    public static void setMemoryLimit(boolean enabled) {
    }

    /** Throws when {@code content} is not a config; see {@link BoxConfig#parse}. */
    public static void checkConfig(String content) throws Exception {
        BoxConfig.parse(content);
    }

    /**
     * A TCP port free on 127.0.0.1: {@code preferred} when it is free, otherwise one the system picks
     * (so 0 asks for any free port).
     */
    public static int availablePort(int preferred) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (preferred > 0) {
            try (ServerSocket socket = new ServerSocket(preferred, 1, loopback)) {
                return socket.getLocalPort();
            } catch (IOException busy) {
                // Falls through to a port the system picks.
            }
        }
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            return socket.getLocalPort();
        }
    }
}
