/*
 * Lists the in-app products, each with its store product id and whether it is a subscription;
 * one-time payment ids start with "payment_" and subscription ids with "sub_", matching the two
 * prefix constants.
 */
package com.calrevex.utils.billing;

import android.text.TextUtils;

public enum InAppPurchase {
    PAYMENT_MONTH("payment_month", false),
    PAYMENT_QUARTER("payment_quarter", false),
    PAYMENT_YEAR("payment_year", false),
    SUBSCRIPTION_MONTH("sub_month", true),
    SUBSCRIPTION_YEAR("sub_year", true);

    public static final String PAYMENT_PREFIX = "payment_";
    public static final String SUBSCRIPTION_PREFIX = "sub_";

    private final String productId;
    private final boolean isSubscription;

    private InAppPurchase(String productId, boolean isSubscription) {
        this.productId = productId;
        this.isSubscription = isSubscription;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    @Override
    public String toString() {
        return "InAppPurchase{" +
                "productId='" + productId + '\'' +
                ", isSubscription=" + isSubscription +
                '}';
    }

    /**
     * Linear search over all constants; returns null for an unknown id, and a null id matches
     * nothing because every constant has a non-null id.
     */
    public static InAppPurchase findByProductId(String productId) {
        for (InAppPurchase purchase : values()) {
            if (TextUtils.equals(purchase.getProductId(), productId)) {
                return purchase;
            }
        }
        return null;
    }
}
