/*
 * Downloads the OpenVPN config for one server on the job queue and turns it into a VPN profile
 * using the stored account's VPN login and password. It then posts the resulting Config on
 * EventBus. Failures are posted as an Error tagged with the Config class name and are not retried.
 */
package com.calrevex.api.job;

import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.calrevex.VpnChatApp;
import com.calrevex.api.ApiClient;
import com.calrevex.api.model.Config;
import com.calrevex.api.model.User;
import com.calrevex.vpn.VpnController;
import com.calrevex.vpn.VpnProfile;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public final class DownloadOpenVpnConfigJob extends Job {

    private long id;
    private VpnChatApp app;

    public DownloadOpenVpnConfigJob(long id, VpnChatApp app) {
        super(new Params(2));
        this.id = id;
        this.app = app;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        String configStr = ApiClient.getInstance().downloadOpenVpnConfig(id);
        Config config = new Config(configStr);
        // A null or empty body still posts a Config, only without a profile attached, so
        // subscribers have to check for one.
        if(!TextUtils.isEmpty(configStr)) {
            User user = app.getUserAccount();
            VpnProfile profile = VpnController.getInstance(app)
                    .initConfig(app, user.getVpnLogin(), user.getVpnPassword(), configStr);
            config.setVpnProfile(profile);
        }
        EventBus.getDefault().post(config);
        // Dropping the app reference after posting keeps the finished job from holding the
        // application.
        app = null;
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        FlurryAgent.onError(DownloadOpenVpnConfigJob.class.getSimpleName(), throwable.getMessage(), throwable);
        com.calrevex.api.model.Error errorEvent = new com.calrevex.api.model.Error(throwable);
        errorEvent.setResponseClass(Config.class.getSimpleName());
        EventBus.getDefault().post(errorEvent);
        app = null;
        // Returning false ends the job after its first failure.
        return false;
    }
}
