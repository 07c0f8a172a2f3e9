package com.calrevex.api.response;

/**
 * Answer of the in-app payment report: status "ok" when the server accepted the purchase, else
 * "error".
 */
public final class ProcessPaymentResponse {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
