/*
 * Event posted for a successful reply. It holds the callback the reply answers, the guid the
 * server returned, which can be compared with ServerAction.getGuid, and the result text.
 */
package com.calrevex.chat.model;

public final class Status {

    private String callback;
    private String guid;
    /**
     * Only the RESULT entry of the reply as text, or null when the reply had none.
     */
    private String result;

    public Status(String callback, String guid, String result) {
        this.callback = callback;
        this.guid = guid;
        this.result = result;
    }

    public String getCallback() {
        return callback;
    }

    public String getGuid() {
        return guid;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "Status{" +
                "callback='" + callback + '\'' +
                ", guid='" + guid + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
