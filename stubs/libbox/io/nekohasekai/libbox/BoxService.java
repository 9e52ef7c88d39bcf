// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * One running service of a {@link CommandServer}. It holds, per outbound, one socket the platform
 * protects (standing in for that outbound's connection), listens on the port of each
 * mixed/socks/http inbound, and for a tun inbound opens the tunnel through the platform and
 * counts the bytes it reads from it. It forwards nothing anywhere.
 */
final class BoxService {
    /** Sleep between reads that found nothing (a non-blocking tunnel, or the end of a file). */
    private static final long IDLE_READ_MS = 50;
    private static final int READ_BUFFER_BYTES = 65536;
    private static final long STOP_WAIT_MS = 200;

    private final CommandServer server;
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final BoxConfig config;

    private final AtomicLong uplinkTotal = new AtomicLong();
    private final List<Socket> outboundSockets = new ArrayList<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private volatile boolean stopping;
    private InterfaceUpdateListener interfaceListener;
    private ParcelFileDescriptor tun;
    private int tunFd = -1;
    private Thread tunReader;

    BoxService(CommandServer server, CommandServerHandler handler, PlatformInterface platform, BoxConfig config) {
        this.server = server;
        this.handler = handler;
        this.platform = platform;
        this.config = config;
    }

    /** Starts every part; on a failure stops what already started and rethrows. */
    synchronized void start() throws Exception {
        try {
            if (config.autoDetectInterface()) {
                InterfaceUpdateListener listener = (name, index, expensive, constrained) ->
                        handler.writeDebugMessage("default interface: " + (name.isEmpty() ? "none" : name + " #" + index));
                platform.startDefaultInterfaceMonitor(listener);
                interfaceListener = listener;
            }
            for (JSONObject outbound : config.outbounds) {
                openOutboundSocket(outbound.optString("tag", outbound.optString("type")));
            }
            for (JSONObject inbound : config.inbounds) {
                String type = inbound.optString("type");
                if (BoxConfig.isProxyInbound(type)) {
                    openListener(inbound);
                } else if ("tun".equals(type)) {
                    openTun(inbound);
                }
            }
            handler.writeDebugMessage("service started: " + config.outbounds.size() + " outbound(s), "
                    + listeners.size() + " listener(s), " + (tun == null ? "no tunnel" : "tunnel fd " + tunFd));
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    private void openOutboundSocket(String tag) throws Exception {
        Socket socket = new Socket();
        try {
            // Bound so that the socket has a descriptor to protect; it never connects.
            socket.bind(null);
            if (!platform.protectSocket(socket)) {
                throw new IOException("outbound " + tag + ": socket could not be protected");
            }
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        outboundSockets.add(socket);
    }

    private void openListener(JSONObject inbound) throws IOException {
        if (inbound.optInt("listen_port", 0) <= 0) {
            return;
        }
        ServerSocket listener = listen(inbound);
        listeners.add(listener);
        acceptUntilClosed(listener).start();
    }

    /** A socket listening at the proxy inbound's listen address and listen_port. */
    static ServerSocket listen(JSONObject inbound) throws IOException {
        int port = inbound.optInt("listen_port", 0);
        InetAddress host = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"));
        ServerSocket listener = new ServerSocket();
        try {
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            listener.close();
            throw new IOException("inbound " + inbound.optString("type") + ": listen " + host.getHostAddress() + ":" + port + ": " + e.getMessage(), e);
        }
        return listener;
    }

    /** A daemon thread, not started, that accepts and closes each connection until the listener closes. */
    static Thread acceptUntilClosed(ServerSocket listener) {
        // The port is real, but nothing is relayed.
        return daemon("libbox-inbound-" + listener.getLocalPort(), () -> {
            while (!listener.isClosed()) {
                try {
                    listener.accept().close();
                } catch (IOException closedOrFailed) {
                    if (listener.isClosed()) {
                        return;
                    }
                }
            }
        });
    }

    private void openTun(JSONObject inbound) throws Exception {
        int fd = platform.openTun(BoxConfig.tunOptions(inbound));
        if (fd < 0) {
            throw new IOException("inbound tun: the platform gave no descriptor");
        }
        tunFd = fd;
        tun = ParcelFileDescriptor.adoptFd(fd);
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        tunReader = daemon("libbox-tun-reader", () -> readTun(in));
        tunReader.start();
    }

    /**
     * Counts the bytes read from the tunnel until the service stops. A read error while not
     * stopping means the tunnel went away: the service then stops by itself. The stream is never
     * closed here, because closing it would close the platform's descriptor.
     */
    private void readTun(FileInputStream in) {
        byte[] buffer = new byte[READ_BUFFER_BYTES];
        try {
            while (!stopping) {
                int read = in.read(buffer);
                if (read > 0) {
                    uplinkTotal.addAndGet(read);
                } else {
                    Thread.sleep(IDLE_READ_MS);
                }
            }
        } catch (InterruptedException e) {
            // stop() interrupts the reader.
        } catch (IOException e) {
            if (!stopping) {
                server.serviceStoppedByItself(this, "tun read failed: " + e.getMessage());
            }
        }
    }

    /** Stops every part; safe to call more than once. */
    void stop() {
        synchronized (this) {
            if (stopping) {
                return;
            }
            stopping = true;
        }
        for (ServerSocket listener : listeners) {
            closeQuietly(listener);
        }
        for (Socket socket : outboundSockets) {
            closeQuietly(socket);
        }
        if (tunReader != null && tunReader != Thread.currentThread()) {
            tunReader.interrupt();
            // A short wait, so the reader is gone before the platform closes (and the system may
            // reuse) the descriptor number; a read blocked on a quiet tunnel is not waited for.
            try {
                tunReader.join(STOP_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (tun != null) {
            // Releases the stand-in's handle; the platform closes its own descriptor.
            closeQuietly(tun);
        }
        if (interfaceListener != null) {
            try {
                platform.closeDefaultInterfaceMonitor(interfaceListener);
            } catch (Exception e) {
                handler.writeDebugMessage("close default interface monitor: " + e);
            }
        }
    }

    int connectionsOut() {
        return stopping ? 0 : outboundSockets.size();
    }

    long uplinkTotal() {
        return uplinkTotal.get();
    }

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            // Nothing left to do with it.
        }
    }
}
