// Stand-in for the sing-box libbox engine (io.nekohasekai.libbox), which is not on any registry.
// It does just enough for the app's code to run: no real networking engine is behind it.

package io.nekohasekai.libbox;

/** One status report sent to a {@link CommandClientHandler}. */
public final class StatusMessage {
    private final int connectionsOut;
    private final boolean trafficAvailable;
    private final long uplinkTotal;
    private final long downlinkTotal;

    StatusMessage(int connectionsOut, boolean trafficAvailable, long uplinkTotal, long downlinkTotal) {
        this.connectionsOut = connectionsOut;
        this.trafficAvailable = trafficAvailable;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    /** Outbound connections the running service holds; 0 when no service runs. */
    public int getConnectionsOut() {
        return connectionsOut;
    }

    /** True while a service runs, so the totals below describe it. */
    public boolean getTrafficAvailable() {
        return trafficAvailable;
    }

    /** Bytes read from the tunnel descriptor since the service started. */
    public long getUplinkTotal() {
        return uplinkTotal;
    }

    /** Bytes written back to the tunnel; the stand-in writes none, so this stays 0. */
    public long getDownlinkTotal() {
        return downlinkTotal;
    }
}
