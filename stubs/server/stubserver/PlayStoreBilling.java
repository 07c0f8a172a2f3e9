/*
 * Stand-in for the Play Store's in-app billing service (IInAppBillingService, API version 3+), which
 * anjlab's BillingProcessor binds. It lists the app's five products with prices, owns no purchases,
 * and answers every purchase unpaid (RESPONSE_CODE 6, no BUY_INTENT).
 */
package stubserver;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The Play Store's billing service as the app's billing library sees it. */
public class PlayStoreBilling extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;
    private static final int ITEM_NOT_OWNED = 8;

    /** productId, type, price in micros (USD), title, subscription period. */
    private static final String[][] PRODUCTS = {
            {"payment_month", "inapp", "5990000", "VPN for one month", ""},
            {"payment_quarter", "inapp", "11990000", "VPN for three months", ""},
            {"payment_year", "inapp", "44990000", "VPN for one year", ""},
            {"sub_month", "subs", "4990000", "Monthly VPN subscription", "P1M"},
            {"sub_year", "subs", "39990000", "Yearly VPN subscription", "P1Y"},
    };

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> wanted = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        // Products come from the fixed table above, whereas the Play Store reads them from the
        // products set up for the app in the store.
        for (String[] p : PRODUCTS) {
            if (wanted != null && wanted.contains(p[0]) && p[1].equals(type)) {
                long micros = Long.parseLong(p[2]);
                JsonObject o = new JsonObject();
                o.addProperty("productId", p[0]);
                o.addProperty("type", p[1]);
                // Always US dollars as "$5.99", whereas the Play Store formats the price in the
                // buyer's own currency and locale.
                o.addProperty("price", String.format(Locale.US, "$%.2f", micros / 1e6));
                o.addProperty("price_amount_micros", micros);
                o.addProperty("price_currency_code", "USD");
                o.addProperty("title", p[3]);
                o.addProperty("description", p[3] + ": secure VPN access to every server.");
                if (!p[4].isEmpty()) {
                    o.addProperty("subscriptionPeriod", p[4]);
                }
                details.add(o.toString());
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** Nothing is owned. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    /** Every purchase is answered unpaid. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(ERROR);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return response(ERROR);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return response(ERROR);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Always ITEM_NOT_OWNED, as nothing is ever bought here; the Play Store consumes an owned
        // purchase and answers 0.
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return OK;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
