// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A one-pass iterator over strings. */
public final class StringIterator {
    private final Iterator<String> items;

    StringIterator(List<String> items) {
        this.items = new ArrayList<>(items).iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public String next() {
        return items.next();
    }
}
