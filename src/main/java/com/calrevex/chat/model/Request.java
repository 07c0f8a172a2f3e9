/*
 * Event for a request the server pushed with status info: the callback names what it is, and data
 * holds its parameters.
 */
package com.calrevex.chat.model;

import com.calrevex.chat.ServerData;

public final class Request {

    /**
     * Callback names that a subscriber can compare with getCallback.
     */
    public static final String MESSAGE_RECEIVED_FROM = "messageReceivedFrom";
    public static final String PLEASE_ADD_ME = "PleaseAddMeToYouFriendsList";

    private String callback;
    private ServerData data;

    public Request(String callback, ServerData data) {
        this.callback = callback;
        this.data = data;
    }

    public String getCallback() {
        return callback;
    }

    public ServerData getData() {
        return data;
    }
}
