/*
 * Event posted on the EventBus for a server error reply or a socket failure. It carries the errno
 * and message, the callback the reply answers, and any result data.
 */
package com.calrevex.chat.model;

import com.calrevex.chat.ServerData;

public final class Error {

    private String errno;
    private String message;
    private String callback;
    private ServerData result;

    /**
     * For socket failures the errno is the exception's class name, the callback is null and the
     * result holds the exception.
     */
    public Error(String errno, String message, String callback, ServerData result) {
        this.errno = errno;
        this.message = message;
        this.callback = callback;
        this.result = result;
    }

    public String getErrno() {
        return errno;
    }

    public String getMessage() {
        return message;
    }

    public String getCallback() {
        return callback;
    }

    public ServerData getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "Error{" +
                "errno='" + errno + '\'' +
                ", message='" + message + '\'' +
                ", callback='" + callback + '\'' +
                ", result=" + result +
                '}';
    }
}
