package com.calrevex.api.model;

/**
 * A failed API request: the throwable, tagged with the simple name of the response class that was
 * expected (e.g. "Config", "MyIpData"), so subscribers can tell which request failed.
 */
public final class Error {

    private final Throwable throwable;
    private String responseClass;

    public Error(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getResponseClass() {
        return responseClass;
    }

    public void setResponseClass(String responseClass) {
        this.responseClass = responseClass;
    }
}
