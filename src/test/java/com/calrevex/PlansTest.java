/*
 * Tests the plan screen reached from the map's advertisement. The store's billing service is a
 * PlayStoreBilling object, and payments are judged by a ServerReplacement. connectStore hands a
 * store object to every billing connection the app has bound, so overriding one of its methods
 * changes what the app sees from the store. replaceServer installs a server that records each
 * purchase token it is asked to accept and answers with a fixed verdict; defaultServer puts the
 * default back only after such a swap. purchase delivers a purchase straight to the app's billing
 * handler.
 */
package com.calrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.calrevex.ui.WelcomeActivity;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import stubserver.PlayStoreBilling;
import stubserver.ServerReplacement;

public class PlansTest extends Hosted {

    /** Purchase tokens the server was asked to accept. */
    private final List<String> reported = Collections.synchronizedList(new ArrayList<>());
    private boolean serverReplaced;

    @After
    public void defaultServer() {
        if (serverReplaced) {
            Host.replaceServer(new ServerReplacement(Host.apiPort(), Host.chatPort()));
        }
    }

    @Test
    public void adOpensPlansWithPricesAndTheStoreAnswersBuyingUnpaid() {
        List<String> asked = new ArrayList<>();
        // Records each buy request as its type and product, then lets the store answer as usual.
        connectStore(new PlayStoreBilling() {
            @Override
            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
                asked.add(type + " " + sku);
                return super.getBuyIntent(api, pkg, sku, type, payload);
            }
        });
        openPlans();
        String screen = host.screen();
        // Per month: sub_month 4.99, payment_quarter 11.99 / 3, sub_year 39.99 / 12; then the full prices.
        for (String line : new String[]{"1 month plan", "text: 4.99", "text: 4\n", "$ 11.99 for 3 months",
                "text: 3.33", "$ 39.99 for 12 months"}) {
            // Example: 39.99 / 12 = 3.3325, which is shown as 3.33.
            assertTrue(screen, screen.contains(line));
        }

        host.click(R.id.button_buy_quarter);
        host.click(R.id.check_subscription);
        host.click(R.id.button_buy_year);
        // The recorded types show the quarter bought as a one-time purchase and the year as a
        // subscription.
        assertEquals(Arrays.asList("inapp payment_quarter", "subs sub_year"), asked);
        // The store's default buy answer completes no payment, so the app shows its payment error
        // toast.
        assertTrue(host.screen(), host.screen().contains("== toast: Payment error: "));
    }

    @Test
    public void noPricesFromTheStoreClosesThePlanScreen() {
        connectStore(new PlayStoreBilling() {
            @Override
            public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
                // The listing request is passed on with no product list, so no prices come back.
                return super.getSkuDetails(api, pkg, type, null);
            }
        });
        signInToMap(1);
        host.awaitText("image: Advertisement");
        host.clickText("Advertisement");
        host.await("the map again", () -> host.top() instanceof WelcomeActivity);
        assertTrue(host.screen(), host.screen().contains("== toast: Prices are not available right now."));
    }

    @Test
    public void refusedPaymentOffersRetryWhichSendsTheSamePurchaseAgain() {
        replaceServer(false);
        openPlans();
        purchase("payment_quarter", "token-q");
        // The server refuses the payment, so a Retry action appears next to the not-completed
        // text.
        host.awaitText("Retry");
        assertTrue(host.screen(), host.screen().contains("The payment was not completed."));

        host.clickText("Retry");
        host.await("the second report", () -> reported.size() == 2);
        // Retry reports the same token again instead of starting a new purchase, so both recorded
        // tokens match.
        assertEquals(Arrays.asList("token-q", "token-q"), reported);
        // The server refuses again, so Retry is offered once more.
        host.awaitText("Retry");
    }

    @Test
    public void acceptedPaymentRefreshesTheAccountAndMarksTheBoughtPlan() {
        replaceServer(true);
        openPlans();
        // Kept to check that an accepted payment leads to a fresh sign-in with a new session id.
        String sid = host.app.getUserAccount().getSid();
        purchase("sub_year", "token-y");
        host.awaitText("button: Active");

        String screen = host.screen();
        // The bought plan's button reads Active and is disabled, and no Buy or Retry button
        // remains.
        assertTrue(screen, screen.contains("$ 39.99 for 12 months\nbutton: Active  (disabled)"));
        assertFalse(screen, screen.contains("button: Buy\n") || screen.contains("Retry"));
        assertFalse("signed in again", sid.equals(host.app.getUserAccount().getSid()));
        // The app keeps the bought product id as its token, and stores the server's expiry, which
        // lies after now.
        assertEquals("sub_year", host.app.getToken());
        assertTrue("server's expiry", host.app.getProperties().getLongProperty("TOKEN_EXPIRES") > System.currentTimeMillis());
    }

    /** The Play Store (re)connects the app's billing binding with this store, as Android does. */
    private void connectStore(PlayStoreBilling store) {
        // The component is named under the store's package, as Android names the connected billing
        // service.
        ComponentName name = new ComponentName("com.android.vending", PlayStoreBilling.class.getName());
        // Robolectric's shadow lists the service connections the app has bound; each one receives
        // this store as its binder.
        for (ServiceConnection connection : shadowOf(host.app).getBoundServiceConnections()) {
            connection.onServiceConnected(name, store);
        }
    }

    private void replaceServer(boolean accept) {
        serverReplaced = true;
        // The same ports as the default, so the app keeps talking to the same addresses.
        Host.replaceServer(new ServerReplacement(Host.apiPort(), Host.chatPort()) {
            @Override
            protected boolean acceptPayment(String username, String productId, String purchaseToken) {
                reported.add(purchaseToken);
                return accept;
            }
        });
    }

    private void openPlans() {
        signInToMap(1);
        host.awaitText("image: Advertisement");
        host.clickText("Advertisement");
        host.awaitText("$ 39.99 for 12 months");
    }

    /** The store reports a purchase to the app's billing handler. */
    private void purchase(String productId, String token) {
        // A purchase record carrying the app's own package name, the current time, purchase state
        // 0 and the given token; it is handed over as TransactionDetails.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + host.app.getPackageName() + "\",\"productId\":\""
                + productId + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
        host.app.onProductPurchased(productId, new TransactionDetails(new PurchaseInfo(json, "signature")));
    }
}
