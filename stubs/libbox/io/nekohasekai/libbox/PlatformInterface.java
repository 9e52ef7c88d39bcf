// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.net.Socket;

/** What the engine needs from the platform while a service runs. */
public interface PlatformInterface {
    /**
     * Opens the tunnel described by {@code options} and returns its file descriptor. The platform keeps
     * owning the descriptor (it closes it after {@link CommandServer#closeService}); the engine
     * only reads from it.
     */
    int openTun(TunOptions options) throws Exception;

    /** Keeps an engine socket out of the tunnel; false when that is not possible. */
    boolean protectSocket(Socket socket) throws Exception;

    /** Starts reporting the default network interface to {@code listener} until it is closed. */
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void sendNotification(Notification notification) throws Exception;
}
