/*
 * Carries the outcome of a product details lookup: either month, quarter and year SkuDetails or a
 * failure. The failure constructor sets all three details to null and stores the throwable, while
 * the success constructor leaves throwable null, so check getThrowable first.
 */
package com.calrevex.utils.event;

import com.anjlab.android.iab.v3.SkuDetails;

public final class BillingDetailsResponse {

    private final SkuDetails skuDetailsMonth;
    private final SkuDetails skuDetailsQuarter;
    private final SkuDetails skuDetailsYear;

    private Throwable throwable;

    public BillingDetailsResponse(SkuDetails skuDetailsMonth, SkuDetails skuDetailsQuarter,
                                  SkuDetails skuDetailsYear) {
        this.skuDetailsMonth = skuDetailsMonth;
        this.skuDetailsQuarter = skuDetailsQuarter;
        this.skuDetailsYear = skuDetailsYear;
    }

    public BillingDetailsResponse(Throwable throwable) {
        this(null, null, null);
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public SkuDetails getSkuDetailsMonth() {
        return skuDetailsMonth;
    }

    public SkuDetails getSkuDetailsQuarter() {
        return skuDetailsQuarter;
    }

    public SkuDetails getSkuDetailsYear() {
        return skuDetailsYear;
    }
}
