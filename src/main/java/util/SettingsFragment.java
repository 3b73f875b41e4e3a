/*
 * Builds the settings screen from the settings_preference XML and wires each entry to its host
 * activity or to MyApplication. onCreatePreferences inflates the XML, keeps the host as
 * settingsActivity, then calls initPreferences, which looks every entry up by key and so must run
 * after inflation. The four update entries pass a type (1 manual, 2 e-lecture) and a language to
 * SettingsActivity.startUpdate, and refreshPreferences rewrites their summaries from
 * MyApplication's material versions. Each switch writes its new value into MyApplication and then
 * calls DatabaseHelper.updateDefault; notification opens NotificationActivity, and logout leaves
 * the confirmation to the activity.
 */
package util;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.MyApplication;
import hk.edu.garderio.aic.basic.NotificationActivity;
import hk.edu.garderio.aic.basic.SettingsActivity;
import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import hk.edu.garderio.aic.basic.item.LocalMaterialVersion;

/**
 * Settings shown in SettingsActivity: manual and e-lecture updates for English and Spanish (the
 * local version as summary), the mobile data and expanded list switches (saved with
 * DatabaseHelper.updateDefault), notification settings and logout.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Set in onCreatePreferences before any listener is attached; every listener and update call
     * reaches the activity through this field.
     */
    public SettingsActivity settingsActivity;
    /**
     * The four update entries are kept as fields so that refreshPreferences can rewrite their
     * summaries after initPreferences has looked them up.
     */
    public Preference englishManualPreference;
    public Preference englishELecturePreference;
    public Preference spanishManualPreference;
    public Preference spanishELecturePreference;

    //----------------------- EVENT -----------------------------------------

    // Event Handler, called by system
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflation comes first because initPreferences finds every entry by the keys defined in
        // this XML.
        addPreferencesFromResource(R.xml.settings_preference);

        // Get Activity instance
        settingsActivity = (SettingsActivity) getActivity();

        // Get specific preferences
        initPreferences();
    }

    //--------------- PREFERENCE LISTENERS -----------------

    private boolean onMobileNetworkChanged(Preference preference, Object newValue) {
        // The cast holds because this listener is only attached to a SwitchPreference, whose new
        // value is a Boolean; MyApplication is set before updateDefault is called.
        MyApplication.setMobileNetworkAllowed((Boolean) newValue);
        DatabaseHelper.updateDefault(settingsActivity);
        return true;
    }

    /**
     * Same steps as onMobileNetworkChanged, for the list_expand switch; returning true lets the
     * switch take the new state.
     */
    private boolean onListExpandChanged(Preference preference, Object newValue) {
        MyApplication.setListExpanded((Boolean) newValue);
        DatabaseHelper.updateDefault(settingsActivity);
        return true;
    }

    private boolean onNotificationClicked(Preference preference) {
        // Opens the notification settings as a separate activity started from SettingsActivity.
        startActivity(new Intent(settingsActivity, NotificationActivity.class));
        return true;
    }

    private boolean onLogoutClicked(Preference preference) {
        // The logout dialog belongs to SettingsActivity; returning true marks the click as
        // handled.
        settingsActivity.showLogoutDialog();
        return true;
    }

    //----------------------- INITIALIZATION -----------------------------------------

    public final void initPreferences() {
        // Update preferences (1 = manual, 2 = e-lecture)
        englishManualPreference = findPreference("update_manual_en");
        // Each lambda fixes the update type and language, and ignores the clicked preference p.
        englishManualPreference.setOnPreferenceClickListener(p -> startUpdate(1, AppUtils.englishLanguage));
        englishELecturePreference = findPreference("update_e_lecture_en");
        englishELecturePreference.setOnPreferenceClickListener(p -> startUpdate(2, AppUtils.englishLanguage));
        spanishManualPreference = findPreference("update_manual_es");
        spanishManualPreference.setOnPreferenceClickListener(p -> startUpdate(1, AppUtils.spanishLanguage));
        spanishELecturePreference = findPreference("update_e_lecture_es");
        spanishELecturePreference.setOnPreferenceClickListener(p -> startUpdate(2, AppUtils.spanishLanguage));
        // Summaries are filled here so the versions show on first display, not only after an
        // update.
        refreshPreferences();

        // Switches start from the values loaded into MyApplication
        SwitchPreference mobileNetworkPreference = findPreference("mobile_network");
        // The checked state is taken from MyApplication, so the switch shows the value the app is
        // using.
        mobileNetworkPreference.setChecked(MyApplication.isMobileNetworkAllowed());
        mobileNetworkPreference.setOnPreferenceChangeListener(this::onMobileNetworkChanged);
        SwitchPreference listExpandPreference = findPreference("list_expand");
        listExpandPreference.setChecked(MyApplication.isListExpanded());
        listExpandPreference.setOnPreferenceChangeListener(this::onListExpandChanged);

        findPreference("notification").setOnPreferenceClickListener(this::onNotificationClicked);
        findPreference("logout").setOnPreferenceClickListener(this::onLogoutClicked);
    }

    /**
     * Shows the local manual and e-lecture version of each language as the summaries, e.g. after
     * an update has finished.
     */
    public void refreshPreferences() {
        // Versions are looked up by the language's apid; a language with no entry yields null,
        // which the lines below turn into an empty version.
        LocalMaterialVersion englishVersion = MyApplication.getMaterialVersions().get(AppUtils.englishLanguage.getApid());
        LocalMaterialVersion spanishVersion = MyApplication.getMaterialVersions().get(AppUtils.spanishLanguage.getApid());
        // Example: no English entry gives "" for both English rows, so both show
        // settings_not_downloaded.
        englishManualPreference.setSummary(versionSummary(englishVersion == null ? "" : englishVersion.getMaterialVersion()));
        englishELecturePreference.setSummary(versionSummary(englishVersion == null ? "" : englishVersion.geteLectureVersion()));
        spanishManualPreference.setSummary(versionSummary(spanishVersion == null ? "" : spanishVersion.getMaterialVersion()));
        spanishELecturePreference.setSummary(versionSummary(spanishVersion == null ? "" : spanishVersion.geteLectureVersion()));
    }

    // An empty version means nothing of that kind is downloaded.
    private String versionSummary(String version) {
        // Expects a non-null string; otherwise the version is passed as the format argument of
        // settings_local_version.
        return version.isEmpty() ? getString(R.string.settings_not_downloaded)
                : getString(R.string.settings_local_version, version);
    }

    /**
     * Returns true so the click counts as handled; the update itself runs in SettingsActivity.
     */
    private boolean startUpdate(int updateType, AppLanguage language) {
        settingsActivity.startUpdate(updateType, language);
        return true;
    }
}
