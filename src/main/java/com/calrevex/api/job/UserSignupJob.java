/*
 * Registers a new account on the server and posts the RegisterResponse on EventBus. When the job
 * is cancelled or the retry limit is reached, it posts a RegisterResponse holding a newly
 * constructed RegisterResponseFail instead. No message is added to that result here, so
 * subscribers get a failure without a server answer.
 */
package com.calrevex.api.job;

import com.flurry.android.FlurryAgent;
import com.calrevex.api.ApiClient;
import com.calrevex.api.response.RegisterResponse;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public final class UserSignupJob extends Job {

    private String userName;
    private String password;
    private String email;
    private int resellerId;

    public UserSignupJob(String userName, String password, String email, int resellerId) {
        super(new Params(1));
        this.userName = userName;
        this.password = password;
        this.email = email;
        this.resellerId = resellerId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        RegisterResponse response = ApiClient.getInstance().userSignUp(userName, password, email, resellerId);
        EventBus.getDefault().post(response);
    }

    @Override
    protected void onCancel() {
        // The same failure shape is built here and in shouldReRunOnThrowable, so subscribers
        // handle cancellation and exhausted retries alike.
        RegisterResponse response = new RegisterResponse();
        RegisterResponse.RegisterResponseFail result = new RegisterResponse.RegisterResponseFail();
        response.setResult(result);

        EventBus.getDefault().post(response);
    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        FlurryAgent.onError(UserSignupJob.class.getSimpleName(), throwable.getMessage(), throwable);
        // With a limit of 3, reported run counts 1 and 2 rerun the job, and a count of 3 posts the
        // failure response and stops.
        if (getCurrentRunCount() < getRetryLimit()) {
            return true;
        } else {
            RegisterResponse response = new RegisterResponse();
            RegisterResponse.RegisterResponseFail result = new RegisterResponse.RegisterResponseFail();
            response.setResult(result);

            EventBus.getDefault().post(response);
            return false;
        }
    }
}
