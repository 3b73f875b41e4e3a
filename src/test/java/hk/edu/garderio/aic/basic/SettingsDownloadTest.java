/*
 * Robolectric tests of the settings screen's update and logout actions against the fixture server.
 * A test taps a preference with update() or by hand, then result() waits for the progress dialog
 * to close and returns the texts of the latest dialog, which is where success or failure is
 * reported. Some tests change the server's data files, the static URLs in AppUtils or
 * config.properties, and put each back in finally, since later tests share them. Checks go beyond
 * the dialog to saved preferences, files on disk, the stub server's token list and the material
 * list on the main screen.
 */
package hk.edu.garderio.aic.basic;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListAdapter;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import app.util.AppUtils;
import fragment.MaterialListFragment;
import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.AppLanguage;

@RunWith(RobolectricTestRunner.class)
public class SettingsDownloadTest {

    @Test
    public void downloadsAndUpdatesEachLanguageFromSettings() throws Exception {
        LoginTest.login(LoginTest.account(1), "pw");
        SettingsActivity settings = settings();
        // Each of the two languages gets both of its updates, keyed by the prefix plus the short
        // form, and each summary must then show the server's 1.0.
        for (AppLanguage lang : new AppLanguage[]{AppUtils.englishLanguage, AppUtils.spanishLanguage}) {
            for (String key : new String[]{"update_manual_", "update_e_lecture_"}) {
                assertTrue(update(settings, key + lang.getShortForm()).contains("The update has been completed."));
                assertEquals("Local version: 1.0", summary(settings, key + lang.getShortForm()));
            }
            assertTrue(new File(MyApplication.getMaterialDir(lang), "manual_1.html").exists());
            assertTrue(new File(MyApplication.getELectureDir(lang), "pdf/airway.pdf").exists());
        }
        // After the updates, the saved "local_material_version" JSON must hold 1.0 for both kinds
        // of material.
        assertTrue(settings.getSharedPreferences("user_info", 0).getString("local_material_version", "")
                .contains("\"materialVersion\":\"1.0\",\"eLectureVersion\":\"1.0\""));

        MainActivity main = (MainActivity) AppRunner.start(new Intent(settings, MainActivity.class));
        // The fragment in R.id.frameLayout is the material list; with the downloaded data it
        // should show 3 groups, the first with 3 children.
        ExpandableListAdapter list = ((MaterialListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.frameLayout)).listView.getExpandableListAdapter();
        assertEquals(3, list.getGroupCount());
        assertEquals(3, list.getChildrenCount(0));

        File languages = Fixtures.data("languages.csv");
        // The whole file is read first so finally can write it back unchanged, even if an
        // assertion fails halfway.
        String original = Files.readString(languages.toPath());
        try {
            // Only the Spanish row's first version is raised to 1.1, so one more manual update
            // fetches it and a repeat finds nothing newer.
            Files.writeString(languages.toPath(), original.replace("2,es,1.0,1.0", "2,es,1.1,1.0"));
            assertTrue(update(settings, "update_manual_es").contains("The update has been completed."));
            assertEquals("Local version: 1.1", summary(settings, "update_manual_es"));
            assertTrue(update(settings, "update_manual_es").contains("You already have the latest version."));
        } finally {
            Files.writeString(languages.toPath(), original);
        }
    }

    @Test
    public void logoutFreesTheDeviceAndResets() throws Exception {
        LoginTest.login(LoginTest.account(1), "pw");
        // The token is kept so the server's token list can later be searched for it; no entry may
        // both match it and still be active.
        String token = MyApplication.getDownloadUrl();
        Fixtures.download(1, AppUtils.englishLanguage);
        SettingsActivity settings = settings();
        settings.preferenceFragment.findPreference("logout").performClick();
        // The logout tap first asks for confirmation; the positive button starts the logout, and
        // waitForIntent gives it up to 10 s to open the next screen.
        LoginTest.latest().getButton(BUTTON_POSITIVE).performClick();
        Intent next = AppRunner.waitForIntent(10000);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        for (stub.StubServer.Token t : Fixtures.server().getTokens()) {
            assertFalse(t.token.equals(token) && t.active);
        }
        assertEquals("", MyApplication.getServerHost());
        assertEquals("", settings.getSharedPreferences("user_info", 0).getString("token", null));
        // Key 1 is English, the language downloaded above; after logout its version is "" and its
        // downloaded file is gone.
        assertEquals("", MyApplication.getMaterialVersions().get(1).getMaterialVersion());
        assertFalse(new File(MyApplication.getMaterialDir(AppUtils.englishLanguage), "1.pdf").exists());
    }

    @Test
    public void silentServerEndsUpdatesAndLogoutWithAnError() throws Exception {
        LoginTest.login(LoginTest.account(1), "pw");
        SettingsActivity settings = settings();
        // The URLs are static fields shared by every test, so their values are kept and restored
        // in finally.
        String version = AppUtils.versionUrl, download = AppUtils.downloadUrl, logout = AppUtils.logoutUrl;
        // Port 0 picks a free port; the socket's accept() is never called, so connections wait in
        // the backlog and no bytes ever come back.
        try (ServerSocket silent = new ServerSocket(0)) { // takes connections, never answers
            AppUtils.versionUrl = "https://localhost:" + silent.getLocalPort() + "/version.php";
            assertTrue(update(settings, "update_manual_en").startsWith("Failed to connect to the server"));
            // The version URL is restored before the download URL is pointed at the silent port,
            // so the second update gets past the version check and fails on the download itself.
            AppUtils.versionUrl = version;
            AppUtils.downloadUrl = "https://localhost:" + silent.getLocalPort() + "/download.php";
            assertTrue(update(settings, "update_manual_en").contains("Failed to download the materials."));
            AppUtils.logoutUrl = "https://localhost:" + silent.getLocalPort() + "/logout.php";
            settings.preferenceFragment.findPreference("logout").performClick();
            LoginTest.latest().getButton(BUTTON_POSITIVE).performClick();
            AppRunner.idle(0);
            assertTrue(result(settings).contains("Cannot connect to the server."));
        } finally {
            AppUtils.versionUrl = version;
            AppUtils.downloadUrl = download;
            AppUtils.logoutUrl = logout;
        }
    }

    @Test
    public void updateCompletesOnARecreatedScreen() throws Exception {
        LoginTest.login(LoginTest.account(1), "pw");
        // recreate() destroys and rebuilds the activity before the tap, so the update must report
        // its result on the new instance; the fragment is fetched from R.id.pref_container on that
        // instance.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().recreate().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.pref_container))
                .findPreference("update_manual_en").performClick();
        assertTrue(result(settings).contains("The update has been completed."));
    }

    @Test
    public void largeZipSentWithNoLengthIsDownloaded() throws Exception {
        LoginTest.login(LoginTest.account(1), "pw");
        File big = new File(Fixtures.data("material/es/files"), "big.bin");
        // 22 << 20 is 23,068,672 bytes; random bytes from a fixed seed keep the file large inside
        // the zip and identical on every run.
        byte[] bytes = new byte[22 << 20]; // over 21 MB
        new Random(1).nextBytes(bytes);
        Files.write(big.toPath(), bytes);
        // With chunked_downloads on, the zip is sent with no length, so the download must read
        // until the stream ends.
        Fixtures.edit("config.properties", "chunked_downloads=false", "chunked_downloads=true");
        try {
            assertTrue(update(settings(), "update_manual_es").contains("The update has been completed."));
            assertEquals(bytes.length, new File(MyApplication.getMaterialDir(AppUtils.spanishLanguage),
                    "big.bin").length());
        } finally {
            Fixtures.edit("config.properties", "chunked_downloads=true", "chunked_downloads=false");
            // The file is removed in finally so the Spanish materials of other tests keep their
            // usual size.
            big.delete();
        }
    }

    /** The settings screen as the menu's settings button opens it. */
    private static SettingsActivity settings() throws Exception {
        // FLAG_ACTIVITY_CLEAR_TOP is added as the menu's settings button does.
        return (SettingsActivity) AppRunner.start(new Intent(RuntimeEnvironment.getApplication(),
                SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** Taps an update preference and returns the texts of the dialog that ends the update. */
    private static String update(SettingsActivity settings, String key) throws Exception {
        settings.preferenceFragment.findPreference(key).performClick();
        return result(settings);
    }

    /** Waits for the progress dialog to close; returns the texts of the dialog that follows. */
    private static String result(SettingsActivity settings) throws Exception {
        // Polls every 50 ms for up to 20 s; if the progress dialog is still open then, the latest
        // dialog is read anyway and the caller's text check fails.
        long end = System.currentTimeMillis() + 20000;
        while (settings.progressDialog.isShowing() && System.currentTimeMillis() < end) {
            AppRunner.idle(50);
        }
        return LoginTest.texts(LoginTest.latest());
    }

    private static String summary(SettingsActivity settings, String key) {
        return settings.preferenceFragment.findPreference(key).getSummary().toString();
    }
}
