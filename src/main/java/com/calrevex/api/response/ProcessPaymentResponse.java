package com.calrevex.api.response;

/**
 * Answer of the in-app payment report: status "ok" when the server accepted the purchase, else
 * "error" with the server's text in result.
 */
public final class ProcessPaymentResponse {

    private String status;
    private String result;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }
}
