/*
 * Holds one frame received from the chat server, filled by Gson by field name. The status decides
 * which of params, result, errno and message ChatService's reader uses.
 */
package com.calrevex.chat;

final class ServerMessage {

    /**
     * Status values: info carries a server request in params, ok carries a result, and error
     * carries errno and message.
     */
    public static final String INFO = "info";
    public static final String OK = "ok";
    public static final String ERROR = "error";

    private String status;
    private String callback;
    private String guid;
    private ServerData params;
    private ServerData result;
    private String errno;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getGuid() {
        return guid;
    }

    public String getCallback() {
        return callback;
    }

    public ServerData getResult() {
        return result;
    }

    public ServerData getParams() {
        return params;
    }

    public String getErrno() {
        return errno;
    }

    public String getMessage() {
        return message;
    }
}
