// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

/** Options for a start or reload of the service; the stand-in reads none of them. */
public final class OverrideOptions {
    public OverrideOptions() {
    }
}
