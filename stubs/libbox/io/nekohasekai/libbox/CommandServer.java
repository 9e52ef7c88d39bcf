// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

/**
 * Runs the service of a config for the app and serves status to {@link CommandClient}s. The
 * stand-in keeps the last started server in memory, where clients find it.
 */
public final class CommandServer {
    private static volatile CommandServer started;

    private final CommandServerHandler handler;
    private final PlatformInterface platformInterface;
    private final Object lock = new Object();
    private BoxService service;
    private volatile boolean closed;

    public CommandServer(CommandServerHandler handler, PlatformInterface platformInterface) {
        this.handler = handler;
        this.platformInterface = platformInterface;
    }

    /** Makes the server the one {@link CommandClient#connect} reaches. */
    public void start() throws Exception {
        if (closed) {
            throw new IllegalStateException("command server is closed");
        }
        started = this;
    }

    /**
     * Checks {@code configContent} like {@link Libbox#checkConfig} (throwing for one that is not a
     * config), stops the running service if any, and starts one for the config.
     */
    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        BoxConfig config = BoxConfig.parse(configContent);
        synchronized (lock) {
            if (closed) {
                throw new IllegalStateException("command server is closed");
            }
            if (service != null) {
                service.stop();
                service = null;
            }
            BoxService next = new BoxService(this, handler, platformInterface, config);
            // Set before start, so a failure the service reports while starting finds it current.
            service = next;
            try {
                next.start();
            } catch (Exception e) {
                if (service == next) {
                    service = null;
                }
                throw e;
            }
        }
    }

    /** The stand-in never reads the Wi-Fi state. */
    public boolean needWIFIState() {
        return false;
    }

    public void updateWIFIState() {
    }

    /** Stops the running service, if any; the handler is not told, since the app asked. */
    public void closeService() throws Exception {
        BoxService running;
        synchronized (lock) {
            running = service;
            service = null;
        }
        if (running != null) {
            running.stop();
        }
    }

    /** Stops the service and the server; connected clients are told they are disconnected. */
    public void close() throws Exception {
        closed = true;
        closeService();
        if (started == this) {
            started = null;
        }
    }

    static CommandServer started() {
        return started;
    }

    boolean isClosed() {
        return closed;
    }

    StatusMessage status() {
        BoxService running;
        synchronized (lock) {
            running = service;
        }
        if (running == null) {
            return new StatusMessage(0, false, 0, 0);
        }
        return new StatusMessage(running.connectionsOut(), true, running.uplinkTotal(), 0);
    }

    /**
     * The service stopped without being asked: it is dropped, the platform shows a notification,
     * and the handler hears {@link CommandServerHandler#serviceStop}.
     */
    void serviceStoppedByItself(BoxService stopped, String reason) {
        synchronized (lock) {
            if (service != stopped) {
                return;
            }
            service = null;
        }
        stopped.stop();
        handler.writeDebugMessage(reason);
        try {
            platformInterface.sendNotification(new Notification("service", "Service", 0, "VPN service stopped", reason));
        } catch (Exception e) {
            handler.writeDebugMessage("send notification: " + e);
        }
        handler.serviceStop();
    }
}
