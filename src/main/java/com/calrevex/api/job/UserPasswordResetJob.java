/*
 * Asks the server to start a password reset for one user and posts the returned ResultResponse on
 * EventBus. A cancel, or running out of retries, posts a ResultResponse with status "error"
 * instead.
 */
package com.calrevex.api.job;

import com.flurry.android.FlurryAgent;
import com.calrevex.api.ApiClient;
import com.calrevex.api.response.ResultResponse;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public final class UserPasswordResetJob extends Job {

    private String userName;
    private int resellerId;
    private String dataScheme;

    public UserPasswordResetJob(String userName, int resellerId, String dataScheme) {
        super(new Params(1));
        this.userName = userName;
        this.resellerId = resellerId;
        this.dataScheme = dataScheme;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        ResultResponse response = ApiClient.getInstance().userPasswordReset(userName, resellerId, dataScheme+"://");
        EventBus.getDefault().post(response);
    }

    @Override
    protected void onCancel() {
        ResultResponse response = new ResultResponse();
        response.setStatus("error");
        EventBus.getDefault().post(response);
    }

    @Override
    protected int getRetryLimit() {
        return 2;
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        FlurryAgent.onError(UserPasswordResetJob.class.getSimpleName(), throwable.getMessage(), throwable);
        // With a limit of 2, a reported run count of 1 reruns the job, and a count of 2 posts the
        // error response and stops.
        if (getCurrentRunCount() < getRetryLimit()) {
            return true;
        } else {
            ResultResponse response = new ResultResponse();
            response.setStatus("error");
            EventBus.getDefault().post(response);
            return false;
        }
    }
}
