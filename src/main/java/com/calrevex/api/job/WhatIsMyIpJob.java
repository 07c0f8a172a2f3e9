/*
 * Runs the blocking whatIsMyIp request on the job queue and posts the MyIpData result on EventBus.
 * A failure posts an Error tagged with the MyIpData class name, matching
 * ApiClient.whatIsMyIpAsync, and is not retried. A cancel posts nothing.
 */
package com.calrevex.api.job;

import com.flurry.android.FlurryAgent;
import com.calrevex.api.ApiClient;
import com.calrevex.api.model.User;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public final class WhatIsMyIpJob extends Job {

    public WhatIsMyIpJob() {
        super(new Params(1));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(ApiClient.getInstance().whatIsMyIp());
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        FlurryAgent.onError(WhatIsMyIpJob.class.getSimpleName(), throwable.getMessage(), throwable);
        com.calrevex.api.model.Error errorEvent = new com.calrevex.api.model.Error(throwable);
        errorEvent.setResponseClass(User.MyIpData.class.getSimpleName());
        EventBus.getDefault().post(errorEvent);
        return false;
    }
}
