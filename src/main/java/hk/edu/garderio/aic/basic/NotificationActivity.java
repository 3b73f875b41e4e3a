/*
 * Hosts the notification preferences fragment in a screen whose up arrow simply closes it.
 */
package hk.edu.garderio.aic.basic;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.util.NotificationSettingsFragment;

import hk.cuhk.edu.aic.basic.R;

public class NotificationActivity extends AppCompatActivity {

    public NotificationSettingsFragment settingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // the first launch; after a restore the settingsFragment field stays null.
        if (savedInstanceState == null) {
            settingsFragment = new NotificationSettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.pref_container, settingsFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow finishes the activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
