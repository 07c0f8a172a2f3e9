package com.calrevex;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test in the app as Android would start it, with the host's part done by Host, and signs
 * in through the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {

    protected Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.finish();
    }

    /** Signs in from the launcher; the account's first sign-in on this device activates the VPN. */
    protected void signIn(String name, String password) {
        host.launch();
        host.type(R.id.etLoginScrUsername, name);
        host.type(R.id.editTextPassword, password);
        host.click(R.id.btnLoginScrSignIn);
    }

    /** Signs in with a server already chosen on this device, so the map screen opens without connecting. */
    protected void signInToMap(long serverId) {
        host.app.getProperties().saveProperty("SELECTED_SERVER_ID", serverId);
        signIn("demo", "demo123");
        host.awaitText("Frankfurt, DE");
    }
}
