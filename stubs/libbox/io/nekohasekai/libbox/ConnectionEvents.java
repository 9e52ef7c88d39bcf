// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A batch of connection events (the stand-in keeps an event as its text). */
public final class ConnectionEvents {
    private final List<String> events;

    ConnectionEvents(List<String> events) {
        this.events = new ArrayList<>(events);
    }

    public Iterator<String> iterator() {
        return new ArrayList<>(events).iterator();
    }
}
