/*
 * Checks what the app shows on start: a first launch opens LoginActivity with its two empty fields
 * and three buttons, and after signInToMap(1), closing everything and launching again must land on
 * WelcomeActivity.
 */
package com.calrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrevex.ui.LoginActivity;
import com.calrevex.ui.WelcomeActivity;

import org.junit.Test;

public class StartTest extends Hosted {

    @Test
    public void launcherShowsTheSignInScreen() {
        host.launch();
        assertEquals(LoginActivity.class, host.top().getClass());
        String screen = host.screen();
        // An empty field is dumped as "field: " plus its empty text plus " (hint)", which is why
        // two spaces come before the hint.
        assertTrue(screen, screen.contains("field:  (User name)"));
        assertTrue(screen, screen.contains("field:  (Password)"));
        assertTrue(screen, screen.contains("button: Sign in"));
        assertTrue(screen, screen.contains("button: Create account"));
        assertTrue(screen, screen.contains("button: Forgot password?"));
    }

    @Test
    public void storedAccountWithStatusOkGoesOnToTheMapScreen() {
        signInToMap(1);
        // finish closes every screen and stops the services, so the next launch starts from an
        // empty screen stack with only what the app kept.
        host.finish();
        host.launch();
        host.idle();
        assertEquals(WelcomeActivity.class, host.top().getClass());
    }
}
