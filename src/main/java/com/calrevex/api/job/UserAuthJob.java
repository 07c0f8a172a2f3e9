/*
 * Logs in with the given credentials and merges the server's answer into the stored account. This
 * sets the status, session id, VPN login and password, and purchase token, and saves the access
 * and ad lists to the database. On a login with access and no saved server, it also chooses a
 * default VPN server and stores it under SELECTED_SERVER_ID. A LoginResponse is posted when the
 * run finishes, on cancel and when retries run out; the last two use a built response carrying a
 * localized message in its fail result.
 */
package com.calrevex.api.job;

import com.flurry.android.FlurryAgent;
import com.calrevex.R;
import com.calrevex.VpnChatApp;
import com.calrevex.api.ApiClient;
import com.calrevex.api.model.Advertisement;
import com.calrevex.api.model.Chat;
import com.calrevex.api.model.User;
import com.calrevex.api.model.VpnChatStatus;
import com.calrevex.api.model.VpnServer;
import com.calrevex.api.response.LoginResponse;
import com.calrevex.db.DatabaseManager;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.List;

public final class UserAuthJob extends Job {

    private String userName;
    private String password;
    private VpnChatApp app;

    public UserAuthJob(String userName, String password, VpnChatApp app) {
        super(new Params(1));
        this.userName = userName;
        this.password = password;
        this.app = app;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        int resellerId = app.getResources().getInteger(R.integer.app_reseller_id);
        LoginResponse response = ApiClient.getInstance().userAuth(userName, password, resellerId);
        User user = app.getUserAccount();
        // A null response or status leaves the user's previous status unchanged.
        if(response != null && response.getStatus() != null) {
            // For example, "error" maps to VpnChatStatus.ERROR. A string with no matching constant
            // makes valueOf throw, which hands the job to shouldReRunOnThrowable.
            user.setStatus(VpnChatStatus.valueOf(response.getStatus().toUpperCase()));
        }
        if (response != null && user.getStatus() != VpnChatStatus.ERROR) {
            user.setSid(response.getSid());
            // The VPN servers take the account's own credentials.
            user.setVpnLogin(userName);
            user.setVpnPassword(password);
            app.saveToken(response.getInappProductId(), response.getInAppProductExpires());

            List<Chat> access = response.getAccess();
            if (access != null && !access.isEmpty()) {
                user.setProfile(access.get(0).getProfile());
                long serverId = app.getProperties().getLongProperty("SELECTED_SERVER_ID", -1L);
                // No server chosen yet: pick the first available one
                boolean isNeedSaveServer = (serverId == -1L);
                // Lets subscribers know whether a server was chosen for them during this login.
                response.setNeedActivate(isNeedSaveServer);
                List<Advertisement> advertisementList = response.getAds();
                DatabaseManager.getInstance().save(access, advertisementList);
                if(isNeedSaveServer) {
                    // Each chat that lists servers overwrites serverId, so the last such chat
                    // wins: chats with servers [5, 6], [] and [9] leave 9. If no chat lists a
                    // server, -1 is stored.
                    for (Chat chat : access) {
                        List<VpnServer> accessList = chat.getConfigList();
                        if (accessList != null && !accessList.isEmpty()) {
                            serverId = accessList.get(0).getId();
                        }
                    }
                }

                if(isNeedSaveServer) {
                    app.getProperties().saveProperty("SELECTED_SERVER_ID", serverId);
                }
            }
        }

        app.setUserAccount(user);
        // With no server answer, a failure response carrying the login-failed message is built so
        // subscribers still receive a LoginResponse.
        if (response == null) {
            response = new LoginResponse();
            response.setAccess(null);
            LoginResponse.LoginResponseFail result = new LoginResponse.LoginResponseFail();
            result.getSubmit().add(app.getString(R.string.error_login_failed));
            response.setResult(result);
        }
        app = null;
        EventBus.getDefault().post(response);
    }

    @Override
    protected void onCancel() {
        LoginResponse response = new LoginResponse();
        response.setAccess(null);
        LoginResponse.LoginResponseFail result = new LoginResponse.LoginResponseFail();
        result.getSubmit().add(app.getString(R.string.error_generic_message));
        response.setResult(result);

        EventBus.getDefault().post(response);
        app = null;
    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        FlurryAgent.onError(UserAuthJob.class.getSimpleName(), throwable.getMessage(), throwable);
        // With a limit of 3, reported run counts 1 and 2 rerun the job, and a count of 3 posts a
        // generic-error LoginResponse and stops.
        if (getCurrentRunCount() < getRetryLimit()) {
            return true;
        } else {
            LoginResponse response = new LoginResponse();
            response.setAccess(null);
            LoginResponse.LoginResponseFail result = new LoginResponse.LoginResponseFail();
            result.getSubmit().add(app.getString(R.string.error_generic_message));
            response.setResult(result);

            EventBus.getDefault().post(response);
            app = null;
            return false;
        }
    }
}
