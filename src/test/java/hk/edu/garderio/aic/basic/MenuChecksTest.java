/*
 * Robolectric tests of the checks the menu runs for a signed-in user: a restart keeps the session,
 * server-side changes to the account end it, and version changes on the server raise the matching
 * download or app-update prompt. Each test signs in, changes a server fixture file with
 * Fixtures.edit, then opens the menu through menu() and reads the dialog with prompt(). prompt()
 * waits until MyApplication.getLastUpdateTime() is set again, so menu() must clear it first or the
 * wait ends before the checks run. accept() taps the dialog's positive button and returns the
 * intent it starts.
 */
package hk.edu.garderio.aic.basic;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static hk.edu.garderio.aic.basic.Fixtures.edit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import app.util.AppUtils;
import hk.edu.garderio.aic.basic.item.LectureDAO;

@RunWith(RobolectricTestRunner.class)
public class MenuChecksTest {

    /**
     * The application is cast to MyApplication so restart() can call resetState() on it;
     * assertLogsOut also reads its "user_info" preferences.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void restartStaysSignedInWithTheIssuedToken() throws Exception {
        LoginTest.login(LoginTest.account(1), "pw");
        // The download URL is read before and after restart() to show that the reloaded state
        // gives back the same value.
        String token = MyApplication.getDownloadUrl();
        restart();
        assertEquals(token, MyApplication.getDownloadUrl());
        // The cast fails with ClassCastException if the launch lands anywhere but the menu, so
        // reaching the menu is itself part of the check.
        MenuActivity menu = (MenuActivity) AppRunner.launch();
        assertTrue(prompt(menu).startsWith("Download materials\nA new version of the materials"));
    }

    @Test
    public void serverRevocationsLogOut() throws Exception {
        String user = LoginTest.account(1);
        LoginTest.login(user, "pw");
        // Changing the third field of the account's row from 1 to 0 is the server-side change this
        // test expects to be reported as an expired session.
        edit("accounts.csv", user + ",pw,1,1", user + ",pw,0,1");
        MenuActivity menu = menu();
        assertTrue(prompt(menu).startsWith("Session expired"));
        assertLogsOut(menu);

        user = LoginTest.account(2);
        // Signing in once as another device model and once as the real one gives the account two
        // activations; the model is restored at once so the second sign-in and later tests use the
        // default.
        String model = Build.MODEL;
        ShadowBuild.setModel("Galaxy Tab");
        LoginTest.login(user, "pw");
        ShadowBuild.setModel(model);
        LoginTest.login(user, "pw");
        // Lowering the row's last field from 2 to 1 leaves two activations over the limit, which
        // the menu must report.
        edit("accounts.csv", user + ",pw,1,2", user + ",pw,1,1");
        menu = menu();
        assertTrue(prompt(menu).startsWith("Activation limit exceeded"));
        assertLogsOut(menu);
    }

    @Test
    public void updatePromptsFollowServerVersions() throws Exception {
        LoginTest.login(LoginTest.account(1), "pw");
        Fixtures.download(1, AppUtils.englishLanguage);
        Fixtures.download(2, AppUtils.englishLanguage);
        // Both kinds of material were just downloaded at the server's versions, so no dialog shows
        // and prompt() returns "".
        assertEquals("", prompt(menu()));
        try {
            // Raising the last version column from 1.0 to 1.1 is expected to offer e-lectures, and
            // accepting passes downloadDirectly 2; raising the middle column next offers materials
            // with downloadDirectly 1.
            edit("languages.csv", "1,en,1.0,1.0", "1,en,1.0,1.1");
            MenuActivity menu = menu();
            assertTrue(prompt(menu).startsWith("Download e-lectures"));
            assertEquals(2, accept(menu).getIntExtra("downloadDirectly", 0));

            edit("languages.csv", "1,en,1.0,1.1", "1,en,1.1,1.1");
            menu = menu();
            // (?s) lets .* match across the newlines of the message, so only the title and the
            // "File size: n KB" line are pinned.
            assertTrue(prompt(menu).matches("(?s)Download materials\n.*File size: [0-9.]+ KB\n.*"));
            Intent download = accept(menu);
            assertEquals(1, download.getIntExtra("downloadDirectly", 0));
            assertEquals(AppUtils.englishLanguage, download.getSerializableExtra("lang"));

            edit("config.properties", "android_build=196", "android_build=197");
            // Clearing the time makes the checks run again for the higher build; the menu is
            // paused right after setup so any prompt has to wait.
            MyApplication.setLastUpdateTime(null);
            ActivityController<MenuActivity> paused = Robolectric.buildActivity(MenuActivity.class,
                    new Intent(app, MenuActivity.class)).setup().pause();
            assertEquals("a prompt waits while the menu is paused", "", prompt(paused.get()));
            paused.resume();
            // After resume the dialog is read directly from alertDialog; the "market" scheme shows
            // the update tap opens a store link rather than another screen.
            assertTrue(LoginTest.texts(paused.get().alertDialog).startsWith("App update available"));
            assertEquals("market", accept(paused.get()).getData().getScheme());
        } finally {
            // The edits are undone in reverse, in finally, so a failing assertion still leaves the
            // shared fixture files as the other tests expect.
            edit("languages.csv", "1,en,1.1,1.1", "1,en,1.0,1.0");
            edit("config.properties", "android_build=197", "android_build=196");
        }
    }

    @Test
    public void halfLoadedMaterialResumesAtStart() throws Exception {
        LoginTest.login(LoginTest.account(1), "pw");
        // Removing the saved material versions while leaving db_version set mimics a load that
        // stopped halfway; after a restart the launch should still reach the menu and the English
        // lecture table should hold its 3 rows.
        app.getSharedPreferences("user_info", 0).edit().remove("local_material_version")
                .putFloat("db_version", 1.061f).commit();
        restart();
        assertEquals(MenuActivity.class, AppRunner.launch().getClass());
        assertEquals(3, new LectureDAO(AppUtils.englishLanguage).getLectures(app).size());
    }

    /** A new process: the statics are lost and MyApplication loads them again. */
    private void restart() {
        app.resetState();
        app.onCreate();
    }

    /** The menu as the splash screen opens it for a signed-in user. */
    private MenuActivity menu() throws Exception {
        // prompt() treats a non-null last update time as "checks finished", so it is cleared here
        // before the menu starts.
        MyApplication.setLastUpdateTime(null);
        return (MenuActivity) AppRunner.start(new Intent(app, MenuActivity.class));
    }

    /** The texts of the dialog that the menu's checks raise, "" when none. */
    private static String prompt(MenuActivity menu) throws Exception {
        // Polls in 50 ms steps for at most 10 s; the extra 200 ms afterwards lets the dialog that
        // follows the checks be shown before it is read.
        long end = System.currentTimeMillis() + 10000;
        while (MyApplication.getLastUpdateTime() == null && System.currentTimeMillis() < end) {
            AppRunner.idle(50);
        }
        AppRunner.idle(200);
        return menu.alertDialog != null && menu.alertDialog.isShowing()
                ? LoginTest.texts(menu.alertDialog) : "";
    }

    private static Intent accept(MenuActivity menu) throws Exception {
        menu.alertDialog.getButton(BUTTON_POSITIVE).performClick();
        // Running the queued work lets the click's startActivity reach the shadow before
        // getNextStartedActivity() is read.
        AppRunner.idle(0);
        return shadowOf(menu).getNextStartedActivity();
    }

    private void assertLogsOut(MenuActivity menu) throws Exception {
        // A logout is judged by three results: the login screen is started, the server host is
        // emptied and the saved token is "".
        assertEquals(LoginActivity.class.getName(), accept(menu).getComponent().getClassName());
        assertEquals("", MyApplication.getServerHost());
        assertEquals("", app.getSharedPreferences("user_info", 0).getString("token", null));
    }
}
