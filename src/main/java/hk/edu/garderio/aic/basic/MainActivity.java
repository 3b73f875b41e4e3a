/*
 * Hosts five content screens in one frame and switches between them from the bottom navigation
 * bar. Both the bar's listener and onCreate reduce a choice to a tab index from 0 to 4. selectTab
 * turns that index into a new fragment and an action bar title, and selectedTab remembers the
 * shown index so that selecting the same tab again does nothing.
 */
package hk.edu.garderio.aic.basic;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fragment.AlgorithmFragment;
import fragment.AllFragment;
import fragment.CalculatorFragment;
import fragment.QuickRefFragment;
import fragment.VideoFragment;

import hk.cuhk.edu.aic.basic.R;

public class MainActivity extends AppCompatActivity {

    /**
     * -1 means nothing is shown yet, so the first selectTab call with a real index always goes
     * ahead.
     */
    public int selectedTab = -1;
    public final BottomNavigationView.OnNavigationItemSelectedListener navItemListener = item -> {
        // Menu ids missing from the switch keep -1, which selectTab rejects.
        int tabId = -1;
        switch (item.getItemId()) {
            case R.id.navigation_all:
                tabId = 0;
                break;
            case R.id.navigation_quick_ref:
                tabId = 1;
                break;
            case R.id.navigation_algorithm:
                tabId = 2;
                break;
            case R.id.navigation_video:
                tabId = 3;
                break;
            case R.id.navigation_calculator:
                tabId = 4;
                break;
        }
        return selectTab(tabId);
    };

    public boolean selectTab(int tabId) {
        // Reselecting the shown tab keeps the current fragment instead of rebuilding it.
        if (tabId == selectedTab) return false;

        Fragment fragment;
        String title;

        switch (tabId) {
            case 0:
                fragment = new AllFragment();
                title = getString(R.string.menu_all);
                break;
            case 1:
                fragment = new QuickRefFragment();
                title = getString(R.string.menu_quick_ref);
                break;
            case 2:
                fragment = new AlgorithmFragment();
                title = getString(R.string.menu_algorithm);
                break;
            case 3:
                fragment = new VideoFragment();
                title = getString(R.string.menu_video);
                break;
            case 4:
                fragment = new CalculatorFragment();
                title = getString(R.string.menu_calculator);
                break;
            default:
                // Unknown indexes return false, which tells the navigation bar to leave its
                // selection unchanged.
                return false;
        }


        selectedTab = tabId;

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // replace drops whatever fragment the frame held, so each switch creates a new instance
        // with fresh state.
        tx.replace(R.id.frameLayout, fragment);
        tx.commit();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        Bundle extras = getIntent().getExtras();
        int tabId = 0;

        if (extras != null) {
            // getInt gives 0 when the key is missing; values below 0 or above 5 fall back to the
            // first tab.
            tabId = extras.getInt("tab_id");
            Log.d("tab_id", "" + tabId);
            if (tabId < 0 || tabId > 5)
                tabId = 0;
        }

        Toolbar mTopToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mTopToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow, which onOptionsItemSelected handles as a back press.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        BottomNavigationView navigation = findViewById(R.id.navigation);
        // The listener is set first, so the setSelectedItemId call below already runs selectTab
        // through it, just as a tap would.
        navigation.setOnNavigationItemSelectedListener(navItemListener);

        switch (tabId) {
            case 0:
                navigation.setSelectedItemId(R.id.navigation_all);
                break;
            case 1:
                navigation.setSelectedItemId(R.id.navigation_quick_ref);
                break;
            case 2:
                navigation.setSelectedItemId(R.id.navigation_algorithm);
                break;
            case 3:
                navigation.setSelectedItemId(R.id.navigation_video);
                break;
            case 4:
                navigation.setSelectedItemId(R.id.navigation_calculator);
                break;
        }

        // If the listener has already shown this tab, the equality guard in selectTab turns this
        // call into a no-op.
        selectTab(tabId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id_ = item.getItemId();
        if (id_ == android.R.id.home) {
            // The up arrow acts like the back key, and the item is still passed to the superclass
            // afterwards.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
