/*
 * Screen for choosing a month, quarter or year plan. Each buy button carries its period as a tag.
 * A click turns that tag into a product id and starts a subscription or a one-time purchase
 * through the billing processor. Prices come from the application; when they are missing, a job
 * fetches them. Billing results arrive as EventBus events, handled only between onResume and
 * onPause. A purchase is stored as the token, consumed and sent to a payment job, and a failed
 * response offers a retry dialog whose positive button reruns that job.
 */
package com.calrevex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.nineoldandroids.view.ViewHelper;
import com.calrevex.R;
import com.calrevex.VpnChatApp;
import com.calrevex.api.job.ProcessPaymentJob;
import com.calrevex.api.response.ProcessPaymentResponse;
import com.calrevex.ui.dialog.IVpnChatDialogCallback;
import com.calrevex.ui.dialog.IVpnChatDialogCallbackHolder;
import com.calrevex.ui.dialog.VpnChatTwoButtonsDialogFragment;
import com.calrevex.utils.billing.InAppPurchase;
import com.calrevex.utils.event.BillingDetailsResponse;
import com.calrevex.utils.event.BillingError;
import com.calrevex.utils.event.BillingInitialized;
import com.calrevex.utils.event.ProductPurchased;
import com.calrevex.utils.job.GetBillingDetailsJob;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;

public final class ChoosePlanFragment extends Fragment implements View.OnClickListener, IVpnChatDialogCallbackHolder, IVpnChatDialogCallback {

    public static final String MONTH = "month";
    public static final String QUARTER = "quarter";
    public static final String YEAR = "year";

    private BillingProcessor billingProcessor;
    private VpnChatApp app;
    /**
     * Holds the three buy buttons that updateButtons walks. HashSet iteration order is
     * unspecified, but each button is handled independently.
     */
    private HashSet<View> buttonsHash = new HashSet<View>();
    /**
     * layoutProgress and layoutContent are toggled as a pair, so exactly one of them is visible at
     * a time.
     */
    private View layoutProgress;
    private View layoutContent;
    private TextView textLoading;
    private CheckBox checkBox;

    /**
     * Each tag set here does double duty: it is the suffix of the product id and the substring
     * matched against the saved token.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.choose_plan_fragment, container, false);

        layoutProgress = view.findViewById(R.id.layout_progress);
        layoutContent = view.findViewById(R.id.layout_content);
        textLoading = (TextView) view.findViewById(R.id.message);
        checkBox = (CheckBox) view.findViewById(R.id.check_subscription);
        View button = view.findViewById(R.id.button_buy_month);
        button.setOnClickListener(this);
        button.setTag(MONTH);
        buttonsHash.add(button);

        button = view.findViewById(R.id.button_buy_quarter);
        button.setOnClickListener(this);
        button.setTag(QUARTER);
        buttonsHash.add(button);

        button = view.findViewById(R.id.button_buy_year);
        button.setOnClickListener(this);
        button.setTag(YEAR);
        buttonsHash.add(button);


        View viewSale = view.findViewById(R.id.txt_sale_quarter);
        // A 45-degree rotation with fillAfter keeps the sale badge tilted once the 10 ms animation
        // ends.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 45);
        rotateAnimation.setDuration(10);
        rotateAnimation.setFillAfter(true);
        viewSale.startAnimation(rotateAnimation);

        // Posting defers the offset until after layout, when width and height are known. Before
        // layout both would read 0.
        viewSale.post(new MoveRunnable(viewSale));

        viewSale = view.findViewById(R.id.txt_sale_year);
        rotateAnimation = new RotateAnimation(0, 45);
        rotateAnimation.setDuration(10);
        rotateAnimation.setFillAfter(true);
        viewSale.startAnimation(rotateAnimation);

        viewSale.post(new MoveRunnable(viewSale));

        return view;
    }

    /**
     * Buttons and the checkbox are enabled only while no token is saved. A button is marked paid
     * when the token contains its tag. Example: token "sub_year" selects the year button and
     * disables all three buttons and the checkbox. A null token enables everything and marks
     * nothing paid.
     */
    protected void updateButtons(String token) {
        final boolean isEnabled = TextUtils.isEmpty(token);

        for (View button : buttonsHash) {
            final String tag = button.getTag().toString();
            final boolean isPaid = token != null && token.contains(tag);
            checkPurchaseOrSubscription(isPaid, button, isEnabled);
        }

        checkBox.setEnabled(isEnabled);
    }

    /**
     * The selected state and the label together show the paid plan.
     */
    protected void checkPurchaseOrSubscription(boolean isPaid, View button, boolean isEnabled) {
        button.setSelected(isPaid);
        button.setEnabled(isEnabled);
        if (isPaid) {
            ((Button) button).setText(R.string.subscription_selected);
        }
        else {
            ((Button) button).setText(R.string.subscription_select);
        }
    }

    /**
     * onActivityCreated runs after onCreateView, so getView inside fillPrices already returns the
     * inflated layout.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (VpnChatApp) getActivity().getApplication();
        billingProcessor = app.getBillingProcessor();
        fillPrices();

        updateButtons(app.getToken());
    }

    /**
     * Example: tag "month" with the checkbox ticked gives "sub_month" via subscribe. With it
     * unticked the result is "payment_month" via purchase.
     */
    @Override
    public void onClick(View v) {
        final String tag = v.getTag().toString();
        final String productToken;

        if (checkBox.isChecked()) {
            productToken = "sub_" + tag;
        }
        else {
            productToken = "payment_" + tag;
        }

        if (checkBox.isChecked()) {
            billingProcessor.subscribe(getActivity(), productToken);
        }
        else {
            billingProcessor.purchase(getActivity(), productToken);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to the billing processor so it can complete the purchase flow.
        billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so events posted while the fragment
        // is paused are not delivered here.
        EventBus.getDefault().register(this);

        // There are three outcomes. If the processor is initialized and prices are known, content
        // shows. If it is initialized but prices are missing, a details job is queued and the
        // spinner shows. If it is not initialized, the spinner waits for BillingInitialized or
        // BillingError.
        if (billingProcessor.isInitialized()) {
            final boolean isFilled = fillPrices();
            if (isFilled) {
                layoutContent.setVisibility(View.VISIBLE);
                layoutProgress.setVisibility(View.GONE);
            }
            else {
                app.getJobManager().addJob(new GetBillingDetailsJob(billingProcessor));
                layoutContent.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                textLoading.setText(R.string.message_loading);
            }
        }
        else {
            layoutContent.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
            textLoading.setText(R.string.message_loading);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returning itself lets the retry dialog, shown through the child fragment manager, find this
     * fragment as its parent in onAttach, unless the activity also implements the holder.
     */
    @Override
    public IVpnChatDialogCallback getMqDialogCallback() {
        return this;
    }

    @Override
    public void onClickDialogButton(String tag, VpnChatDialogButtonType buttonType) {
        if (buttonType == VpnChatDialogButtonType.POSITIVE) {
            final TransactionDetails details = app.getTokenDetails(app.getToken());
            final ProcessPaymentJob paymentJob = new ProcessPaymentJob(app, details);
            app.getJobManager().addJob(paymentJob);
        }
    }

    /**
     * Float.MAX_VALUE marks an unknown price. The currency of the monthly subscription is used for
     * all three plans. Quarter and year are shown per month: a quarter price of 9.00 shows "3",
     * and a year price of 47.99 gives 3.999…, shown as "4". Returns false, touching no views, when
     * any price or the currency is missing.
     */
    protected boolean fillPrices() {
        final View view = getView();

        final float priceMonth = app.getInAppPurchasePrice(InAppPurchase.SUBSCRIPTION_MONTH);
        final float priceQuarter = app.getInAppPurchasePrice(InAppPurchase.PAYMENT_QUARTER);
        final float priceYear = app.getInAppPurchasePrice(InAppPurchase.SUBSCRIPTION_YEAR);
        final String currencyStr = app.getInAppPurchaseCurrency(InAppPurchase.SUBSCRIPTION_MONTH);

        boolean isFilled;

        if (!TextUtils.isEmpty(currencyStr) &&
                Float.compare(priceMonth, Float.MAX_VALUE) != 0 &&
                Float.compare(priceQuarter, Float.MAX_VALUE) != 0 &&
                Float.compare(priceYear, Float.MAX_VALUE) != 0) {

            // Currency.getInstance throws IllegalArgumentException for a code it does not
            // recognise.
            final Currency currency = Currency.getInstance(currencyStr);
            final String currencySymbol = currency.getSymbol(Locale.ENGLISH);

            // "#.##" keeps at most two decimals and drops trailing zeros, so 3.50 prints as "3.5".
            final DecimalFormat decimalFormat = new DecimalFormat("#.##");

            ((TextView) view.findViewById(R.id.txt_period_month)).setText(getString(R.string.ads_month_title, getString(R.string.ads_length_month)));
            ((TextView) view.findViewById(R.id.txt_price_month)).setText(decimalFormat.format(priceMonth));
            ((TextView) view.findViewById(R.id.txt_currency_month)).setText(currencySymbol);
            // The monthly plan has no total line. INVISIBLE hides the description while keeping
            // its space, so the three cards stay aligned.
            view.findViewById(R.id.txt_price_desc_month).setVisibility(View.INVISIBLE);


            ((TextView) view.findViewById(R.id.txt_period_quarter)).setText(getString(R.string.ads_month_title, getString(R.string.ads_length_quarter)));
            ((TextView) view.findViewById(R.id.txt_price_quarter)).setText(decimalFormat.format(priceQuarter / 3f));
            ((TextView) view.findViewById(R.id.txt_currency_quarter)).setText(currencySymbol);
            ((TextView) view.findViewById(R.id.txt_price_desc_quarter)).setText(
                    getString(R.string.ads_price_description, currencySymbol,
                            decimalFormat.format(priceQuarter), getString(R.string.ads_price_sum_length_quarter)));

            ((TextView) view.findViewById(R.id.txt_period_year)).setText(getString(R.string.ads_month_title, getString(R.string.ads_length_year)));
            ((TextView) view.findViewById(R.id.txt_price_year)).setText(decimalFormat.format(priceYear / 12f));
            ((TextView) view.findViewById(R.id.txt_currency_year)).setText(currencySymbol);
            ((TextView) view.findViewById(R.id.txt_price_desc_year)).setText(
                    getString(R.string.ads_price_description, currencySymbol,
                            decimalFormat.format(priceYear), getString(R.string.ads_price_sum_length_year)));

            isFilled = true;
        }
        else {
            isFilled = false; //need update prices
        }

        return isFilled;
    }

    /**
     * The prices are filled only when all three SKU details are present and no throwable is
     * attached. Otherwise the screen is closed and the price error is toasted.
     */
    public void onEventMainThread(BillingDetailsResponse response) {
        if (response.getSkuDetailsMonth() != null && response.getSkuDetailsQuarter() != null
                && response.getSkuDetailsYear() != null && response.getThrowable() == null) {
            fillPrices();
        }
        else {
            getActivity().finish();
            Toast.makeText(getActivity(), R.string.payment_error_prices, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Content is shown again so the user can retry. Error code 0 selects the initialization
     * message; any other code selects the generic payment message. Both include the throwable's
     * text.
     */
    public void onEventMainThread(BillingError error) {
        layoutContent.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);

        String message;
        if (error.getErrorCode() == 0) {
            message = getString(R.string.payment_error_init, error.getThrowable().toString());
        }
        else {
            message = getString(R.string.payment_error, error.getThrowable().toString());
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    public void onEventMainThread(BillingInitialized billingInitialized) {
        layoutContent.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
    }

    /**
     * The product id and its transaction details are saved before the payment job runs, so a later
     * retry can reload them through app.getToken().
     */
    public void onEventMainThread(ProductPurchased purchased) {
        layoutContent.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        textLoading.setText(R.string.message_processing);

        final String productId = purchased.getProductId();

        app.saveToken(productId, -1L);
        app.saveTokenDetails(productId, purchased.getTransactionDetails());

        // The purchase is consumed before the server job is queued.
        billingProcessor.consumePurchase(productId);
        final ProcessPaymentJob paymentJob = new ProcessPaymentJob(app, purchased.getTransactionDetails());
        app.getJobManager().addJob(paymentJob);
    }

    /**
     * The buttons are refreshed from the saved token. Any status other than "ok", including null,
     * raises the retry dialog.
     */
    public void onEventMainThread(ProcessPaymentResponse response) {
        layoutContent.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
        updateButtons(app.getToken());

        if (!"ok".equals(response.getStatus())) {
            final VpnChatTwoButtonsDialogFragment dialogFragment = VpnChatTwoButtonsDialogFragment.newInstance(getString(R.string.title_subscription),
                    getString(R.string.dlg_payment_error_message), getString(R.string.retry), getString(R.string.cancel));
            final FragmentManager fragmentManager = getChildFragmentManager();
            final Fragment fragment = fragmentManager.findFragmentByTag("retry");
            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            // A retry dialog already shown is removed in the same transaction, so at most one
            // remains.
            if (fragment != null) {
                transaction.remove(fragment);
            }
            dialogFragment.show(transaction, "retry");
        }
    }

    /**
     * Shifts a sale badge right by a quarter of its width and up by one and a half of its height.
     * For an 80×20 view that is +20 and −30 with integer division.
     */
    private static final class MoveRunnable implements Runnable {
        private View view;

        private MoveRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            ViewHelper.setTranslationX(view, view.getWidth() / 4);
            ViewHelper.setTranslationY(view, -view.getHeight() * 3 / 2);
            // Dropping the reference after the single run keeps the runnable from holding the
            // view.
            view = null;
        }
    }
}
