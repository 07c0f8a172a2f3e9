package com.calrevex.api.response;

import com.calrevex.api.model.Advertisement;
import com.calrevex.api.model.Chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of userAuth: status, session id, the plan token and its expiry, the access list and ads,
 * or on failure the messages in result. needActivate is not sent by the server; UserAuthJob sets
 * it when it picked the server itself.
 */
public final class LoginResponse {

    private String status;
    private String sid;
    private String inappProductId;
    private long inAppProductExpires;
    private List<Chat> access;
    private List<Advertisement> ads;
    private LoginResponseFail result;
    private boolean needActivate;

    public String getStatus() {
        return status;
    }

    public String getSid() {
        return sid;
    }

    public String getInappProductId() {
        return inappProductId;
    }

    public long getInAppProductExpires() {
        return inAppProductExpires;
    }

    public List<Chat> getAccess() {
        return access;
    }

    public void setAccess(List<Chat> access) {
        this.access = access;
    }

    public List<Advertisement> getAds() {
        return ads;
    }

    public LoginResponseFail getResult() {
        return result;
    }

    public void setResult(LoginResponseFail result) {
        this.result = result;
    }

    public boolean isNeedActivate() {
        return needActivate;
    }

    public void setNeedActivate(boolean needActivate) {
        this.needActivate = needActivate;
    }

    /**
     * Failure messages of a sign-in; the list is never null unless the server sends null.
     */
    public static class LoginResponseFail {

        private List<String> submit = new ArrayList<String>();

        public List<String> getSubmit() {
            return submit;
        }
    }
}
