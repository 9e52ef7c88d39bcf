// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.io.IOException;

/**
 * Reads from the started {@link CommandServer} for a handler. With command
 * {@link #COMMAND_STATUS} subscribed, a daemon thread sends a {@link StatusMessage} right after
 * connecting and then every status interval, until {@link #disconnect} or until the server is
 * closed (then the handler hears {@code disconnected}).
 */
public final class CommandClient {
    static final int COMMAND_STATUS = 1;
    private static final long DEFAULT_STATUS_INTERVAL_MS = 1000;

    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private Thread thread;
    private boolean disconnected;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    /** Throws when no command server is started; does nothing after {@link #disconnect}. */
    public void connect() throws Exception {
        CommandServer server;
        synchronized (this) {
            if (disconnected || thread != null) {
                return;
            }
            server = CommandServer.started();
            if (server == null || server.isClosed()) {
                throw new IOException("command server is not started");
            }
            thread = new Thread(() -> run(server), "libbox-command-client");
            thread.setDaemon(true);
        }
        handler.connected();
        thread.start();
    }

    public void disconnect() throws Exception {
        Thread running;
        synchronized (this) {
            disconnected = true;
            running = thread;
        }
        if (running != null) {
            running.interrupt();
        }
    }

    private synchronized boolean isDisconnected() {
        return disconnected;
    }

    private void run(CommandServer server) {
        long interval = options.getStatusInterval() > 0 ? options.getStatusInterval() : DEFAULT_STATUS_INTERVAL_MS;
        boolean status = options.hasCommand(COMMAND_STATUS);
        try {
            while (!isDisconnected()) {
                if (server.isClosed()) {
                    handler.disconnected("command server closed");
                    return;
                }
                if (status) {
                    handler.writeStatus(server.status());
                }
                Thread.sleep(interval);
            }
        } catch (InterruptedException e) {
            // disconnect() interrupts the sleep.
        } catch (RuntimeException e) {
            handler.disconnected("handler failed: " + e);
        }
    }
}
