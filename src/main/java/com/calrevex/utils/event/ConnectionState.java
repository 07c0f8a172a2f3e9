package com.calrevex.utils.event;

import com.calrevex.vpn.core.VpnStatus;

/**
 * Whether the tunnel is up, with the level reported for it. StopVpnJob posts (false,
 * UNKNOWN_LEVEL) once the tunnel it stopped is down.
 */
public final class ConnectionState {

    private final boolean connected;
    private final VpnStatus.ConnectionStatus level;

    public ConnectionState(boolean connected, VpnStatus.ConnectionStatus level) {
        this.connected = connected;
        this.level = level;
    }

    public boolean isConnected() {
        return connected;
    }

    public VpnStatus.ConnectionStatus getLevel() {
        return level;
    }
}
