// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

/** The app side of a {@link CommandServer}. */
public interface CommandServerHandler {
    /** Called when the service stops by itself, never for a stop the app asked for. */
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean isEnabled);

    /** Engine log lines. */
    void writeDebugMessage(String message);
}
