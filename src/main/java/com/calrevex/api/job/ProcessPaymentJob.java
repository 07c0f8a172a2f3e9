/*
 * Reports a completed in-app purchase to the server, then logs the stored account in again so its
 * status, session id, token and access list reflect the purchase. The finished run, a missing
 * account, a cancel and exhausted retries each post a ProcessPaymentResponse on EventBus; every
 * path except the finished run sets status "error". The app and details references are cleared on
 * each of these exits.
 */
package com.calrevex.api.job;

import android.text.TextUtils;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.flurry.android.FlurryAgent;
import com.calrevex.R;
import com.calrevex.VpnChatApp;
import com.calrevex.api.ApiClient;
import com.calrevex.api.model.Advertisement;
import com.calrevex.api.model.Chat;
import com.calrevex.api.model.User;
import com.calrevex.api.model.VpnChatStatus;
import com.calrevex.api.response.LoginResponse;
import com.calrevex.api.response.ProcessPaymentResponse;
import com.calrevex.db.DatabaseManager;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.List;

public final class ProcessPaymentJob extends Job {

    private VpnChatApp app;
    private TransactionDetails details;

    public ProcessPaymentJob(VpnChatApp app, TransactionDetails details) {
        super(new Params(2));
        this.app = app;
        this.details = details;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        User userAccount = app.getUserAccount();
        // Without a stored username there is nothing to credit, so an "error" response is posted
        // without contacting the server.
        if (userAccount == null || TextUtils.isEmpty(userAccount.getUsername())) {
            ProcessPaymentResponse paymentResponse = new ProcessPaymentResponse();
            paymentResponse.setStatus("error");
            EventBus.getDefault().post(paymentResponse);

            app = null;
            details = null;
            return;
        }
        String username = userAccount.getUsername();
        String packageName = app.getPackageName();
        ProcessPaymentResponse paymentResponse = ApiClient.getInstance().processPayment(username, packageName, details);
        // Only an "ok" status triggers the follow-up login; any other status reaches subscribers
        // unchanged.
        if ("ok".equals(paymentResponse.getStatus())) {
            // Re-authenticate so the account picks up the purchased access
            int resellerId = app.getResources().getInteger(R.integer.app_reseller_id);
            LoginResponse response = ApiClient.getInstance().userAuth(username, userAccount.getPassword(), resellerId);
            // Upper-casing maps the status onto enum names, for example "error" to ERROR. A string
            // with no matching constant makes valueOf throw, which sends the job to
            // shouldReRunOnThrowable.
            userAccount.setStatus(VpnChatStatus.valueOf(response.getStatus().toUpperCase()));
            if (userAccount.getStatus() != VpnChatStatus.ERROR) {
                userAccount.setSid(response.getSid());
                app.saveToken(response.getInappProductId(), response.getInAppProductExpires());
                List<Chat> access = response.getAccess();
                if (access != null && !access.isEmpty()) {
                    userAccount.setProfile(access.get(0).getProfile());
                    List<Advertisement> advertisementList = response.getAds();
                    DatabaseManager.getInstance().save(access, advertisementList);
                }
            }
            // The account is stored and billing flagged as updated whenever the payment was "ok",
            // even if the re-login returned ERROR.
            app.setUserAccount(userAccount);
            app.setBillingUpdated(true);
        }

        app = null;
        details = null;
        // Subscribers receive the payment response, not the login response.
        EventBus.getDefault().post(paymentResponse);
    }

    @Override
    protected int getRetryLimit() {
        return 2;
    }

    @Override
    protected void onCancel() {
        ProcessPaymentResponse paymentResponse = new ProcessPaymentResponse();
        paymentResponse.setStatus("error");
        EventBus.getDefault().post(paymentResponse);
        app = null;
        details = null;
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        FlurryAgent.onError(ProcessPaymentJob.class.getSimpleName(), throwable.getMessage(), throwable);
        // With a retry limit of 2, a reported run count of 1 reruns the job, while a count of 2
        // posts the "error" response and stops.
        if (getCurrentRunCount() < getRetryLimit()) {
            return true;
        } else {
            ProcessPaymentResponse paymentResponse = new ProcessPaymentResponse();
            paymentResponse.setStatus("error");
            EventBus.getDefault().post(paymentResponse);
            app = null;
            details = null;
            return false;
        }
    }
}
