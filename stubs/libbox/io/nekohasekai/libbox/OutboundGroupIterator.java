// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A one-pass iterator over outbound groups (the stand-in keeps a group as its tag). */
public final class OutboundGroupIterator {
    private final Iterator<String> groupTags;

    OutboundGroupIterator(List<String> groupTags) {
        this.groupTags = new ArrayList<>(groupTags).iterator();
    }

    public boolean hasNext() {
        return groupTags.hasNext();
    }

    public String next() {
        return groupTags.next();
    }
}
