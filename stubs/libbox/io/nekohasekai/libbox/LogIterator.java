// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A one-pass iterator over log lines (the stand-in keeps a log entry as its text). */
public final class LogIterator {
    private final Iterator<String> lines;

    LogIterator(List<String> lines) {
        this.lines = new ArrayList<>(lines).iterator();
    }

    public boolean hasNext() {
        return lines.hasNext();
    }

    public String next() {
        return lines.next();
    }
}
