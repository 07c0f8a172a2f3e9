/*
 * Shows the plan screen with month, quarter and year buttons and turns a tap into a Play billing
 * subscribe or purchase call. Prices come from the app's cached billing details, and a
 * GetBillingDetailsJob is queued when billing is ready but they are missing. The activity follows
 * the flow through EventBus events posted on the main thread. A BillingDetailsResponse fills the
 * prices, and ProductPurchased stores the token, consumes the purchase and queues a
 * ProcessPaymentJob. ProcessPaymentResponse refreshes the buttons and offers a retry dialog on
 * failure. It is registered on the bus only between onResume or onActivityResult and onPause, so
 * events posted while paused are not delivered here.
 */
package com.calrevex.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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

public final class ChoosePlanActivity extends ActionBarActivity implements View.OnClickListener, IVpnChatDialogCallbackHolder, IVpnChatDialogCallback {

    /**
     * These tags are attached to the buy buttons and serve two purposes: onClick builds product
     * ids from them, and updateButtons matches them against the stored token.
     */
    public static final String MONTH = "month";
    public static final String QUARTER = "quarter";
    public static final String YEAR = "year";

    private View layoutContent;
    private View layoutProgress;
    private TextView textLoading;

    /**
     * Holds the three buy buttons so updateButtons can loop over them together.
     */
    private HashSet<View> buttonsHash = new HashSet<>();

    private BillingProcessor billingProcessor;

    private CheckBox checkBox;

    private VpnChatApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_plan_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        int color = getResources().getColor(R.color.theme_secondary_primary_color);
        toolbar.setTitleTextColor(color);
        Drawable icon = getResources().getDrawable(R.drawable.ic_arrow_back).mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        layoutProgress = findViewById(R.id.layout_progress);
        layoutContent = findViewById(R.id.layout_content);
        textLoading = (TextView) findViewById(R.id.message);

        checkBox = (CheckBox) findViewById(R.id.check_subscription);

        // Each button's tag is its plan name, read back in onClick and updateButtons.
        View button = findViewById(R.id.button_buy_month);
        button.setOnClickListener(this);
        button.setTag(MONTH);
        buttonsHash.add(button);

        button = findViewById(R.id.button_buy_quarter);
        button.setOnClickListener(this);
        button.setTag(QUARTER);
        buttonsHash.add(button);

        button = findViewById(R.id.button_buy_year);
        button.setOnClickListener(this);
        button.setTag(YEAR);
        buttonsHash.add(button);

        View textSale = findViewById(R.id.txt_sale_quarter);
        // The 10 ms rotation with fillAfter keeps the sale label turned 45 degrees after it ends.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 45);
        rotateAnimation.setDuration(10);
        rotateAnimation.setFillAfter(true);
        textSale.startAnimation(rotateAnimation);
        // Posting defers the shift until after layout, when the view's width and height are known.
        textSale.post(new MoveRunnable(textSale));

        textSale = findViewById(R.id.txt_sale_year);
        rotateAnimation = new RotateAnimation(0, 45);
        rotateAnimation.setDuration(10);
        rotateAnimation.setFillAfter(true);
        textSale.startAnimation(rotateAnimation);
        textSale.post(new MoveRunnable(textSale));

        app = (VpnChatApp) getApplication();
        billingProcessor = app.getBillingProcessor();
        fillPrices();
        // Buttons reflect any purchase already saved by the app before prices or events arrive.
        updateButtons(app.getToken());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VpnChatApp app = (VpnChatApp) getApplication();
        EventBus eventBus = EventBus.getDefault();
        // onActivityResult runs before onResume, so registering here lets billing events raised
        // while handling the result, such as ProductPurchased, reach this activity.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // Pass on the activity result to the helper for handling
        if (data == null || !app.getBillingProcessor().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        FlurryAgent.onPageView();
        Tracker tracker = ((VpnChatApp) getApplication()).getTracker();
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // When billing is initialized and prices are cached, the content is shown at once. When
        // billing is initialized but prices are missing, a details job is queued and the loading
        // view waits for BillingDetailsResponse. When billing is not initialized, the loading view
        // waits for BillingInitialized or BillingError.
        if (billingProcessor.isInitialized()) {
            if (fillPrices()) {
                layoutContent.setVisibility(View.VISIBLE);
                layoutProgress.setVisibility(View.GONE);
                return;
            } else {
                app.getJobManager().addJob(new GetBillingDetailsJob(billingProcessor));
            }
        }
        layoutContent.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        textLoading.setText(R.string.message_loading);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After this, billing and payment events posted while the screen is hidden are not handled
        // here.
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(this);
    }

    /**
     * The checkbox picks both the product id prefix and the billing call. For example, the quarter
     * button with the box unchecked buys "payment_quarter" as a one-time purchase, and with it
     * checked subscribes to "sub_quarter".
     */
    @Override
    public void onClick(View view) {
        String productId;
        String type = view.getTag().toString();

        if (checkBox.isChecked()) {
            productId = "sub_" + type;
        } else {
            productId = "payment_" + type;
        }

        if (checkBox.isChecked()) {
            billingProcessor.subscribe(this, productId);
        } else {
            billingProcessor.purchase(this, productId);
        }
    }

    @Override
    public IVpnChatDialogCallback getMqDialogCallback() {
        return this;
    }

    @Override
    public void onClickDialogButton(String tag, IVpnChatDialogCallback.VpnChatDialogButtonType buttonType) {
        if (buttonType == IVpnChatDialogCallback.VpnChatDialogButtonType.POSITIVE) {
            TransactionDetails details = app.getTokenDetails(app.getToken());
            ProcessPaymentJob job = new ProcessPaymentJob(app, details);
            app.getJobManager().addJob(job);
        }
    }

    /**
     * Buttons and the checkbox are enabled only while no token is stored. A button is marked
     * selected when the token contains its tag. For example, token "sub_year" disables all three
     * and selects only the year button.
     */
    protected void updateButtons(String token) {
        boolean setEnabled = TextUtils.isEmpty(token);
        for (View button : buttonsHash) {
            String type = button.getTag().toString();
            boolean isSelected = token != null && token.contains(type);
            checkPurchaseOrSubscription(isSelected, button, setEnabled);
        }
        checkBox.setEnabled(setEnabled);
    }

    protected void checkPurchaseOrSubscription(boolean isSelected, View button, boolean setEnabled) {
        button.setSelected(isSelected);
        button.setEnabled(setEnabled);
        if (isSelected) {
            ((Button) button).setText(R.string.subscription_selected);
        } else {
            ((Button) button).setText(R.string.subscription_select);
        }
    }

    /**
     * Returns false, leaving the views untouched, unless a currency is known and none of the three
     * prices equals Float.MAX_VALUE. The currency of the month product is used for all three
     * plans.
     */
    protected boolean fillPrices() {
        float monthPrice = app.getInAppPurchasePrice(InAppPurchase.SUBSCRIPTION_MONTH);
        float quarterPrice = app.getInAppPurchasePrice(InAppPurchase.PAYMENT_QUARTER);
        float yearPrice = app.getInAppPurchasePrice(InAppPurchase.SUBSCRIPTION_YEAR);

        String currencyCode = app.getInAppPurchaseCurrency(InAppPurchase.SUBSCRIPTION_MONTH);

        if (!TextUtils.isEmpty(currencyCode) && Float.compare(monthPrice, Float.MAX_VALUE) != 0 && Float.compare(quarterPrice, Float.MAX_VALUE) != 0 &&
                Float.compare(yearPrice, Float.MAX_VALUE) != 0) {
            // An unrecognized currency code makes Currency.getInstance throw an
            // IllegalArgumentException.
            Currency currency = Currency.getInstance(currencyCode);
            currencyCode = currency.getSymbol(Locale.ENGLISH);
            // "#.##" keeps at most two decimals and drops trailing zeros. For example, 4.50 shows
            // as "4.5".
            DecimalFormat df = new DecimalFormat("#.##");
            TextView textView = (TextView) findViewById(R.id.txt_period_month);
            textView.setText(getString(R.string.ads_month_title, getString(R.string.ads_length_month)));
            textView = (TextView) findViewById(R.id.txt_price_month);
            textView.setText(df.format(monthPrice));
            textView = (TextView) findViewById(R.id.txt_currency_month);
            textView.setText(currencyCode);
            findViewById(R.id.txt_price_desc_month).setVisibility(View.INVISIBLE);

            textView = (TextView) findViewById(R.id.txt_period_quarter);
            textView.setText(getString(R.string.ads_month_title, getString(R.string.ads_length_quarter)));
            textView = (TextView) findViewById(R.id.txt_price_quarter);
            // The quarter and year cards show a per-month price, with the full price in the
            // description line. For example, a year price of 59.99 divided by 12 is 4.999…, which
            // formats as "5".
            textView.setText(df.format(quarterPrice / 3f));
            textView = (TextView) findViewById(R.id.txt_currency_quarter);
            textView.setText(currencyCode);
            textView = (TextView) findViewById(R.id.txt_price_desc_quarter);
            textView.setText(getString(R.string.ads_price_description, currencyCode, df.format(quarterPrice), getString(R.string.ads_price_sum_length_quarter)));

            textView = (TextView) findViewById(R.id.txt_period_year);
            textView.setText(getString(R.string.ads_month_title, getString(R.string.ads_length_year)));
            textView = (TextView) findViewById(R.id.txt_price_year);
            textView.setText(df.format(yearPrice / 12f));
            textView = (TextView) findViewById(R.id.txt_currency_year);
            textView.setText(currencyCode);
            textView = (TextView) findViewById(R.id.txt_price_desc_year);
            textView.setText(getString(R.string.ads_price_description, currencyCode, df.format(yearPrice), getString(R.string.ads_price_sum_length_year)));
            return true;
        }
        return false;
    }

    public void onEventMainThread(BillingDetailsResponse response) {
        // If any of the three SKU details is missing or the job failed, the screen closes with an
        // error toast instead of showing incomplete prices.
        if (response.getSkuDetailsMonth() == null || response.getSkuDetailsQuarter() == null || response.getSkuDetailsYear() == null || response.getThrowable() != null) {
            finish();
            Toast.makeText(this, R.string.payment_error_prices, Toast.LENGTH_LONG).show();
        } else {
            fillPrices();
            layoutContent.setVisibility(View.VISIBLE);
            layoutProgress.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(BillingError billingError) {
        // The content is shown again so the user can retry after the toast.
        layoutContent.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);

        String errorText;
        // error code 0 means billing initialization failed
        if (billingError.getErrorCode() == 0) {
            errorText = getString(R.string.payment_error_init, billingError.getThrowable().toString());
        } else {
            errorText = getString(R.string.payment_error, billingError.getThrowable().toString());
        }
        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
    }

    public void onEventMainThread(BillingInitialized billingInitialized) {
        layoutContent.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
    }

    /**
     * The purchased product id is saved as the token before the server call, so updateButtons
     * already treats it as owned when ProcessPaymentResponse arrives. The purchase is consumed
     * right after the details are saved, and the server job gets the same transaction details.
     */
    public void onEventMainThread(ProductPurchased purchased) {
        layoutContent.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        textLoading.setText(R.string.message_processing);

        String productId = purchased.getProductId();
        app.saveToken(productId, -1L);
        app.saveTokenDetails(productId, purchased.getTransactionDetails());
        billingProcessor.consumePurchase(productId);

        ProcessPaymentJob job = new ProcessPaymentJob(app, purchased.getTransactionDetails());
        app.getJobManager().addJob(job);
    }

    public void onEventMainThread(ProcessPaymentResponse response) {
        layoutContent.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
        updateButtons(app.getToken());

        // Any status other than "ok" offers a retry. Removing an existing "retry" fragment in the
        // same transaction keeps a second failure from stacking two dialogs.
        if (!"ok".equals(response.getStatus())) {
            VpnChatTwoButtonsDialogFragment fragment = VpnChatTwoButtonsDialogFragment.newInstance(getString(R.string.title_subscription),
                    getString(R.string.dlg_payment_error_message), getString(R.string.retry), getString(R.string.cancel));

            FragmentManager fm = getSupportFragmentManager();
            Fragment oldFragment = fm.findFragmentByTag("retry");
            FragmentTransaction transaction = fm.beginTransaction();
            if (oldFragment != null) {
                transaction.remove(oldFragment);
            }
            fragment.show(transaction, "retry");
        }
    }

    /**
     * Shifts a rotated sale label right by a quarter of its width and up by one and a half times
     * its height. For example, an 80×20 view moves by 20 and −30 pixels. The width division is
     * integer division. The view reference is cleared after the single run.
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
            view = null;
        }
    }
}
