/*
 * Robolectric tests of the settings switches: mobile data, list expansion and the per-language
 * update notifications. One test changes the switches through the screens, resets the statics and
 * reloads the saved user information with restart(), then checks both the statics and the switches
 * shown on freshly opened screens. The others check what each switch changes elsewhere: whether an
 * update runs on a cellular network, whether the material list opens expanded, and which update
 * prompt the menu shows. set() clicks a switch only when its state differs, so the tests can
 * demand a state whatever the start.
 */
package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.HashMap;

import app.util.AppUtils;
import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import hk.edu.garderio.aic.basic.item.LocalMaterialVersion;

@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * findPreference is generic, so the result is cast to SwitchPreference at the call; a key
     * naming another kind of preference throws ClassCastException.
     */
    private static SwitchPreference pref(PreferenceFragmentCompat fragment, String key) {
        return fragment.findPreference(key);
    }

    private SettingsActivity settings() throws Exception {
        return (SettingsActivity) AppRunner.start(new Intent(app, SettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private NotificationActivity notifications(SettingsActivity settings) throws Exception {
        // The "notification" preference starts NotificationActivity; its intent is taken from the
        // shadow and started through AppRunner so the screen goes through its lifecycle.
        settings.preferenceFragment.findPreference("notification").performClick();
        return (NotificationActivity) AppRunner.start(shadowOf(settings).getNextStartedActivity());
    }

    /** What a restart does: the saved user information is loaded into fresh state. */
    private static void restart(Context context) {
        // These statics go back to their defaults before loadUserInformation, so a true or a
        // changed version map afterwards can only come from the saved information.
        MyApplication.setMobileNetworkAllowed(false);
        MyApplication.setListExpanded(false);
        MyApplication.setMaterialVersions(new HashMap<>());
        new DatabaseHelper().loadUserInformation(context);
    }

    private static void set(SwitchPreference pref, boolean on) {
        if (pref.isChecked() != on) pref.performClick();
    }

    @Test
    public void switchesAreSavedAndShownAgainAfterRestart() throws Exception {
        MenuActivity menu = AboutMenuTest.menu();
        menu.findViewById(R.id.menuBtn_setting).performClick();
        SettingsActivity settings = (SettingsActivity) AppRunner.start(shadowOf(menu).getNextStartedActivity());
        pref(settings.preferenceFragment, "mobile_network").performClick();
        pref(settings.preferenceFragment, "list_expand").performClick();
        NotificationActivity notifications = notifications(settings);
        // The Spanish switch's starting state is recorded because the test does not fix it; after
        // one click its saved value must be the opposite.
        boolean es = pref(notifications.settingsFragment, "es_manual").isChecked();
        for (String key : new String[]{"en_manual", "en_e_lecture", "es_manual"}) {
            pref(notifications.settingsFragment, key).performClick();
        }

        restart(app);
        assertTrue(MyApplication.isMobileNetworkAllowed());
        assertTrue(MyApplication.isListExpanded());
        LocalMaterialVersion en = MyApplication.getMaterialVersions().get(1);
        assertFalse(en.isMaterialUpdateNotification());
        assertFalse(en.iseLectureUpdateNotification());
        // Keys 1 and 2 of the version map are read as English and Spanish, matching the en_ and
        // es_ switches clicked above.
        assertEquals(!es, MyApplication.getMaterialVersions().get(2).isMaterialUpdateNotification());

        settings = settings();
        assertTrue(pref(settings.preferenceFragment, "mobile_network").isChecked());
        assertTrue(pref(settings.preferenceFragment, "list_expand").isChecked());
        notifications = notifications(settings);
        assertFalse(pref(notifications.settingsFragment, "en_manual").isChecked());
        assertFalse(pref(notifications.settingsFragment, "en_e_lecture").isChecked());
        assertEquals(!es, pref(notifications.settingsFragment, "es_manual").isChecked());
    }

    private String updateEnglishManual(SettingsActivity settings) {
        settings.preferenceFragment.findPreference("update_manual_en").performClick();
        // The update tap shows a dialog at once; its message is null when the dialog has no
        // standard message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void mobileDataSwitchDecidesWhetherUpdatesRunOnCellular() throws Exception {
        AboutMenuTest.loggedIn();
        // With no network at all, the update is refused with error_network_X whatever the switch
        // says.
        Fixtures.network(false);
        SettingsActivity settings = settings();
        assertEquals(app.getString(R.string.error_network_X), updateEnglishManual(settings));

        Fixtures.network(true);
        // The active network is marked as cellular so the mobile-data switch decides: off gives
        // error_network_user_block, on lets the update start.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        set(pref(settings.preferenceFragment, "mobile_network"), false);
        assertEquals(app.getString(R.string.error_network_user_block), updateEnglishManual(settings));

        set(pref(settings.preferenceFragment, "mobile_network"), true);
        assertNotEquals(app.getString(R.string.error_network_user_block), updateEnglishManual(settings));
        // Polls up to 100 times at 200 ms, about 20 s, until the English material version is no
        // longer empty, that is until the download has been saved.
        for (int i = 0; i < 100 && MyApplication.getMaterialVersions().get(1).getMaterialVersion().isEmpty(); i++) {
            AppRunner.idle(200);
        }
        assertEquals("1.0", MyApplication.getMaterialVersions().get(1).getMaterialVersion());
    }

    @Test
    public void listExpandSwitchOpensTheMaterialGroups() throws Exception {
        AboutMenuTest.loggedIn();
        Fixtures.download(1, AppUtils.englishLanguage);
        // Runs once with the switch on and once off; a new MainActivity on tab 0 is started each
        // time, and its first group must be expanded exactly when the switch is on.
        for (boolean on : new boolean[]{true, false}) {
            set(pref(settings().preferenceFragment, "list_expand"), on);
            Activity tabs = AppRunner.start(new Intent(app, MainActivity.class).putExtra("tab_id", 0));
            AppRunner.idle(300);
            ExpandableListView list = tabs.findViewById(R.id.elvMaterials);
            assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
            assertEquals(on, list.isGroupExpanded(0));
        }
    }

    @Test
    public void updatePromptsFollowTheNotificationSwitches() throws Exception {
        // Spanish and English manual prompts are turned off and only the English e-lecture one on,
        // so the menu can show just the e-lecture prompt.
        NotificationActivity notifications = notifications(settings());
        set(pref(notifications.settingsFragment, "es_manual"), false);
        set(pref(notifications.settingsFragment, "en_manual"), false);
        set(pref(notifications.settingsFragment, "en_e_lecture"), true);
        AboutMenuTest.menu();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected message is the e-lecture string followed by the download's size, 1.6 KB for
        // the fixture.
        assertEquals(app.getString(R.string.new_e_lecture_update_available) + "\n\nFile size: 1.6 KB",
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());

        set(pref(notifications.settingsFragment, "en_e_lecture"), false);
        AboutMenuTest.menu();
        // With every switch off, the menu raises no new dialog, so the latest dialog is still the
        // one from the first menu.
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }
}
