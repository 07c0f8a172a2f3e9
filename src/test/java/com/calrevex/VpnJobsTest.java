/*
 * Drives the signed-in app through its VPN jobs with the shared host: each test calls
 * signInToMap(1), then taps markers, menu items, list rows, the ad and the connect switch, and
 * checks the text dump from host.screen(), marker drawables, bar and value colours, saved
 * properties and the OpenVPN service's management link. Steps that start screens or tunnels finish
 * later, so the tests wait with host.await or awaitText, which run posted work, started services
 * and activity changes until a condition holds. The private helpers at the end wrap the repeated
 * sequences, such as opening the country list from settings or connecting at a marker.
 */
package com.calrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevex.api.model.User;
import com.calrevex.ui.ChoosePlanActivity;
import com.calrevex.ui.ConnectionSettingsActivity;
import com.calrevex.ui.LoginActivity;
import com.calrevex.ui.WelcomeActivity;
import com.calrevex.ui.fragment.WelcomeMapFragment;
import com.calrevex.vpn.core.OpenVPNService;
import com.calrevex.vpn.core.VpnStatus;
import com.calrevex.vpn.core.VpnStatus.ConnectionStatus;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Jobs 5 to 10: server list and map, connect, disconnect and switch, log out, connection settings, ads. */
public class VpnJobsTest extends Hosted {

    /**
     * Matched in asserts right next to the switch's dump line, so the order of the switch and this
     * text is checked too.
     */
    private static final String SECURE = "Your connection is secure";
    private static final String NOT_SECURE = "Your connection is not secure";

    @Test
    public void mapShowsEveryServerAndTheCountryList() {
        signInToMap(1);
        String screen = host.screen();
        // Each server's marker is an ImageView whose content description is the place, which the
        // dump prints as "image: " and the description.
        for (String place : new String[]{"Frankfurt, DE", "Paris, FR", "Amsterdam, NL", "New York, US", "London, GB"}) {
            assertTrue(screen, screen.contains("image: " + place));
        }
        openListFromSettings();
        // Opening it a second time checks that the settings row still returns to the map while the
        // list is already showing.
        openListFromSettings(); // again, with the list open
        assertEquals(5, ((RecyclerView) host.view(R.id.list_servers)).getAdapter().getItemCount());
        screen = host.screen();
        // The dump walks views depth-first in child order, so this newline-joined string fixes the
        // country order, not just their presence.
        assertTrue(screen, screen.contains("text: GERMANY\ntext: FRANCE\ntext: UNITED KINGDOM\ntext: NETHERLANDS\ntext: UNITED STATES"));
        host.clickText("FRANCE");
        screen = host.screen();
        // After a country is chosen, only that country and its cities remain, so GERMANY must be
        // gone.
        assertTrue(screen, screen.contains("text: FRANCE\ntext: Paris\n") && !screen.contains("GERMANY"));
        // The first back returns from the cities to the countries; the second closes the list.
        host.back();
        host.awaitText("text: GERMANY");
        host.back();
        host.await("the list closes", () -> host.view(R.id.list_servers).getVisibility() == View.GONE);
        assertEquals(WelcomeActivity.class, host.top().getClass());
        // txt_connection reopens the country list from the map.
        host.click(R.id.txt_connection);
        assertTrue(host.screen(), host.screen().contains("text: GERMANY"));
    }

    @Test
    public void tappingAServerInTheListConnectsAndOpensSettingsOnce() {
        signInToMap(1);
        openListFromSettings();
        host.clickText("FRANCE");
        host.clickText("Paris");
        // The settings screen exists only after the host follows the started activity, so it is
        // polled rather than checked once.
        awaitTop(ConnectionSettingsActivity.class);
        host.awaitText(SECURE);
        host.back();
        String screen = host.screen();
        // The switch has empty text and is checked, so it dumps as "[on]: " between the server
        // button and the status line.
        assertTrue(screen, screen.contains("button: Server: Paris, FR\n[on]: \ntext: " + SECURE));
        assertEquals(color(R.color.bg_switcher_layout_connected), barColour());
        // The connected server's marker turns green while the others stay red.
        assertEquals(R.drawable.place_green_app, markerIcon("Paris, FR"));
        assertEquals(R.drawable.place_red_app, markerIcon("Frankfurt, DE"));
        assertEquals(WelcomeActivity.class, host.top().getClass());
    }

    @Test
    public void wrongVpnCredentialsShowTheAuthFailedDialog() {
        signInToMap(1);
        User user = host.app.getUserAccount();
        user.setVpnPassword("wrong");
        // Saving the changed account is what the connection reads, so the tunnel is tried with the
        // wrong password.
        host.app.setUserAccount(user);
        host.clickText("Frankfurt, DE");
        // R.id.title is the marker's info-window title; click walks up to the nearest clickable
        // parent.
        host.click(R.id.title);
        host.awaitText("The VPN server did not accept your login.");
        String screen = host.screen();
        // After the rejection the switch must read off and the status not secure.
        assertTrue(screen, screen.contains("[off]: \ntext: " + NOT_SECURE));
        assertEquals(WelcomeActivity.class, host.top().getClass());
    }

    @Test
    public void unknownServerShowsTheDownloadErrorDialog() {
        signInToMap(1);
        // Saves server id 99 as the selection, so switching on from settings must show the
        // download error and leave the service with no management link.
        host.app.getProperties().saveProperty("SELECTED_SERVER_ID", 99L);
        host.menu(R.id.action_settings);
        awaitTop(ConnectionSettingsActivity.class);
        host.click(R.id.switch_connect);
        host.awaitText("Could not download the server settings.");
        assertNull(host.service(OpenVPNService.class).getManagement());
    }

    @Test
    public void switchingOnWithNoServerChosenConnectsTheFirstServer() {
        signInToMap(1);
        // Saving null clears the choice, so the switch has to pick a server itself.
        host.app.getProperties().saveProperty("SELECTED_SERVER_ID", (String) null);
        openListFromSettings(); // shows the map's top bar with its switch
        host.back();
        host.click(R.id.switch_connect);
        awaitTop(ConnectionSettingsActivity.class);
        host.awaitText("Frankfurt, DE");
        // The chosen server is saved back: Frankfurt, DE, the first server, with id 1.
        assertEquals(1L, host.app.getProperties().getLongProperty("SELECTED_SERVER_ID"));
    }

    @Test
    public void choosingAnotherServerSwitchesAndSwitchingOffDisconnects() {
        signInToMap(1);
        connectAtMarker("Amsterdam, NL");
        host.back();
        // Connecting at a second marker while connected must switch the tunnel to London.
        connectAtMarker("London, GB");
        // Waits for London's address on the settings screen before leaving it.
        host.awaitText("203.0.113.15");
        host.back();
        assertEquals(R.drawable.place_green_app, markerIcon("London, GB"));
        assertEquals(R.drawable.place_red_app, markerIcon("Amsterdam, NL"));

        // This is the map's top-bar switch; tapping it while connected disconnects.
        host.click(R.id.switch_connect);
        host.awaitText("text: " + NOT_SECURE);
        String screen = host.screen();
        // With no connection the bar's button reads "Select a server" and the switch is off.
        assertTrue(screen, screen.contains("button: Select a server\n[off]: "));
        assertEquals(color(R.color.bg_switcher_layout_disconnected), barColour());
        assertEquals(R.drawable.place_red_app, markerIcon("London, GB"));
        assertNull(host.service(OpenVPNService.class).getManagement());
    }

    @Test
    public void logOutDisconnectsForgetsTheAccountAndShowsSignIn() {
        signInToMap(1);
        connectAtMarker("Frankfurt, DE");
        host.back();
        host.menu(R.id.action_logout);
        awaitTop(LoginActivity.class);
        // The tunnel stops after the sign-in screen appears, so the management link is polled
        // until it is null.
        host.await("the tunnel stops", () -> host.service(OpenVPNService.class).getManagement() == null);
        assertNull(host.app.getUserAccount());
        // The server choice is cleared as well, reading back as -1.
        assertEquals(-1L, host.app.getProperties().getLongProperty("SELECTED_SERVER_ID"));
        assertTrue(host.screen(), host.screen().contains("button: Sign in"));
    }

    @Test
    public void connectionSettingsShowTheIpsAndTheSwitchAndLeadBackToTheList() {
        signInToMap(1);
        // Waits for the first IP lookup so the settings screen shows the local address and not a
        // placeholder.
        host.await("the initial IP lookup", () -> host.app.getUserAccount().getMyInitialIpData() != null);
        host.menu(R.id.action_settings);
        awaitTop(ConnectionSettingsActivity.class);
        String screen = host.screen();
        assertTrue(screen, screen.contains("text: Your location\ntext: Local network, Loopback\n"
                + "text: Your IP address\ntext: 127.0.0.1\ntext: Current location\ntext: N/A\n"));

        host.click(R.id.switch_connect);
        host.awaitText("203.0.113.11");
        host.awaitText("text: VPN server\ntext: Frankfurt, DE\n");
        screen = host.screen();
        assertTrue(screen, screen.contains("text: " + SECURE + "\n[on]: \ntext: VPN server\ntext: Frankfurt, DE\n"));
        assertTrue(screen, screen.contains("text: Current location\ntext: Germany, Frankfurt\n"));
        // The current IP value takes the secure colour while connected and the not-secure colour
        // after disconnecting.
        assertEquals(color(R.color.connection_secure_text_color), valueColour(R.id.step2CurrentIP));

        host.click(R.id.switch_connect);
        host.awaitText("text: " + NOT_SECURE);
        screen = host.screen();
        assertTrue(screen, screen.contains("text: Current IP address\ntext: N/A\n"));
        assertEquals(color(R.color.connection_not_secure_text_color), valueColour(R.id.step2CurrentIP));

        // The server row leads back to the map with the country list open.
        host.click(R.id.pwServer);
        awaitTop(WelcomeActivity.class);
        assertTrue(host.screen(), host.screen().contains("text: GERMANY"));
    }

    @Test
    public void theFirstAdShowsOnBothScreensAndOpensThePlans() {
        signInToMap(1);
        // The same ad must show and open the plans on the map and then on the settings screen.
        tapTheAd();
        host.back();
        host.menu(R.id.action_settings);
        awaitTop(ConnectionSettingsActivity.class);
        tapTheAd();
    }

    /** The tunnel states the screens pass on. */
    public static final class Relayed {
        /**
         * A thread-safe list, so events added from whichever thread posts them are all kept.
         */
        final List<ConnectionStatus> levels = new CopyOnWriteArrayList<>();

        /**
         * EventBus finds this handler by its name onEvent and its parameter type, so it receives
         * every ConnectionStatus posted.
         */
        public void onEvent(ConnectionStatus level) {
            levels.add(level);
        }
    }

    @Test
    public void onlyTheShownScreenPassesOnTunnelStates() {
        signInToMap(1);
        // Two visits leave earlier instances of both screens behind, each of which could still be
        // listening for states.
        for (int visit = 0; visit < 2; visit++) {
            host.menu(R.id.action_settings);
            awaitTop(ConnectionSettingsActivity.class);
            host.back();
            awaitTop(WelcomeActivity.class);
        }
        Relayed relayed = new Relayed();
        EventBus.getDefault().register(relayed);
        // A single state update, so exactly one ConnectionStatus may reach the bus; a hidden or
        // destroyed screen also passing it on would make the count two or more.
        VpnStatus.updateStateString("NOPROCESS", "", R.string.connection_not_secure, ConnectionStatus.LEVEL_NOTCONNECTED);
        EventBus.getDefault().unregister(relayed);
        assertEquals(1, relayed.levels.size());
    }

    @Test
    public void theMapShowsOneProgressDialogAtATime() {
        signInToMap(1);
        WelcomeMapFragment map = (WelcomeMapFragment) ((WelcomeActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.welcomeStep1Fragment);
        map.showProgressDialog("Downloading");
        host.idle();
        // A second call while the first dialog shows must not replace it, so the dump must still
        // show "Downloading" and not "again".
        map.showProgressDialog("again");
        host.idle();
        assertTrue(host.screen(), host.screen().contains("== dialog\ntext: Downloading"));
    }

    /** The settings' server row leads back to the map with the country list open (and its top bar shown). */
    private void openListFromSettings() {
        host.menu(R.id.action_settings);
        awaitTop(ConnectionSettingsActivity.class);
        host.click(R.id.pwServer);
        awaitTop(WelcomeActivity.class);
        // The GERMANY row shows that the list is open and filled.
        host.awaitText("text: GERMANY");
    }

    private void tapTheAd() {
        // The ad appears only after it loads, so it is polled.
        host.await("the ad", () -> host.screen().contains("image: Advertisement"));
        host.click(R.id.bottom_action);
        awaitTop(ChoosePlanActivity.class);
    }

    private void awaitTop(Class<?> screen) {
        // Compares the exact class, so a subclass on top does not count; the simple name is used
        // in the timeout message.
        host.await(screen.getSimpleName(), () -> host.top().getClass() == screen);
    }

    /** Taps the marker and then its info window. */
    private void connectAtMarker(String place) {
        host.clickText(place);
        host.click(R.id.title);
        awaitTop(ConnectionSettingsActivity.class);
        // The settings screen shows the place once it has the connection's server.
        host.awaitText("text: " + place);
    }

    private int markerIcon(String place) {
        ArrayList<View> found = new ArrayList<>();
        // Searches content descriptions only and uses the first match, so a place with no marker
        // throws.
        host.top().getWindow().getDecorView().findViewsWithText(found, place, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Robolectric's drawable shadow keeps the resource id the drawable was made from, which
        // tells the green and red icons apart.
        return shadowOf(((ImageView) found.get(0)).getDrawable()).getCreatedFromResId();
    }

    private int barColour() {
        // The top bar's background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) host.view(R.id.layout_top).getBackground()).getColor();
    }

    private int valueColour(int widget) {
        // Each info row keeps its value in a child TextView with id info_value.
        return ((TextView) host.view(widget).findViewById(R.id.info_value)).getCurrentTextColor();
    }

    private int color(int id) {
        return host.app.getResources().getColor(id);
    }
}
