// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;

/** What a {@link CommandClient} subscribes to. */
public final class CommandClientOptions {
    private final Set<Integer> commands = new HashSet<>();
    private long statusInterval;

    public CommandClientOptions() {
    }

    /** Subscribes to a command; the stand-in serves only {@link CommandClient#COMMAND_STATUS} (1). */
    public void addCommand(int command) {
        commands.add(command);
    }

    /** Milliseconds between status messages; 0 or less means 1000. */
    public long getStatusInterval() {
        return statusInterval;
    }

    public void setStatusInterval(long statusInterval) {
        this.statusInterval = statusInterval;
    }

    boolean hasCommand(int command) {
        return commands.contains(command);
    }
}
