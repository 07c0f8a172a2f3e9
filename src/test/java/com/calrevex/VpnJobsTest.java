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
import com.calrevex.vpn.core.OpenVPNService;

import java.util.ArrayList;

import org.junit.Test;

/** Jobs 5 to 10: server list and map, connect, disconnect and switch, log out, connection settings, ads. */
public class VpnJobsTest extends Hosted {

    private static final String SECURE = "Your connection is secure";
    private static final String NOT_SECURE = "Your connection is not secure";

    @Test
    public void mapShowsEveryServerAndTheCountryList() {
        signInToMap(1);
        String screen = host.screen();
        for (String place : new String[]{"Frankfurt, DE", "Paris, FR", "Amsterdam, NL", "New York, US", "London, GB"}) {
            assertTrue(screen, screen.contains("image: " + place));
        }
        openListFromSettings();
        openListFromSettings(); // again, with the list open
        assertEquals(5, ((RecyclerView) host.view(R.id.list_servers)).getAdapter().getItemCount());
        screen = host.screen();
        assertTrue(screen, screen.contains("text: GERMANY\ntext: FRANCE\ntext: UNITED KINGDOM\ntext: NETHERLANDS\ntext: UNITED STATES"));
        host.clickText("FRANCE");
        screen = host.screen();
        assertTrue(screen, screen.contains("text: FRANCE\ntext: Paris\n") && !screen.contains("GERMANY"));
        host.back();
        host.awaitText("text: GERMANY");
        host.back();
        host.await("the list closes", () -> host.view(R.id.list_servers).getVisibility() == View.GONE);
        assertEquals(WelcomeActivity.class, host.top().getClass());
        host.click(R.id.txt_connection);
        assertTrue(host.screen(), host.screen().contains("text: GERMANY"));
    }

    @Test
    public void tappingAServerInTheListConnectsAndOpensSettingsOnce() {
        signInToMap(1);
        openListFromSettings();
        host.clickText("FRANCE");
        host.clickText("Paris");
        awaitTop(ConnectionSettingsActivity.class);
        host.awaitText(SECURE);
        host.back();
        String screen = host.screen();
        assertTrue(screen, screen.contains("button: Server: Paris, FR\n[on]: \ntext: " + SECURE));
        assertEquals(color(R.color.bg_switcher_layout_connected), barColour());
        assertEquals(R.drawable.place_green_app, markerIcon("Paris, FR"));
        assertEquals(R.drawable.place_red_app, markerIcon("Frankfurt, DE"));
        assertEquals(WelcomeActivity.class, host.top().getClass());
    }

    @Test
    public void wrongVpnCredentialsShowTheAuthFailedDialog() {
        signInToMap(1);
        User user = host.app.getUserAccount();
        user.setVpnPassword("wrong");
        host.app.setUserAccount(user);
        host.clickText("Frankfurt, DE");
        host.click(R.id.title);
        host.awaitText("The VPN server did not accept your login.");
        String screen = host.screen();
        assertTrue(screen, screen.contains("[off]: \ntext: " + NOT_SECURE));
        assertEquals(WelcomeActivity.class, host.top().getClass());
    }

    @Test
    public void unknownServerShowsTheDownloadErrorDialog() {
        signInToMap(1);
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
        host.app.getProperties().saveProperty("SELECTED_SERVER_ID", (String) null);
        openListFromSettings(); // shows the map's top bar with its switch
        host.back();
        host.click(R.id.switch_connect);
        awaitTop(ConnectionSettingsActivity.class);
        host.awaitText("Frankfurt, DE");
        assertEquals(1L, host.app.getProperties().getLongProperty("SELECTED_SERVER_ID"));
    }

    @Test
    public void choosingAnotherServerSwitchesAndSwitchingOffDisconnects() {
        signInToMap(1);
        connectAtMarker("Amsterdam, NL");
        host.back();
        connectAtMarker("London, GB");
        host.awaitText("203.0.113.15");
        host.back();
        assertEquals(R.drawable.place_green_app, markerIcon("London, GB"));
        assertEquals(R.drawable.place_red_app, markerIcon("Amsterdam, NL"));

        host.click(R.id.switch_connect);
        host.awaitText("text: " + NOT_SECURE);
        String screen = host.screen();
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
        host.await("the tunnel stops", () -> host.service(OpenVPNService.class).getManagement() == null);
        assertNull(host.app.getUserAccount());
        assertEquals(-1L, host.app.getProperties().getLongProperty("SELECTED_SERVER_ID"));
        assertTrue(host.screen(), host.screen().contains("button: Sign in"));
    }

    @Test
    public void connectionSettingsShowTheIpsAndTheSwitchAndLeadBackToTheList() {
        signInToMap(1);
        host.await("the initial IP lookup", () -> host.app.getUserAccount().getMyInitialIpData() != null);
        host.menu(R.id.action_settings);
        awaitTop(ConnectionSettingsActivity.class);
        String screen = host.screen();
        assertTrue(screen, screen.contains("text: Your location\ntext: Local network, Loopback\n"
                + "text: Your IP address\ntext: 127.0.0.1\ntext: Current location\ntext: N/A\n"));

        host.click(R.id.switch_connect);
        host.awaitText("203.0.113.11");
        screen = host.screen();
        assertTrue(screen, screen.contains("text: " + SECURE + "\n[on]: \ntext: VPN server\ntext: Frankfurt, DE\n"));
        assertTrue(screen, screen.contains("text: Current location\ntext: Germany, Frankfurt\n"));
        assertEquals(color(R.color.connection_secure_text_color), valueColour(R.id.step2CurrentIP));

        host.click(R.id.switch_connect);
        host.awaitText("text: " + NOT_SECURE);
        screen = host.screen();
        assertTrue(screen, screen.contains("text: Current IP address\ntext: N/A\n"));
        assertEquals(color(R.color.connection_not_secure_text_color), valueColour(R.id.step2CurrentIP));

        host.click(R.id.pwServer);
        awaitTop(WelcomeActivity.class);
        assertTrue(host.screen(), host.screen().contains("text: GERMANY"));
    }

    @Test
    public void theFirstAdShowsOnBothScreensAndOpensThePlans() {
        signInToMap(1);
        tapTheAd();
        host.back();
        host.menu(R.id.action_settings);
        awaitTop(ConnectionSettingsActivity.class);
        tapTheAd();
    }

    /** The settings' server row leads back to the map with the country list open (and its top bar shown). */
    private void openListFromSettings() {
        host.menu(R.id.action_settings);
        awaitTop(ConnectionSettingsActivity.class);
        host.click(R.id.pwServer);
        awaitTop(WelcomeActivity.class);
        host.awaitText("text: GERMANY");
    }

    private void tapTheAd() {
        host.await("the ad", () -> host.screen().contains("image: Advertisement"));
        host.click(R.id.bottom_action);
        awaitTop(ChoosePlanActivity.class);
    }

    private void awaitTop(Class<?> screen) {
        host.await(screen.getSimpleName(), () -> host.top().getClass() == screen);
    }

    /** Taps the marker and then its info window. */
    private void connectAtMarker(String place) {
        host.clickText(place);
        host.click(R.id.title);
        awaitTop(ConnectionSettingsActivity.class);
        host.awaitText("text: " + place);
    }

    private int markerIcon(String place) {
        ArrayList<View> found = new ArrayList<>();
        host.top().getWindow().getDecorView().findViewsWithText(found, place, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return shadowOf(((ImageView) found.get(0)).getDrawable()).getCreatedFromResId();
    }

    private int barColour() {
        return ((ColorDrawable) host.view(R.id.layout_top).getBackground()).getColor();
    }

    private int valueColour(int widget) {
        return ((TextView) host.view(widget).findViewById(R.id.info_value)).getCurrentTextColor();
    }

    private int color(int id) {
        return host.app.getResources().getColor(id);
    }
}
