/*
 * Robolectric tests of login against a stub server started through Fixtures.server(). They cover a
 * click with empty fields, the find-account link, the terms dialog, reaching the menu with a
 * stored token, refused logins, and an account's device limit, where the user picks a device to
 * free. The static helpers create accounts, log in, wait for server answers and read server tokens
 * and dialog texts. waitForAnswer returns once login stops, the screen finishes or a new dialog
 * appears, after ten seconds at most.
 */
package hk.edu.garderio.aic.basic;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.io.Writer;

import app.util.AppUtils;
import hk.cuhk.edu.aic.basic.R;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void termsThenLoginReachesMenuWithDownloadPrompt() throws Exception {
        Fixtures.server();
        LoginActivity login = (LoginActivity) AppRunner.launch();
        login.loginButton.performClick();
        // With both fields empty no dialog opens, which shows that no login request was started.
        assertNull("empty fields send nothing", ShadowDialog.getLatestDialog());

        login.findAccountButton.performClick();
        // The find-account button hands off to an ACTION_VIEW intent rather than to a screen of
        // this app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());

        login.usernameField.setText("trainee");
        login.passwordField.setText("cpr2024");
        login.loginButton.performClick();
        // Valid credentials first bring up the terms; only accepting them with the positive button
        // lets the login go on to the menu.
        assertTrue(texts(latest()).startsWith("Terms and Conditions"));
        latest().getButton(BUTTON_POSITIVE).performClick();
        MenuActivity menu = (MenuActivity) AppRunner.next(10000);

        // The value from getDownloadUrl must equal the server's active token for this user and
        // device model, and the token saved in the user_info preferences.
        String token = MyApplication.getDownloadUrl();
        assertEquals(token, activeToken("trainee", Build.MODEL).token);
        assertEquals(token, menu.getSharedPreferences("user_info", 0).getString("token", null));
        // With no materials downloaded, the menu prompts at once. Accepting starts
        // SettingsActivity with downloadDirectly set to 1 and the English language.
        assertTrue(texts(latest()).contains("No materials have been downloaded yet"));
        latest().getButton(BUTTON_POSITIVE).performClick();
        // idle(0) runs pending main-looper work so the click's startActivity is recorded before it
        // is read.
        AppRunner.idle(0);
        Intent download = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(1, download.getIntExtra("downloadDirectly", 0));
        assertEquals(AppUtils.englishLanguage, download.getSerializableExtra("lang"));
    }

    @Test
    public void refusedLoginsShowTheReason() throws Exception {
        LoginActivity login = login("trainee", "wrong");
        // A wrong password shows the server's reason, and the login button is visible again for a
        // retry.
        assertEquals("Incorrect username or password.", login.errorText.getText().toString());
        assertEquals(View.VISIBLE, login.loginButton.getVisibility());

        login.usernameField.setText("suspended");
        login.passwordField.setText("cpr2024");
        login.loginButton.performClick();
        waitForAnswer(login);
        assertEquals("Your account is not active.", login.errorText.getText().toString());
        // A suspended account is refused with its own message, and the server host stays empty.
        assertEquals("", MyApplication.getServerHost());
    }

    @Test
    public void deviceLimitLetsUserFreeADevice() throws Exception {
        // A fresh account limited to one device, so a second device model reaches the limit.
        String user = account(1);
        String model = Build.MODEL;
        // ShadowBuild changes Build.MODEL, so this first login registers as a "Galaxy Tab". The
        // real model is restored before the second login, which then counts as a different device.
        ShadowBuild.setModel("Galaxy Tab");
        login(user, "pw");
        String tabToken = MyApplication.getDownloadUrl();
        ShadowBuild.setModel(model);

        LoginActivity login = login(user, "pw");
        // At the limit, a list dialog shows each active device as manufacturer plus model. The
        // negative button gives up and leaves the limit message.
        assertEquals(Build.MANUFACTURER + " Galaxy Tab",
                latest().getListView().getAdapter().getItem(0));
        latest().getButton(BUTTON_NEGATIVE).performClick();
        AppRunner.idle(0);
        assertEquals("This account has reached the maximum number of activated devices.",
                login.errorText.getText().toString());

        // On the retry, picking row 0 frees the tablet. The login then finishes with a new token
        // for this model, and the tablet's token is no longer active.
        login.loginButton.performClick();
        waitForAnswer(login);
        latest().getListView().performItemClick(null, 0, 0);
        waitForAnswer(login);
        assertTrue(login.isFinishing());
        assertEquals(MyApplication.getDownloadUrl(), activeToken(user, model).token);
        assertNull(activeToken(user, "Galaxy Tab"));
        assertFalse(activeToken(user, model).token.equals(tabToken));
    }

    @Test
    public void recreatedScreenShowsTheForm() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // Waiting 3000 ms lets the intro end; the recreated screen must show the form without
        // restoring the cover view.
        AppRunner.idle(3000); // the intro ends
        assertNull("no cover over the form", screen.recreate().get().findViewById(R.id.cover));
    }

    //------------------------------- shared with the other server tests -------------------------------//

    /** Adds an active account (password "pw") with the device limit given; returns its name. */
    static String account(int deviceLimit) throws Exception {
        // The nanoTime suffix gives each call a new name, so rows appended to the shared
        // accounts.csv do not collide.
        String user = "user" + System.nanoTime();
        // Append mode keeps the earlier rows; each row holds the name, password pw, a 1 field and
        // the device limit.
        try (Writer out = new FileWriter(Fixtures.data("accounts.csv"), true)) {
            out.write(user + ",pw,1," + deviceLimit + "\n");
        }
        return user;
    }

    /** Logs in on a new login screen, confirming the terms, and waits for the server's answer. */
    static LoginActivity login(String user, String password) throws Exception {
        Fixtures.server();
        Fixtures.network(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usernameField.setText(user);
        login.passwordField.setText(password);
        login.loginButton.performClick();
        // Assumes the latest dialog is the terms dialog and accepts it.
        latest().getButton(BUTTON_POSITIVE).performClick();
        waitForAnswer(login);
        // Clears the recorded started activities so callers see only the intents their own actions
        // start.
        shadowOf(login).clearNextStartedActivities();
        return login;
    }

    static void waitForAnswer(LoginActivity login) throws Exception {
        // Keeps the current latest dialog so that any different one can be read as the server's
        // answer, such as the device list.
        Dialog before = ShadowDialog.getLatestDialog();
        AppRunner.idle(0);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms while login is still pending, the screen is open, no new dialog has
        // appeared and the ten-second limit has not passed.
        while (login.loggingIn && !login.isFinishing() && ShadowDialog.getLatestDialog() == before
                && System.currentTimeMillis() < end) {
            AppRunner.idle(50);
        }
    }

    static StubServer.Token activeToken(String user, String model) throws Exception {
        // Calling Fixtures.server() here returns the stub server whose tokens are read, then scans
        // them all for a match.
        for (StubServer.Token t : Fixtures.server().getTokens()) {
            // Only active tokens count, and the username and device model must both match. The
            // first match is returned, or null when none matches.
            if (t.active && t.username.equals(user) && t.deviceModel.equals(model)) return t;
        }
        return null;
    }

    static AlertDialog latest() {
        // The cast assumes the latest dialog is an AppCompat AlertDialog; the result is null when
        // no dialog has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The visible texts of a dialog, one a line. */
    static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children, so only text a user could see
        // is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextViews with no text add nothing. Walking depth-first puts the lines in layout order,
        // so a dialog's title comes first, as the startsWith check above needs.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
