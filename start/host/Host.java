/*
 * The Android host's part, played under Robolectric: it points the app at the server replacement,
 * hands the Play Store billing stand-in and the VPN service their binders where Android would, runs
 * the services the app starts, follows the activities the app starts and finishes, and reads what the
 * screen shows. It supplies nothing that the app should hold.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevex.VpnChatApp;
import com.calrevex.vpn.core.OpenVPNService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubserver.PlayStoreBilling;
import stubserver.ServerReplacement;

public final class Host {

    private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private static ServerReplacement server;
    private static int apiPort;
    private static int chatPort;

    /** The server replacement the app talks to, started on first use; its endpoint is the app's setting. */
    public static synchronized ServerReplacement server() {
        if (server == null) {
            replaceServer(new ServerReplacement(apiPort(), chatPort));
        }
        return server;
    }

    /** Stops the running replacement and starts the given one, made on apiPort() and chatPort(). */
    public static synchronized void replaceServer(ServerReplacement replacement) {
        if (server != null) {
            server.stop();
        }
        server = null;
        try {
            replacement.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server = replacement;
        System.setProperty("api.endpoint", server.getEndpoint());
    }

    /**
     * Free loopback ports, chosen once for the run so the app's endpoint stays valid: below the
     * range the system hands out for other sockets, so no VPN endpoint or client takes them.
     */
    public static synchronized int apiPort() {
        if (apiPort == 0) {
            apiPort = freePort(0);
            chatPort = freePort(apiPort);
        }
        return apiPort;
    }

    public static int chatPort() {
        apiPort();
        return chatPort;
    }

    private static int freePort(int taken) {
        Random random = new Random();
        while (true) {
            int port = 20000 + random.nextInt(10000);
            if (port == taken) {
                continue;
            }
            try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (IOException e) {
                // In use: try another.
            }
        }
    }

    public final VpnChatApp app;
    public final PlayStoreBilling billing = new PlayStoreBilling();
    private final ShadowApplication shadowApp;
    private final Intent vpnBind;
    private final Map<String, Service> services = new HashMap<>();
    private final ArrayDeque<Screen> stack = new ArrayDeque<>();
    private int startId;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Takes the app Robolectric created from the manifest and does the host's part for it. */
    public Host() {
        server();
        app = (VpnChatApp) RuntimeEnvironment.getApplication();
        // The person has given the app the system's VPN consent, which Android remembers.
        ShadowVpnService.setPrepareResult(null);
        shadowApp = shadowOf(app);
        // As on Android, unbinding a service does not call the connection's onServiceDisconnected.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);

        // The VPN service the screens bind with action START_SERVICE.
        OpenVPNService vpnService = Robolectric.buildService(OpenVPNService.class).create().get();
        services.put(OpenVPNService.class.getName(), vpnService);
        vpnBind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(vpnBind,
                new ComponentName(app, OpenVPNService.class), vpnService.onBind(vpnBind));

        // The app bound the Play Store's billing service while it was created: Android hands that
        // binding the store's binder.
        shadowOf(Looper.getMainLooper()).idle();
        ComponentName store = new ComponentName("com.android.vending", PlayStoreBilling.class.getName());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"), store, billing);
        for (ServiceConnection connection : new ArrayList<>(shadowApp.getBoundServiceConnections())) {
            connection.onServiceConnected(store, billing);
        }
        idle();
    }

    /** Launches the manifest's launcher activity. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return start(intent, -1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** One round of the host's work until nothing is left: posted work, services, activities. */
    public void idle() {
        boolean changed = true;
        while (changed) {
            // Time moves on a little each round, so layout passes and animations go ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            changed = runStartedServices() | followActivities();
        }
    }

    /** Runs the host until the condition holds; fails with the screen after 30 s. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + screen());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen shows the text. */
    public void awaitText(String text) {
        await("'" + text + "'", () -> screen().contains(text));
    }

    /** A service the app started or bound, by class. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    private boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Robolectric lists bindings here too: those are served by their binders.
            if (intent.getComponent() == null || intent.filterEquals(vpnBind)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            ran = true;
        }
        return ran;
    }

    private boolean followActivities() {
        boolean changed = false;
        Activity top = top();
        ShadowActivity.IntentForResult next;
        while (top != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null) {
                start(next.intent, next.requestCode);
            }
            changed = true;
        }
        // Finished screens go; the one below gets their result and comes back.
        for (Screen screen : new ArrayList<>(stack)) {
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = screen == stack.peek();
            stack.remove(screen);
            close(screen);
            Screen below = stack.peek();
            if (wasTop && below != null) {
                if (screen.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(activity);
                    shadowOf(below.controller.get()).receiveResult(screen.intent, finished.getResultCode(),
                            finished.getResultIntent());
                }
                if (below.stopped) {
                    below.controller.restart().resume();
                    below.stopped = false;
                }
            }
            changed = true;
        }
        return changed;
    }

    private Activity start(Intent intent, int requestCode) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.pop());
            }
        }
        Screen below = stack.peek();
        if (below != null && !below.stopped && !below.controller.get().isFinishing()) {
            below.controller.pause().stop();
            below.stopped = true;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), intent, requestCode);
        stack.push(screen);
        screen.controller.setup();
        return screen.controller.get();
    }

    private static void close(Screen screen) {
        if (!screen.stopped) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
    }

    /** Closes every screen and stops the services, as when the app's process ends. */
    public void finish() {
        while (!stack.isEmpty()) {
            close(stack.pop());
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        idle();
    }

    // What a person does and sees.

    public <T extends View> T view(int id) {
        T view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + "\n" + screen());
        }
        return view;
    }

    public void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
        idle();
    }

    /** Taps the view; a tap on a view that takes no clicks goes to the nearest parent that does. */
    public void click(int id) {
        View view = view(id);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Clicks the visible view (in the top dialog, else on the screen) that shows the text. */
    public void clickText(String text) {
        View view = findText(roots(), text);
        if (view == null) {
            throw new AssertionError("nothing shows '" + text + "'\n" + screen());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    public void back() {
        top().onBackPressed();
        idle();
    }

    public void menu(int itemId) {
        shadowOf(top()).clickMenuItem(itemId);
        idle();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private static View findText(List<View> roots, String text) {
        for (View root : roots) {
            View found = findText(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Each visible text, field, button and image description, then a showing dialog and the last toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        if (top != null) {
            out.append("== screen ").append(top.getClass().getSimpleName()).append('\n');
            dump(top.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== dialog\n");
            dump(dialog.getWindow().getDecorView(), out);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.append("== toast: ").append(toast).append('\n');
        }
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[on]" : "[off]")
                    : view.isClickable() ? "button" : "text";
            if (text.length() > 0 || text.getHint() != null || view instanceof CompoundButton) {
                out.append(kind).append(": ").append(text.getText());
                if (text.length() == 0 && text.getHint() != null) {
                    out.append(" (").append(text.getHint()).append(')');
                }
                if (text.getError() != null) {
                    out.append("  ! ").append(text.getError());
                }
                if (!view.isEnabled()) {
                    out.append("  (disabled)");
                }
                out.append('\n');
            }
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append("image: ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out);
            }
        }
    }
}
