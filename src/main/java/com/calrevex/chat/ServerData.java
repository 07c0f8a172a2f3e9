/*
 * String-keyed map of request parameters or reply values that ChatService's Gson adapters convert
 * to and from JSON.
 */
package com.calrevex.chat;

import java.util.HashMap;

public final class ServerData extends HashMap<String, Object> {
    public static final String PARAMS = "params";
    public static final String RESULT = "result";
}
