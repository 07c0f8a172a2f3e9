package com.calrevex.utils.job;

import com.calrevex.utils.event.ConnectionState;
import com.calrevex.vpn.core.OpenVPNManagement;
import com.calrevex.vpn.core.VpnStatus;
import com.flurry.android.FlurryAgent;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stops the tunnel, waits (at most 10 s) until the engine reports it down, then posts
 * ConnectionState(false, UNKNOWN_LEVEL), which completes a pending server switch. The state is
 * posted after the wait even if the engine never reported the stop. Not retried.
 */
public final class StopVpnJob extends Job {

    private static final long STOP_TIMEOUT_SECONDS = 10;

    private OpenVPNManagement management;

    public StopVpnJob(OpenVPNManagement management) {
        super(new Params(2));
        this.management = management;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        final CountDownLatch stopped = new CountDownLatch(1);
        VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId,
                                    VpnStatus.ConnectionStatus level) {
                if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                    stopped.countDown();
                }
            }
        };
        // Stopped before listening: the state replayed on adding the listener is then the one
        // after the stop call, never the connected state from before it.
        management.stopVPN(false);
        management = null;
        VpnStatus.addStateListener(listener);
        try {
            stopped.await(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } finally {
            VpnStatus.removeStateListener(listener);
        }
        EventBus.getDefault().post(new ConnectionState(false, VpnStatus.ConnectionStatus.UNKNOWN_LEVEL));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        FlurryAgent.onError(StopVpnJob.class.getSimpleName(), throwable.getMessage(), throwable);
        management = null;
        return false;
    }
}
