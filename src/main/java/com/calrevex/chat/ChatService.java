/*
 * Keeps one WebSocket chat connection running as a started Android service, and holds a partial
 * wake lock while the chat runs. Start and stop intents open or close the socket, whose URL is
 * built from the first stored chat's address and the user's sid. Outgoing ServerAction objects
 * arrive over the EventBus and are sent as JSON on the main thread. Each incoming frame is parsed
 * into a ServerMessage and handed to a three-thread pool, which reposts it as an Error, Status or
 * Request event. The two Gson adapters turn ServerData values into strings and string lists in
 * both directions.
 */
package com.calrevex.chat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.calrevex.VpnChatApp;
import com.calrevex.api.model.Chat;
import com.calrevex.api.model.User;
import com.calrevex.chat.model.Error;
import com.calrevex.chat.model.Request;
import com.calrevex.chat.model.Status;
import com.calrevex.db.DatabaseManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public final class ChatService extends Service {

    /**
     * Both actions are matched with contains in onStartCommand, not with equals.
     */
    public static final String ACTION_START_CHAT = "com.calrevex.chat.START_CHAT";
    public static final String ACTION_STOP_CHAT = "com.calrevex.chat.STOP_CHAT";

    /**
     * Key under which onError stores the exception in the ServerData attached to the posted Error.
     */
    public static final String SOCKET_ERROR = "socket_error";

    public static final String TAG = ChatService.class.getSimpleName();

    /**
     * Partial wake lock that keeps the CPU running while the chat is started; it is acquired on
     * start and released on stop or destroy.
     */
    private PowerManager.WakeLock mWakeLock;

    private Gson gson;
    /**
     * Volatile because the socket callbacks run on the client's own thread and compare themselves
     * with this field, while the main thread replaces or clears it.
     */
    private volatile WebSocketClient mWebSocketClient;
    /**
     * Decodes incoming frames off the socket thread; with three threads, events from several
     * frames may be posted in a different order than the frames arrived.
     */
    private ExecutorService threadPoolExecutor;

    private VpnChatApp mApp;

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (VpnChatApp) getApplication();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        threadPoolExecutor = Executors.newFixedThreadPool(3);

        // Both adapters are registered for ServerData, so every params and result map in
        // ServerAction and ServerMessage passes through them.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .registerTypeAdapter(ServerData.class, new DataSerializer())
                .registerTypeAdapter(ServerData.class, new DataDeserializer())
                .create();

        // This registration is what lets onEventMainThread receive posted ServerAction objects;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        // Readers already queued still run, but no new work is accepted after this.
        threadPoolExecutor.shutdown();
        releaseWakeLockAndStopChat();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        // Without an action there is nothing to do; START_STICKY asks the system to recreate the
        // service if it is killed.
        if (action == null) {
            return START_STICKY;
        }

        // Because contains is used, any action string that includes the constant matches.
        if (action.contains(ACTION_START_CHAT)) {
            // The lock is reference counted by default, so releasing before acquiring keeps the
            // count at one across repeated starts.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock.acquire();
            initChat();

        } else if (action.contains(ACTION_STOP_CHAT)) {
            releaseWakeLockAndStopChat();
        }

        return START_STICKY;
    }

    /**
     * Shared by the stop action and onDestroy: the wake lock is released whether or not a socket
     * exists.
     */
    private void releaseWakeLockAndStopChat() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // The logout frame is sent only over an open connection, and it is sent before close so
        // that it goes out first.
        if (mWebSocketClient != null && mWebSocketClient.getConnection().isOpen()) {
            mWebSocketClient.send(gson.toJson(ServerAction.userLogout()));
            mWebSocketClient.close();
        }
        // A socket still connecting closes itself once open (see onOpen).
        mWebSocketClient = null;
    }

    /**
     * Builds a new socket for the current user account and starts connecting; the callbacks below
     * run on the client's thread, not the main thread.
     */
    private void initChat() {
        User user = mApp.getUserAccount();

        // A repeated start closes the previous socket first, so two connections are not left open;
        // one still connecting closes itself once open (see onOpen).
        if (mWebSocketClient != null && mWebSocketClient.getConnection().isOpen()) {
            mWebSocketClient.close();
        }

        // The socket URL is the first stored chat's WebSocket address followed by "?sid=" and the
        // user's session id.
        Chat chat = DatabaseManager.getInstance().getChats().get(0);
        mWebSocketClient = new WebSocketClient(URI.create(chat.getChatWsIp() + "?sid=" + user.getSid())) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("ServerHandshake", serverHandshake.toString());
                // Stopped or replaced while it was connecting.
                if (mWebSocketClient != this) {
                    close();
                    return;
                }
                // Posted from the socket thread; onEventMainThread receives it on the main thread
                // and sends it back over this socket.
                EventBus.getDefault().post(ServerAction.userStatusChange("online"));
            }

            @Override
            public void onMessage(String s) {
                Log.i("onMessage", s);

                // Parsed on the socket thread; the reader then runs in the pool so this callback
                // returns quickly.
                final ServerMessage serverMessage = gson.fromJson(s, ServerMessage.class);
                threadPoolExecutor.execute(new ServerMessageReader(serverMessage));
            }

            @Override
            public void onError(Exception e) {
                Log.e("onError", null, e);
                // The exception itself travels in the Error's result map under SOCKET_ERROR; the
                // errno is the exception's class name and the callback is null.
                ServerData data = new ServerData();
                data.put(SOCKET_ERROR, e);
                EventBus.getDefault().post(new Error(e.getClass().getSimpleName(), e.getMessage(), null, data));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("onClose", "Closed " + reason);
            }
        };
        // connect returns at once; onOpen runs later on the client's thread.
        mWebSocketClient.connect();
    }


    /**
     * Runs on the main thread for every posted ServerAction; sends it while the link is open.
     */
    public void onEventMainThread(ServerAction serverAction) {
        Log.i("onSend", "class: " + serverAction.toString());

        // The action is serialized even when no socket is open; in that case it is dropped, not
        // queued.
        String json = gson.toJson(serverAction);
        Log.i("onSend", "json: " + json);
        if (mWebSocketClient != null && mWebSocketClient.getConnection().isOpen()) {
            mWebSocketClient.send(json);
        }
    }

    /**
     * Turns one parsed ServerMessage into an EventBus event by its status: error becomes Error, ok
     * becomes Status and info becomes Request. A null or unknown status posts nothing.
     */
    private static final class ServerMessageReader implements Runnable {

        private final ServerMessage serverMessage;

        public ServerMessageReader(ServerMessage serverMessage) {
            this.serverMessage = serverMessage;
        }

        @Override
        public void run() {

            String messageStatus = serverMessage.getStatus();
            if (ServerMessage.ERROR.equals(messageStatus)) {
                Error error = new Error(serverMessage.getErrno(), serverMessage.getMessage(), serverMessage.getCallback(),
                        serverMessage.getResult());

                EventBus.getDefault().post(error);
            } else if (ServerMessage.OK.equals(messageStatus)) {
                ServerData data = serverMessage.getResult();
                // Status carries only the result entry as text, e.g. a result map holding result
                // "42" gives "42"; a missing map or entry leaves it null.
                String result = null;
                if (data != null) {
                    Object resultObj = data.get(ServerData.RESULT);
                    if (resultObj != null) {
                        result = resultObj.toString();
                    }
                }

                Status status = new Status(serverMessage.getCallback(), serverMessage.getGuid(), result);
                EventBus.getDefault().post(status);
            } else if (ServerMessage.INFO.equals(messageStatus)) {
                Request request = new Request(serverMessage.getCallback(), serverMessage.getParams());
                EventBus.getDefault().post(request);
            }
        }
    }

    /**
     * Reads a JSON object into a ServerData whose values are strings or lists of strings. A bare
     * primitive becomes a single RESULT entry, and any other JSON yields null.
     */
    private static final class DataDeserializer implements JsonDeserializer<ServerData> {

        @Override
        public ServerData deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) throws JsonParseException {

            ServerData data = null;
            if (json.isJsonObject()) {
                JsonObject jsonObject = json.getAsJsonObject();

                data = new ServerData();
                Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();

                for (Map.Entry<String, JsonElement> entry : entrySet) {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    // Primitives are stored as text, so the number 5 is kept as "5"; nested
                    // objects and JSON null members are skipped.
                    if (value.isJsonPrimitive()) {
                        data.put(key, value.getAsJsonPrimitive().getAsString());
                    } else if (value.isJsonArray()) {
                        JsonArray jsonArray = value.getAsJsonArray();
                        int counter = 0;
                        int count = jsonArray.size();
                        ArrayList<String> list = new ArrayList<>();
                        while (counter < count) {
                            // Each element is read with getAsString, so an array of primitives
                            // such as [1,"a"] becomes the list "1","a".
                            list.add(jsonArray.get(counter).getAsString());
                            counter++;
                        }
                        data.put(key, list);
                    }
                }
            } else if (json.isJsonPrimitive()) {
                data = new ServerData();
                // A primitive body such as "done" becomes a map holding result "done", which is
                // the entry ServerMessageReader reads for a Status.
                data.put(ServerData.RESULT, json.getAsJsonPrimitive().getAsString());
            }

            return data;
        }
    }

    /**
     * Writes a ServerData as an object with one PARAMS member that holds each entry as a string,
     * or as an array of strings for an ArrayList value; a null map gives null.
     */
    private static final class DataSerializer implements JsonSerializer<ServerData> {

        @Override
        public JsonElement serialize(ServerData src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = null;
            if (src != null) {
                JsonObject params = new JsonObject();
                Set<String> set = src.keySet();
                for (String key : set) {
                    Object valueObj = src.get(key);
                    // Only ArrayList values become arrays; any other value, including other
                    // collection types, is written through toString.
                    if (valueObj instanceof ArrayList) {
                        ArrayList<?> list = (ArrayList<?>) valueObj;
                        JsonArray array = new JsonArray();
                        for (Object element : list) {
                            array.add(new JsonPrimitive(element.toString()));
                        }
                        params.add(key, array);
                    } else {
                        params.addProperty(key, valueObj.toString());
                    }
                }

                object = new JsonObject();
                object.add(ServerData.PARAMS, params);
            }

            return object;
        }
    }
}
