/*
 * Tests of the LoginLogout page, drawer item 7, against accounts added to StandInServer: a member
 * logs in and out, the password is stored only with keep-logged-in on, and blank, wrong or
 * unreachable logins each end in their own dialog. Results are read from the "pref"
 * SharedPreferences, the login button's text and the latest alert dialog, while loginMessage
 * builds a fresh activity for each attempt.
 */
package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Login and logout against the sign-in stand-in. */
@RunWith(CTMTestRunner.class)
public class LoginTest {

    /**
     * The preferences file the app writes its login state to.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("pref", Context.MODE_PRIVATE);

    @Test
    public void memberLogsInAndOut() {
        MainActivity activity = Host.start();
        LoginLogout page = Host.login(activity, true);
        assertTrue(prefs.getBoolean("CTM_ValidUser", false));
        assertEquals("Logout", page.loginButton.getText().toString());
        // With keep-logged-in on, the password itself is stored.
        assertEquals(Host.PASSWORD, prefs.getString("password", null));

        // While logged in, the same button logs out.
        page.loginButton.performClick();
        assertEquals("You are logged out", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("CTM_ValidUser", true));
        assertEquals("Login", page.loginButton.getText().toString());

        // Turns keep-logged-in off after logout; a new activity then shows it unchecked with an
        // empty password field.
        page.keepLoggedInCheckbox.performClick();
        LoginLogout again = (LoginLogout) Host.open(Host.start(), 7);
        assertFalse(again.keepLoggedInCheckbox.isChecked());
        assertEquals("", again.passwordText.getText().toString());
    }

    @Test
    public void passwordIsNotKeptWhenKeepLoggedInIsOff() {
        Host.login(Host.start(), false);
        assertTrue(prefs.getBoolean("CTM_ValidUser", false));
        // The user is still valid, but no password is kept.
        assertNull(prefs.getString("password", null));
    }

    private String loginMessage(String username, String password) {
        LoginLogout page = (LoginLogout) Host.open(Host.start(), 7);
        page.usernameText.setText(username);
        page.passwordText.setText(password);
        // Clears earlier dialogs, so one left by a previous attempt is not taken for this one.
        ShadowAlertDialog.reset();
        page.loginButton.performClick();
        // ProgressDialog is a kind of AlertDialog and shows while the request runs, so the wait
        // skips it.
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every failure leaves the user invalid and the button reading Login.
        assertFalse(prefs.getBoolean("CTM_ValidUser", false));
        assertEquals("Login", page.loginButton.getText().toString());
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void failedLoginsSayWhy() throws Exception {
        StandInServer.addAccount(Host.MEMBER, Host.PASSWORD);
        assertEquals("Login Error: Userid/password are invalid.  Please try again", loginMessage(Host.MEMBER, "wrong"));
        assertEquals("Username/Password can not be blank: Please use a valid username/email and password.",
                loginMessage(Host.MEMBER, ""));
        // Stopping the server gives the connection error; it is restarted in finally because it is
        // started once for the whole JVM.
        StandInServer.stop();
        try {
            assertEquals("Login Error: There is an issue validating to the server.  Please try again",
                    loginMessage(Host.MEMBER, Host.PASSWORD));
        } finally {
            StandInServer.start();
        }
    }
}
