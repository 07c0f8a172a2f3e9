/*
 * Reads three store listings on the job queue's worker thread and hands them to the screens
 * through EventBus. onRun asks the BillingProcessor for the month and year subscription listings
 * and the quarter one-time purchase listing, drops its processor reference, then posts one
 * BillingDetailsResponse. If any call throws, shouldReRunOnThrowable reports to Flurry, posts a
 * response holding the throwable and drops the reference too.
 */
package com.calrevex.utils.job;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.calrevex.utils.billing.InAppPurchase;
import com.calrevex.utils.event.BillingDetailsResponse;
import com.flurry.android.FlurryAgent;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

/**
 * Fetches the store listing of the month subscription, the quarter payment and the year
 * subscription and posts them as one BillingDetailsResponse. A failure posts a response holding
 * only the throwable and is not retried.
 */
public final class GetBillingDetailsJob extends Job {

    private BillingProcessor billingProcessor;

    public GetBillingDetailsJob(BillingProcessor billingProcessor) {
        // Params(1) sets this job's queue priority; StopVpnJob uses 2.
        super(new Params(1));
        this.billingProcessor = billingProcessor;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        SkuDetails month = billingProcessor.getSubscriptionListingDetails(
                InAppPurchase.SUBSCRIPTION_MONTH.getProductId());
        // The quarter product is a one-time purchase, so it goes through the purchase listing call
        // rather than the subscription one.
        SkuDetails quarter = billingProcessor.getPurchaseListingDetails(
                InAppPurchase.PAYMENT_QUARTER.getProductId());
        SkuDetails year = billingProcessor.getSubscriptionListingDetails(
                InAppPurchase.SUBSCRIPTION_YEAR.getProductId());
        // Cleared before posting, so the job holds no processor once its result is out.
        billingProcessor = null;
        EventBus.getDefault().post(new BillingDetailsResponse(month, quarter, year));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        FlurryAgent.onError(GetBillingDetailsJob.class.getSimpleName(), throwable.getMessage(), throwable);
        EventBus.getDefault().post(new BillingDetailsResponse(throwable));
        billingProcessor = null;
        // False ends the job after the failure response has been posted.
        return false;
    }
}
