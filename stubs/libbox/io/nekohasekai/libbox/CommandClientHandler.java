// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

/** Receives what a {@link CommandClient} reads from the command server. */
public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void setDefaultLogLevel(int level);

    void clearLogs();

    void writeLogs(LogIterator logs);

    void writeStatus(StatusMessage msg);

    void writeGroups(OutboundGroupIterator groups);

    void initializeClashMode(StringIterator modes, String defaultMode);

    void updateClashMode(String mode);

    void writeConnectionEvents(ConnectionEvents events);
}
