/*
 * Shows one pager page per language returned by MyApplication.getLanguages(). Each page is a
 * ManualListFragment built with that language, which is also put in its arguments under "lang",
 * and each tab is labelled with the language's full name. A search view in the toolbar menu stores
 * the submitted text in lowercase and hands it to the fragment on the current page. The same
 * stored text is handed to the page on screen each time the pager settles, so a page reached later
 * gets it too. The adapter keeps the fragments it creates by position so the activity can reach
 * the page on screen.
 */
package hk.edu.garderio.aic.basic.manual;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import fragment.ManualListFragment;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.MyApplication;
import hk.edu.garderio.aic.basic.item.AppLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class handle the page of all languages.
 *
 * It is basically an image of the ManualPageViewerActivity.
 *
 */
public class ManualListPageViewerActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private Context context;

    /**
     * Position of the page on screen, kept by onPageSelected; it picks which fragment gets the
     * search text. A new instance starts at 0, so the pager opens on the first language.
     */
    private int currentPage = 0;

    private ViewPager2 pager;

    /**
     * Static, so every instance of this activity shares it; onCreate overwrites it with the
     * language count before the adapter is built.
     */
    private static int pageCount = 1;

    private LanguagePagerAdapter adapter;

    /**
     * The map values copied into a list so that a pager position indexes a language; configureTab
     * and createFragment both read this list, so a tab label always matches its page.
     */
    private List<AppLanguage> languages;

    /**
     * Last submitted query, lowercased; empty until the first submit, so the idle callback passes
     * an empty string before any search.
     */
    private String searchQuery = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manual_list_page_viewer);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        context = this;
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The same size as the list built on the next line, so every position from 0 to pageCount
        // - 1 has a language.
        pageCount = MyApplication.getLanguages().size();

        languages = new ArrayList<>(MyApplication.getLanguages().values());

        pager = (ViewPager2) findViewById(R.id.pager);
        adapter = new LanguagePagerAdapter(getSupportFragmentManager(), getLifecycle());
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPage);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Only a real change is recorded; selecting the page already shown leaves the
                // state as it is.
                if (currentPage != position) {
                    currentPage = position;
                    System.out.println("onPageSelected: " + position);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When the pager settles, the stored query is applied again to the page now
                // showing, so every language page is filtered by the same text.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    ((ManualListFragment) adapter.getFragmentAt(currentPage)).filter(searchQuery);
                }
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The mediator calls configureTab for each position and keeps tab selection and pager
        // position in step.
        new TabLayoutMediator(tabLayout, pager, this::configureTab).attach();
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(languages.get(position).getFullName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manual_list, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // The text field inside the SearchView is found by its id so its text and hint can be
        // coloured white.
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.white));
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Lowercased before storing, so the text handed on at later page changes is the same as
        // the text handed on here.
        searchQuery = query.toLowerCase();
        ((ManualListFragment) adapter.getFragmentAt(currentPage))
                .filter(searchQuery);
        // Returning false leaves the submit to the SearchView's default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing alone does nothing; only a submit hands text to the page.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a ManualListFragment for each language position and remembers it under that
     * position.
     */
    private class LanguagePagerAdapter extends FragmentStateAdapter {

        /**
         * Keyed by pager position and filled only as createFragment runs. Pages that the framework
         * restores when the activity is recreated are not in it.
         */
        private SparseArray<Fragment> fragments;

        public LanguagePagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
            fragments = new SparseArray<>();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            AppLanguage language = languages.get(position);
            // The language is given both to the constructor and in the arguments bundle under
            // "lang".
            Fragment f =  new ManualListFragment(language);
            Bundle bundle = new Bundle();
            bundle.putSerializable("lang", language);
            f.setArguments(bundle);
            // Recorded so getFragmentAt can reach the page; a later createFragment for the same
            // position replaces the entry.
            fragments.put(position, f);

            return f;
        }

        @Override
        public int getItemCount() {
            return pageCount;
        }

        /**
         * A page restored by the framework is found by the tag the adapter adds it with, "f" and
         * its item id.
         */
        public Fragment getFragmentAt(int position) {
            Fragment f = fragments.get(position);
            // When neither the map nor the fragment manager holds the page, null is returned.
            return f != null ? f : getSupportFragmentManager().findFragmentByTag("f" + getItemId(position));
        }
    }

}
