/*
 * Preference screen showing per-language update-notification switches. onCreatePreferences loads
 * the XML and takes the host activity, then initPreferences takes the version entries for keys 1
 * and 2 from MyApplication, sets each switch from its stored flag and attaches a listener. Each
 * listener writes the new flag onto the matching LocalMaterialVersion and then calls
 * DatabaseHelper.updateDefault with the activity. English has a manual switch and an e-lecture
 * switch; Spanish has only a manual switch.
 */
package app.util;

import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.MyApplication;
import hk.edu.garderio.aic.basic.NotificationActivity;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import hk.edu.garderio.aic.basic.item.LocalMaterialVersion;

import java.util.Map;

public class NotificationSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Set in onCreatePreferences. The cast requires the fragment to be hosted by a
     * NotificationActivity, otherwise it throws ClassCastException.
     */
    public NotificationActivity notificationActivity;
    /**
     * The entry under key 1 carries both the English manual flag and the e-lecture flag. When the
     * map has no key 1 it stays null, and changes to either switch are not stored.
     */
    public LocalMaterialVersion englishManualVersion;
    public LocalMaterialVersion spanishManualVersion;

    //----------------------- EVENT -----------------------------------------

    // Event Handler, called by system
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML is loaded before initPreferences runs so that findPreference can resolve the
        // switch keys.
        addPreferencesFromResource(R.xml.notification_preference);

        // Get Activity instance
        notificationActivity = (NotificationActivity) getActivity();

        // Get specific preferences
        initPreferences();
    }

    //--------------- PREFERENCE LISTENERS -----------------

    private boolean onManualNotificationChanged(Preference preference, Object newValue) {
        // A SwitchPreference delivers its new state as a Boolean. The method returns true in every
        // case, so the switch accepts the change whether or not an entry existed to store it.
        Boolean newBoolValue = (Boolean) newValue;
        Log.i("Test", "New value " + newBoolValue);
        if (englishManualVersion != null) {
            englishManualVersion.setMaterialUpdateNotification(newBoolValue);
            // The flag is set on the entry before DatabaseHelper.updateDefault runs, so that call
            // sees the new value.
            DatabaseHelper.updateDefault(notificationActivity);
        }
        return true;
    }

    private boolean onELectureNotificationChanged(Preference preference, Object newValue) {
        if (englishManualVersion != null) {
            // The e-lecture flag also lives on the English entry, not on a separate one.
            englishManualVersion.seteLectureUpdateNotification((Boolean) newValue);
            DatabaseHelper.updateDefault(notificationActivity);
        }
        return true;
    }

    private boolean onSpanishManualNotificationChanged(Preference preference, Object newValue) {
        if (spanishManualVersion != null) {
            spanishManualVersion.setMaterialUpdateNotification((Boolean) newValue);
            DatabaseHelper.updateDefault(notificationActivity);
        }
        return true;
    }


    //----------------------- INITIALIZATION -----------------------------------------

    public final void initPreferences() {
        // Get preferences by its keys
        SwitchPreference englishManualPreference = (SwitchPreference) findPreference("en_manual");
        SwitchPreference englishELecturePreference = (SwitchPreference) findPreference("en_e_lecture");
        SwitchPreference spanishManualPreference = (SwitchPreference) findPreference("es_manual");

        // Initialize notification setting (1 = English, 2 = Spanish)
        Map<Integer, LocalMaterialVersion> materialVersionMap = MyApplication.getMaterialVersions();
        // Keys 1 and 2 match the ids given to AppUtils.englishLanguage and
        // AppUtils.spanishLanguage.
        englishManualVersion = materialVersionMap.get(1);
        // A switch is set only when both the preference and its entry exist; otherwise it keeps
        // its XML default.
        if (englishManualPreference != null && englishManualVersion != null)
            englishManualPreference.setChecked(englishManualVersion.isMaterialUpdateNotification());
        if (englishELecturePreference != null && englishManualVersion != null)
            englishELecturePreference.setChecked(englishManualVersion.iseLectureUpdateNotification());
        spanishManualVersion = materialVersionMap.get(2);
        if (spanishManualPreference != null && spanishManualVersion != null)
            spanishManualPreference.setChecked(spanishManualVersion.isMaterialUpdateNotification());

        // Put a listener for manual
        if (englishManualPreference != null)
            englishManualPreference.setOnPreferenceChangeListener(this::onManualNotificationChanged);

        // Put a listener for eLecture
        if (englishELecturePreference != null)
            englishELecturePreference.setOnPreferenceChangeListener(this::onELectureNotificationChanged);

        // Put a listener for manual
        if (spanishManualPreference != null)
            spanishManualPreference.setOnPreferenceChangeListener(this::onSpanishManualNotificationChanged);
    }
}
