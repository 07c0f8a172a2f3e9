/*
 * Stand-in for the OpenVPN engine's VpnStatus: the tunnel's state levels, the state listeners
 * (the last state is replayed to a new listener, as the engine does) and error logging.
 */
package com.calrevex.vpn.core;

import android.util.Log;

import com.calrevex.R;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {

    private static final String TAG = "VpnStatus";

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final List<StateListener> stateListener = new ArrayList<StateListener>();

    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = R.string.connection_not_secure;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /**
     * Adds the listener once and tells it the last state at once.
     */
    public static synchronized void addStateListener(StateListener sl) {
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
        }
    }

    public static synchronized void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    /**
     * Remembers the state as the last one and tells every listener, on the caller's thread.
     */
    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resid;
        mLastLevel = level;
        // A copy, so a listener may remove itself while being called.
        for (StateListener sl : new ArrayList<StateListener>(stateListener)) {
            sl.updateState(state, msg, resid, level);
        }
    }

    public static void logError(int resId) {
        Log.e(TAG, "Error, string resource " + resId);
    }

    public static void logException(String context, Exception e) {
        Log.e(TAG, context, e);
    }
}
