/*
 * Builds the outgoing requests the chat service sends. Each static factory fills a ServerData with
 * the request's fields and pairs it with protocol version "0.1" and a definition name. The
 * constructor gives every action a fresh random guid and also puts that guid into the data map, so
 * the reply's guid, seen in Status.getGuid, can be matched with getGuid. Gson writes the
 * definition under "def" and the data under "params".
 */
package com.calrevex.chat;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.UUID;

public final class ServerAction {

    public static final String USER_AUTH = "userAuth";
    public static final String CHECK_AVATAR = "userCheckAvatarHash";
    public static final String MESSAGE_SEND_TO = "messageSendTo";
    public static final String MESSAGE_RECEIVED_FROM = "messageReceivedFrom";
    public static final String PLEASE_ADD_ME = "PleaseAddMeToYouFriendsList";

    public static final String USER_STATUS_CHANGE = "userStatusChange";
    public static final String USER_FIND = "userFind";
    public static final String USER_LOGOUT = "userLogout";
    public static final String INIT_FRIENDS = "initFriends";

    public static ServerAction userLogout() {
        return new ServerAction("0.1", ServerAction.USER_LOGOUT, new ServerData());
    }

    public static ServerAction userStatusChange(String status) {
        ServerData serverData = new ServerData();
        serverData.put("status", status);
        return new ServerAction("0.1", ServerAction.USER_STATUS_CHANGE, serverData);
    }

    public static ServerAction userFind(String query) {
        ServerData serverData = new ServerData();
        serverData.put("username", query);
        return new ServerAction("0.1", ServerAction.USER_FIND, serverData);
    }

    /**
     * The list is stored as given; the ChatService serializer writes an ArrayList value as a JSON
     * array of strings.
     */
    public static ServerAction initFriends(ArrayList<String> friends) {
        ServerData serverData = new ServerData();
        serverData.put("friends", friends);
        return new ServerAction("0.1", ServerAction.INIT_FRIENDS, serverData);
    }

    public static ServerAction sendMessage(String userTo, String message, String chatRoom) {
        ServerData serverData = new ServerData();
        serverData.put("user_to", userTo);
        serverData.put("chat_room", chatRoom);
        serverData.put("message", message);
        return new ServerAction("0.1", ServerAction.MESSAGE_SEND_TO, serverData);
    }

    public static ServerAction checkAvatar(String username) {
        ServerData serverData = new ServerData();
        serverData.put("username", username);
        return new ServerAction("0.1", ServerAction.CHECK_AVATAR, serverData);
    }

    private String version;

    @SerializedName("def")
    private String definition;

    @SerializedName("params")
    private ServerData data;

    private String guid;

    /**
     * Package-private, so actions are made through the factories. The data map must not be null,
     * because the guid is put into it, and the map passed in is changed.
     */
    ServerAction(String version, String definition, ServerData data) {
        this.version = version;
        this.definition = definition;
        this.data = data;
        this.guid = UUID.randomUUID().toString();
        this.data.put("guid", guid);
    }


    public String getGuid() {
        return guid;
    }

    public String getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "version='" + version + '\'' +
                ", definition='" + definition + '\'' +
                ", data=" + data +
                '}';
    }
}
