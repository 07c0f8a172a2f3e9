package com.calrevex.api.response;

/**
 * Answer with a status and a text result (userPasswordReset).
 */
public final class ResultResponse {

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
