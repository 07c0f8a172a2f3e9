/*
 * Drives the account screens end to end through Host: sign-in with its field checks and server
 * error, creating an account, resetting a password, and reading the stored account back in a new
 * app object. Each test starts from the launcher, either with host.launch or with Hosted's signIn
 * or signInToMap. It types into views by id, waits on the rendered screen text or the top
 * activity, and then checks the app's account, database and properties. The expected texts and
 * counts are the ones the server replacement answers with.
 */
package com.calrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.calrevex.api.model.User;
import com.calrevex.api.model.VpnChatStatus;
import com.calrevex.db.DatabaseManager;
import com.calrevex.ui.ConnectionSettingsActivity;
import com.calrevex.ui.LoginActivity;
import com.calrevex.ui.ResetPasswordActivity;
import com.calrevex.ui.SignUpActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Sign in, create account and reset password, through the screens against the server replacement.
 */
public class AccountJobsTest extends Hosted {

    @Test
    public void signInStoresTheAccountAndTheFirstSignInActivatesTheVpn() {
        // The first sign-in on this device also starts the tunnel, so the test waits for the
        // connected settings screen rather than the map.
        signIn("demo", "demo123");
        host.await("connected", () -> host.top() instanceof ConnectionSettingsActivity
                && host.screen().contains("Your connection is secure"));

        User user = host.app.getUserAccount();
        assertEquals(VpnChatStatus.OK, user.getStatus());
        assertNotNull(user.getSid());
        // The sign-in fills the database from the server's answer; these counts are the servers,
        // chats and ads it sends for this account.
        assertEquals(5, DatabaseManager.getInstance().getVpnServers().size());
        assertEquals(1, DatabaseManager.getInstance().getChats().size());
        assertEquals(1, DatabaseManager.getInstance().getAds().size());
        // The first sign-in picks the first server of the access list.
        assertEquals(1L, host.app.getProperties().getLongProperty("SELECTED_SERVER_ID"));
        assertTrue(host.app.isConnected());
    }

    @Test
    public void signInChecksItsFieldsAndShowsTheServersAnswer() {
        host.launch();
        // Each click flags only the first empty field: the user name first, then, once that is
        // typed, the password.
        host.click(R.id.btnLoginScrSignIn);
        assertTrue(host.screen(), host.screen().contains("! Enter your user name"));

        host.type(R.id.etLoginScrUsername, "demo");
        host.click(R.id.btnLoginScrSignIn);
        assertTrue(host.screen(), host.screen().contains("! Enter your password"));

        host.type(R.id.editTextPassword, "wrong password");
        host.click(R.id.btnLoginScrSignIn);
        // The server's refusal arrives later, hence awaitText. The screen stays on LoginActivity,
        // and the stored account's status becomes ERROR.
        host.awaitText("Wrong user name or password.");
        assertEquals(LoginActivity.class, host.top().getClass());
        assertEquals(VpnChatStatus.ERROR, host.app.getUserAccount().getStatus());
    }

    @Test
    public void createAccountReturnsAndSignsInWithTheNewAccount() {
        // nanoTime gives a new name on each run, so the server never reports it as taken.
        String name = "user" + System.nanoTime();
        host.launch();
        host.click(R.id.btnLoginScrCreateAccount);
        assertEquals(SignUpActivity.class, host.top().getClass());
        host.type(R.id.etSignUpScrUsername, name);
        host.type(R.id.etSignUpSrcEmail, name + "@example.test");
        host.type(R.id.etPassword, "secret1");
        host.click(R.id.btnSignUp);

        // After the account is created, the app signs in with it and leaves the sign-up screen.
        host.await("signed in", () -> host.top() instanceof ConnectionSettingsActivity);
        assertEquals(name, host.app.getUserAccount().getUsername());
        assertEquals(VpnChatStatus.OK, host.app.getUserAccount().getStatus());
    }

    @Test
    public void createAccountChecksItsFieldsAndShowsTheServersMessagesOnThem() {
        host.launch();
        host.click(R.id.btnLoginScrCreateAccount);
        host.click(R.id.btnSignUp);
        assertTrue(host.screen(), host.screen().contains("! Enter your user name"));

        host.type(R.id.etSignUpScrUsername, "demo");
        // A malformed address is flagged on the e-mail field, just as an empty one would be.
        host.type(R.id.etSignUpSrcEmail, "not an address");
        host.click(R.id.btnSignUp);
        assertTrue(host.screen(), host.screen().contains("! Enter your e-mail address"));

        host.type(R.id.etSignUpSrcEmail, "someone@example.test");
        // Typing a valid address clears that field's error mark before the next click.
        assertFalse(host.screen(), host.screen().contains("! Enter your e-mail address"));
        host.click(R.id.btnSignUp);
        assertTrue(host.screen(), host.screen().contains("! Enter your password"));

        host.type(R.id.etPassword, "secret1");
        host.click(R.id.btnSignUp);
        // "demo" already exists, so the server's message is shown on the user name field and a
        // general hint appears under the form.
        host.awaitText("! This user name is already taken.");
        assertTrue(host.screen(), host.screen().contains("Check your user name, e-mail and password."));
        assertEquals(SignUpActivity.class, host.top().getClass());
    }

    @Test
    public void resetPasswordShowsTheServersTextAndClosingItEndsTheScreen() {
        host.launch();
        host.click(R.id.tvForgotPassword);
        assertEquals(ResetPasswordActivity.class, host.top().getClass());
        host.click(R.id.btnForgotFassStep1Continue);
        assertTrue(host.screen(), host.screen().contains("! Enter your user name"));

        // A fresh unknown name gets the server's no-account message.
        host.type(R.id.etForgotPassUsername, "nobody" + System.nanoTime());
        host.click(R.id.btnForgotFassStep1Continue);
        host.awaitText("! No account with this user name.");

        host.type(R.id.etForgotPassUsername, "demo");
        host.click(R.id.btnForgotFassStep1Continue);
        // For a known name, the server's text is shown, including the account's address and a
        // vpnchat link; OK closes it and returns to LoginActivity.
        host.awaitText("demo@example.test");
        assertTrue(host.screen(), host.screen().contains("vpnchat://"));
        host.clickText("OK");
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void theAccountSurvivesARestartOfTheApp() {
        signInToMap(1);
        String sid = host.app.getUserAccount().getSid();

        // A second VpnChatApp is attached to the same base context and created again, so it must
        // read the account back from storage: same name, same session id and a non-empty VPN
        // password.
        VpnChatApp restarted = new VpnChatApp();
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
                ClassParameter.from(Context.class, host.app.getBaseContext()));
        restarted.onCreate();
        assertEquals("demo", restarted.getUserAccount().getUsername());
        assertEquals(sid, restarted.getUserAccount().getSid());
        assertFalse(restarted.getUserAccount().getVpnPassword().isEmpty());
    }
}
