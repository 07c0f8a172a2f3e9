package com.calrevex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.path.android.jobqueue.JobManager;
import com.calrevex.api.model.User;
import com.calrevex.chat.ChatService;
import com.calrevex.db.DatabaseManager;
import com.calrevex.utils.CacheUtils;
import com.calrevex.utils.billing.InAppPurchase;
import com.calrevex.utils.event.BillingDetailsResponse;
import com.calrevex.utils.event.BillingError;
import com.calrevex.utils.event.BillingInitialized;
import com.calrevex.utils.event.ProductPurchased;
import com.calrevex.vpn.core.VpnStatus;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;

/**
 * The application object. It sets up the database, the job queue, billing, the image loader and the
 * saved properties, keeps the signed-in account (written to a file, so it survives a restart) and
 * follows the tunnel state. It is also the billing handler: billing callbacks are posted on EventBus.
 */
public final class VpnChatApp extends Application implements BillingProcessor.IBillingHandler, VpnStatus.StateListener {

    private static final String USER_FILE = "user_account";
    private static final String TOKEN = "TOKEN";
    private static final String TOKEN_EXPIRES = "TOKEN_EXPIRES";

    private User userAccount;
    private VpnChatPropertiesController properties;
    private JobManager jobManager;
    private BillingProcessor billingProcessor;
    private Tracker tracker;

    /**
     * Store listing details by product id, filled from what GetBillingDetailsJob fetched.
     */
    private final HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    private final HashMap<String, TransactionDetails> tokenDetails = new HashMap<>();

    private volatile boolean billingUpdated;
    private volatile boolean connected;

    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseManager.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        properties = new VpnChatPropertiesController(this);
        userAccount = (User) CacheUtils.readDataObjectFromCacheDir(getFilesDir(), USER_FILE);
        jobManager = new JobManager(this);
        tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        EventBus.getDefault().register(this);
        VpnStatus.addStateListener(this);
        // No licence key is given, so the library makes no signature check of its own.
        billingProcessor = new BillingProcessor(this, null, this);
    }

    public synchronized User getUserAccount() {
        return userAccount;
    }

    public synchronized void setUserAccount(User user) {
        userAccount = user;
        CacheUtils.writeDataObjectToCacheDir(getFilesDir(), user, USER_FILE);
    }

    /**
     * Forgets the account with its stored access list and ads, and stops the chat link.
     */
    public synchronized void removeUserAccount() {
        userAccount = null;
        new File(getFilesDir(), USER_FILE).delete();
        DatabaseManager.getInstance().clear();
        startService(new Intent(this, ChatService.class).setAction(ChatService.ACTION_STOP_CHAT));
    }

    /**
     * Starts the chat link for the signed-in account.
     */
    public void syncData() {
        startService(new Intent(this, ChatService.class).setAction(ChatService.ACTION_START_CHAT));
    }

    public VpnChatPropertiesController getProperties() {
        return properties;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Float.MAX_VALUE while the store has not told the price.
     */
    public float getInAppPurchasePrice(InAppPurchase purchase) {
        SkuDetails details = getSkuDetails(purchase);
        return details == null || details.priceValue == null ? Float.MAX_VALUE : details.priceValue.floatValue();
    }

    public String getInAppPurchaseCurrency(InAppPurchase purchase) {
        SkuDetails details = getSkuDetails(purchase);
        return details == null ? null : details.currency;
    }

    private SkuDetails getSkuDetails(InAppPurchase purchase) {
        synchronized (skuDetails) {
            return skuDetails.get(purchase.getProductId());
        }
    }

    /**
     * Keeps the details GetBillingDetailsJob fetched. Runs on the posting thread, so the prices are
     * known before the screens get the same event on the main thread.
     */
    public void onEvent(BillingDetailsResponse response) {
        synchronized (skuDetails) {
            for (SkuDetails details : new SkuDetails[]{response.getSkuDetailsMonth(),
                    response.getSkuDetailsQuarter(), response.getSkuDetailsYear()}) {
                if (details != null) {
                    skuDetails.put(details.productId, details);
                }
            }
        }
    }

    /**
     * The plan token is the product id of the plan the account holds; a null token removes it.
     */
    public String getToken() {
        return properties.getStringProperty(TOKEN);
    }

    public void saveToken(String token, long expires) {
        properties.saveProperty(TOKEN, token);
        properties.saveProperty(TOKEN_EXPIRES, expires);
        properties.save(this);
    }

    public TransactionDetails getTokenDetails(String token) {
        synchronized (tokenDetails) {
            return tokenDetails.get(token);
        }
    }

    public void saveTokenDetails(String token, TransactionDetails details) {
        synchronized (tokenDetails) {
            tokenDetails.put(token, details);
        }
    }

    public boolean isBillingUpdated() {
        return billingUpdated;
    }

    public void setBillingUpdated(boolean billingUpdated) {
        this.billingUpdated = billingUpdated;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while the tunnel is up.
     */
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        connected = level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        EventBus.getDefault().post(new ProductPurchased(productId, details));
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        EventBus.getDefault().post(new BillingError(errorCode, error));
    }

    @Override
    public void onBillingInitialized() {
        EventBus.getDefault().post(new BillingInitialized());
    }
}
