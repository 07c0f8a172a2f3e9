/*
 * Tests the chat link that ChatService keeps to the chat server after sign-in. Events collects
 * what the service posts on the default EventBus; it is registered before each test and
 * unregistered after. Tests send actions by posting ServerAction objects. A second account,
 * created and signed in over plain HTTP, opens its own WebSocket in other, so a test can message
 * the app's user and see replies. awaitOffline probes from that socket until the server answers
 * 404 for the app's user, which shows the app's session has ended.
 */
package com.calrevex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calrevex.chat.ChatService;
import com.calrevex.chat.ServerAction;
import com.calrevex.chat.model.Error;
import com.calrevex.chat.model.Request;
import com.calrevex.chat.model.Status;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import host.Host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test creates its own accounts with random names, so tests share no chat state.
 */
public class ChatLinkTest extends Hosted {

    /** Collects what ChatService posts. */
    public static final class Events {
        /**
         * The service may post from other threads while the test thread reads, so the lists are
         * copy-on-write.
         */
        final List<Status> statuses = new CopyOnWriteArrayList<>();
        final List<Error> errors = new CopyOnWriteArrayList<>();
        final List<Request> requests = new CopyOnWriteArrayList<>();
        /**
         * EventBus posts a SubscriberExceptionEvent when a subscriber throws; the logout test
         * requires none.
         */
        final List<SubscriberExceptionEvent> failures = new CopyOnWriteArrayList<>();

        public void onEvent(Status status) {
            statuses.add(status);
        }

        public void onEvent(Error error) {
            errors.add(error);
        }

        public void onEvent(Request request) {
            requests.add(request);
        }

        public void onEvent(SubscriberExceptionEvent failure) {
            failures.add(failure);
        }
    }

    private final Events events = new Events();
    /**
     * The second account's socket, closed after a test only if that test opened it.
     */
    private WebSocketClient other;

    @Before
    public void listen() {
        EventBus.getDefault().register(events);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(events);
        if (other != null) {
            other.close();
        }
    }

    @Test
    public void chatLinkStartsAfterSignInCarriesActionsAndMessagesAndStopsOnLogout() throws Exception {
        String me = signUp();
        // A chosen server makes the sign-in open the map rather than activate the VPN.
        host.app.getProperties().saveProperty("SELECTED_SERVER_ID", 1L);
        signIn(me, "secret1");
        host.awaitText("Frankfurt, DE");
        // Once the link is up, the service reports the user online as a userStatusChange status.
        assertEquals("online", awaitEvent("online", events.statuses,
                s -> "userStatusChange".equals(s.getCallback())).getResult());

        ServerAction find = ServerAction.userFind(me);
        EventBus.getDefault().post(find);
        // The reply is matched on this action's guid, so an unrelated status cannot end the wait.
        Status found = awaitEvent("userFind", events.statuses, s -> find.getGuid().equals(s.getGuid()));
        assertEquals("userFind", found.getCallback());
        // The result lists the found names in brackets; here that is only the user's own name.
        assertEquals("[" + me + "]", found.getResult());

        String friend = signUp();
        // The friend's socket session is identified by the session id taken from its HTTP sign-in.
        List<String> received = connect(signInOverHttp(friend));
        other.send(sendTo(me, "hello"));
        // The friend's message reaches the app as a messageReceivedFrom request, with sender, room
        // and text in its data.
        Request request = awaitEvent("message from " + friend, events.requests,
                r -> "messageReceivedFrom".equals(r.getCallback()));
        assertEquals(friend, request.getData().get("user_from"));
        assertEquals("room1", request.getData().get("chat_room"));
        assertEquals("hello", request.getData().get("message"));

        EventBus.getDefault().post(ServerAction.sendMessage(friend, "hi back", "room1"));
        // The server answers the app's send with a delivered result, and the text must also reach
        // the friend's socket.
        assertEquals("delivered", awaitEvent("messageSendTo", events.statuses,
                s -> "messageSendTo".equals(s.getCallback())).getResult());
        host.await("reply at " + friend, () -> received.stream().anyMatch(m -> m.contains("hi back")));

        host.menu(R.id.action_logout);
        // Logging out stops the link; the test waits until the server no longer holds the user
        // online.
        awaitOffline(me, received);

        // With the link stopped, an action is dropped, not sent.
        EventBus.getDefault().post(ServerAction.userFind(me));
        host.idle();
        // Dropping the action must not make any subscriber throw, since EventBus would report that
        // as a failure event.
        assertTrue(events.failures.toString(), events.failures.isEmpty());
    }

    @Test
    public void aStopWhileTheLinkIsStillConnectingClosesIt() throws Exception {
        String me = signUp();
        host.app.getProperties().saveProperty("SELECTED_SERVER_ID", 1L);
        signIn(me, "secret1");
        awaitEvent("online", events.statuses, s -> "userStatusChange".equals(s.getCallback()));

        // A new start, and a stop that reaches the service before the new socket is open.
        host.app.syncData();
        host.app.startService(new Intent(host.app, ChatService.class).setAction(ChatService.ACTION_STOP_CHAT));
        host.idle();
        // A third, fresh account probes; the app's user must end up offline, which shows the
        // connecting socket was closed.
        awaitOffline(me, connect(signInOverHttp(signUp())));
    }

    @Test
    public void errorReplyComesBackAsErrorEvent() {
        signInToMap(1);
        awaitEvent("online", events.statuses, s -> "userStatusChange".equals(s.getCallback()));

        // The random recipient is never signed in, so the server replies with an error, which the
        // service posts as an Error event for messageSendTo.
        EventBus.getDefault().post(ServerAction.sendMessage("nobody-" + UUID.randomUUID(), "hi", "room1"));
        Error error = awaitEvent("error reply", events.errors, e -> "messageSendTo".equals(e.getCallback()));
        assertEquals("404", error.getErrno());
        assertTrue(error.getMessage(), error.getMessage().endsWith("is not online."));
    }

    @Test
    public void storedAccountWithUnknownSessionIdIsRejectedWithError401() {
        signInToMap(1);
        awaitEvent("online", events.statuses, s -> "userStatusChange".equals(s.getCallback()));
        // The screens are closed first, so the next launch starts the link anew with the stored
        // session id.
        host.finish();

        host.app.getUserAccount().setSid("bad");
        // Saving the changed account stores the bad id, and the relaunch then uses it.
        host.app.setUserAccount(host.app.getUserAccount());
        host.launch();
        // The server rejects the socket's unknown session with errno 401.
        Error error = awaitEvent("rejection", events.errors, e -> "401".equals(e.getErrno()));
        assertEquals("Invalid session.", error.getMessage());
    }

    private <T> T awaitEvent(String what, List<T> list, Predicate<T> match) {
        // The wait label includes the list, so a timeout shows what did arrive.
        host.await(what + " in " + list, () -> list.stream().anyMatch(match));
        // Returns the first match; for statuses, that can be an earlier event with the same
        // callback.
        return list.stream().filter(match).findFirst().get();
    }

    /** The logout or close and the probe travel on two sockets: probe until the server has taken it in. */
    private void awaitOffline(String me, List<String> received) {
        host.await(me + " offline on the server", () -> {
            // The size before the probe marks where the probe's answer will land in received.
            int before = received.size();
            other.send(sendTo(me, "still there?"));
            host.await("answer to the probe", () -> received.size() > before);
            // The probe's answer is the first message after it. A 404 error means the user is
            // offline; otherwise the condition is false and the outer wait probes again.
            return received.get(before).contains("\"errno\":\"404\"");
        });
    }

    /** A new account on the server replacement, with password secret1. */
    private static String signUp() throws Exception {
        // Eight characters of a random UUID keep names distinct between tests and runs.
        String name = "chat" + UUID.randomUUID().toString().substring(0, 8);
        JsonObject answer = post("userSignUp", "username=" + name + "&password=secret1&email=" + name
                + "@example.com&reseller_id=1");
        // On failure, the whole answer is shown when the status is not ok.
        assertEquals(answer.toString(), "ok", answer.get("status").getAsString());
        return name;
    }

    private static String signInOverHttp(String name) throws Exception {
        // Returns the session id from the sign-in answer; connect uses it.
        return post("userAuth", "username=" + name + "&password=secret1&protocol=OpenVPN&submit=1&reseller_id=1")
                .get("sid").getAsString();
    }

    private static JsonObject post(String action, String form) throws Exception {
        // POSTs a form to the API endpoint with the action name appended, and reads the answer as
        // one JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().getEndpoint() + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written first; getInputStream then sends the request and waits for the
        // answer.
        c.getOutputStream().write(form.getBytes(UTF_8));
        try (Reader in = new InputStreamReader(c.getInputStream(), UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** A second account's chat session; returns the messages it receives. */
    private List<String> connect(String sid) throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // The session id travels in the query string of the chat port's URL.
        other = new WebSocketClient(URI.create("ws://127.0.0.1:" + Host.chatPort() + "/?sid=" + sid)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                received.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                // Errors are added as text, so a waiting probe still gets an entry, and that entry
                // is not a 404 answer.
                received.add("error: " + e);
            }
        };
        // connectBlocking waits for the handshake and returns whether the socket opened.
        assertTrue("second session connects", other.connectBlocking());
        return received;
    }

    /** messageSendTo as ChatService writes it. */
    private static String sendTo(String user, String message) {
        String guid = UUID.randomUUID().toString();
        // The action name goes in def. The parameters are nested twice under params, and the same
        // guid appears both inside them and at the top level.
        return "{\"version\":\"0.1\",\"def\":\"messageSendTo\",\"params\":{\"params\":{\"user_to\":\"" + user
                + "\",\"chat_room\":\"room1\",\"message\":\"" + message + "\",\"guid\":\"" + guid + "\"}},"
                + "\"guid\":\"" + guid + "\"}";
    }
}
