package com.calrevex.utils.event;

/**
 * A billing error with its code (0: billing could not be set up). The billing library passes a
 * null throwable for most errors; then an Exception naming the code ("Billing error N") is kept
 * instead, so getThrowable() is never null.
 */
public final class BillingError {

    private final int errorCode;
    private final Throwable throwable;

    public BillingError(int errorCode, Throwable throwable) {
        this.errorCode = errorCode;
        this.throwable = throwable != null ? throwable : new Exception("Billing error " + errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
