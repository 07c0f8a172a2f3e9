/*
 * The start. Android starts this app by creating VpnChatApp and launching the manifest's launcher
 * activity; here Robolectric is that host, and Host does the rest of the host's part. It prints what
 * the screen shows, then carries out the steps given in the system property "steps", separated by
 * ';', printing the screen after each:
 *   type <view id> <text> | click <view id or shown text> | menu <menu item id> | back
 * e.g. mvn -q test -Dtest=AppStart -Dsteps="type etLoginScrUsername demo; type editTextPassword demo123; click Sign in"
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host host = new Host();
        host.launch();
        settle(host);
        System.out.println(host.screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "type":
                    String[] field = rest.split("\\s+", 2);
                    host.type(id(host, field[0]), field.length > 1 ? field[1] : "");
                    break;
                case "click":
                    if (id(host, rest) != 0) {
                        host.click(id(host, rest));
                    } else {
                        host.clickText(rest);
                    }
                    break;
                case "menu":
                    host.menu(id(host, rest));
                    break;
                case "back":
                    host.back();
                    break;
                default:
                    continue;
            }
            settle(host);
            System.out.println("> " + step.trim() + "\n" + host.screen());
        }
        host.finish();
    }

    private static int id(Host host, String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    /** Lets the app's jobs, services and servers answer: until the screen has not changed for a second. */
    private static void settle(Host host) {
        long end = System.currentTimeMillis() + 20000;
        String shown = host.screen();
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - since < 1000) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            host.idle();
            String now = host.screen();
            if (!now.equals(shown)) {
                shown = now;
                since = System.currentTimeMillis();
            }
        }
    }
}
