/*
 * Shows the lectures of one language, read through LectureDAO for the language in the "lang"
 * extra, as pager pages of ManualPageFragment. The pager opens at the "lid" extra minus one. Each
 * fragment gets the shared handler. A modeFirst message says whether a page can be searched, and a
 * modeSecond message carries a match count. The handler acts on a message only when its arg1
 * equals currentIndex. A search bar opened from the toolbar item sends queries of two or more
 * characters to the current fragment. The next and previous buttons step a wrapping counter. A
 * page change closes the bar and hides the item until the new page reports it can be searched. The
 * pager, tabs and listeners are set up only when "lid" is non-zero and lectures load.
 */
package hk.edu.garderio.aic.basic.manual;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.Lecture;
import hk.edu.garderio.aic.basic.item.LectureDAO;

import fragment.ManualPageFragment;

import java.util.List;

/**
 *
 * This class handles the pages for a specific language.
 *
 * It consists of several tabs to represent different pages/modules of a language.
 *
 */
public class ManualPageViewerActivity extends AppCompatActivity {

    /**
     * Item count for the adapter; static, so every instance shares it, and onCreate sets it to the
     * lecture count.
     */
    private static int totalLectures = 1;

    private Context context;

    /**
     * Pager position of the lecture on screen, compared with arg1 of handler messages; for example
     * "lid" 3 gives 2.
     */
    private int currentIndex;

    private ViewPager2 pager;

    /**
     * Set on page selection and consumed at the next idle state, so a drag that settles back on
     * the same page does not close the search bar.
     */
    private boolean pageChanged = false;

    private LecturePagerAdapter pagerAdapter;

    /**
     * Fragment that receives search, next, previous and clear calls; set on page selection, on a
     * modeFirst message, or on demand in performSearch.
     */
    private ManualPageFragment currentFragment;

    /**
     * matchCount and currentMatch form a 1-based counter, -1 until a modeSecond message arrives.
     */
    private int matchCount = -1;

    private int currentMatch = -1;

    private TextView searchResultText;

    private ImageView previousResultButton, closeSearchButton, nextResultButton;

    private EditText searchInput;

    private MenuItem searchMenuItem;

    private LinearLayout searchLayer;

    /**
     * The toolbar's own scroll flags, saved so hideSearchBar can restore them after openSearchBar
     * sets them to 0.
     */
    private int toolbarScrollFlags;

    private AppBarLayout.LayoutParams toolbarParams;

    private List<Lecture> lectures;

    private AppLanguage language;

    /**
     * Bound to the main looper, so fragment messages are handled on the UI thread where the menu
     * and views are changed.
     */
    private final Handler handler = new Handler( Looper.getMainLooper() ) {
        @Override
        public void handleMessage( Message msg ) {
            if (msg.what == AppUtils.modeFirst) {

                // A message from any page other than the one on screen is dropped, for example
                // from a neighbouring page the pager built in advance.
                if (msg.arg1 == currentIndex) {
                    // The page is looked up again at the pager's current item instead of relying
                    // on the last stored fragment.
                    currentFragment = (ManualPageFragment) pagerAdapter.getFragmentAt(pager.getCurrentItem());
                    if (currentFragment.isSearchable()) {
                        restoreSearchMenu();
                    } else {
                        resetSearchMenu();
                    }
                }

            } else if (msg.what == AppUtils.modeSecond) {
                // arg2 carries the number of matches found on the page at arg1
                if (msg.arg1 == currentIndex) {
                    matchCount = msg.arg2;
                    // New results start at the first match; arg2 of 5 gives a counter of 1 of 5.
                    currentMatch = 1;
                    updateSearchResultText();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lecture_view_pager);

        searchLayer = (LinearLayout) findViewById(R.id.search_layer);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        searchInput = (EditText) findViewById(R.id.et_search);

        searchResultText = (TextView) findViewById(R.id.tv_search_result);

        previousResultButton = (ImageView) findViewById(R.id.iv_previous_search_result);

        nextResultButton = (ImageView) findViewById(R.id.iv_next_search_result);

        closeSearchButton = (ImageView) findViewById(R.id.iv_close_search);

        context = this;

        toolbarParams = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
        toolbarScrollFlags = toolbarParams.getScrollFlags();

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A missing extra gives 0, which skips all of the setup below.
        int lecture_id = getIntent().getIntExtra("lid", 0);
        language = (AppLanguage) getIntent().getSerializableExtra("lang");
        LectureDAO lectureDAO = new LectureDAO(language);
        lectures = lectureDAO.getLectures(this);

        // When this fails, pager stays null and no listeners are bound, which onPause allows for.
        if (lecture_id != 0 && lectures != null && lectures.size() > 0) {
            currentIndex = lecture_id - 1;
            totalLectures = lectures.size();
            pager = (ViewPager2) findViewById(R.id.pager);
            pagerAdapter = new LecturePagerAdapter(getSupportFragmentManager(), getLifecycle());
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(currentIndex);
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    currentFragment = (ManualPageFragment) pagerAdapter.getFragmentAt(position);
                    currentIndex = position;
                    pageChanged = true;
                    System.out.println("onPageSelected: " + position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // At the start of a drag the keyboard is hidden if the bar is open; otherwise
                    // the search item is hidden for the swipe.
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        if (searchLayer.getVisibility() == View.VISIBLE) {
                            AppUtils.hideKeyboard((Activity) context, searchInput);
                        } else {
                            searchMenuItem.setVisible(false);
                        }
                    } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        // After a switch, the old page's search is closed and the icon hidden. The
                        // icon comes back only when a modeFirst message from the new page reaches
                        // restoreSearchMenu.
                        if (pageChanged) {
                            // Order matters: hideSearchBar shows the search item, then
                            // resetSearchMenu hides it again, leaving it hidden until the new page
                            // reports.
                            hideSearchBar();
                            resetSearchMenu();
                            pageChanged = false;
                        } else {
                            // A drag that settled on the same page shows the item again, but only
                            // while the bar is closed.
                            if (searchLayer.getVisibility() == View.GONE) {
                                searchMenuItem.setVisible(true);
                            }
                        }
                    }
                }

            });

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            new TabLayoutMediator(tabLayout, pager, this::configureTab).attach();

            bindSearchListeners();
        }
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(lectures.get(position).getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manual_page_viewer, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        // Hidden at first; it appears once the page on screen reports that it can be searched.
        searchMenuItem.setVisible(false);
        return true;
    }

    private void resetSearchMenu() {
        searchMenuItem.setVisible(false);
        if (searchLayer.getVisibility() == View.VISIBLE) {
            hideSearchBar();
        }
    }

    /**
     * When the bar is already open, its text and counter are cleared instead of showing the item.
     */
    private void restoreSearchMenu() {
        if (searchLayer.getVisibility() == View.VISIBLE) {
            clearSearchText();
        } else {
            searchMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        } else if (item == searchMenuItem){
            openSearchBar();
        }
        return super.onOptionsItemSelected(item);
    }

    private void performSearch(String query) {
        // Before any page selection this is still null, so the fragment at the pager's current
        // item is fetched; the result count arrives later as a modeSecond message.
        if (currentFragment == null) {
            currentFragment = (ManualPageFragment) pagerAdapter.getFragmentAt(pager.getCurrentItem());
        }
        currentFragment.search(query);
    }

    /**
     * The fragment moves to the next match while the counter is kept here and wraps; with 3
     * matches, 3 becomes 4 and is reset to 1.
     */
    private void nextMatch() {
        currentFragment.findNext();
        currentMatch++;
        if (currentMatch > matchCount) {
            currentMatch = 1;
        }
        updateSearchResultText();
    }

    /**
     * Wraps the other way; with 3 matches, 1 becomes 0 and is set to 3.
     */
    private void previousMatch() {
        currentFragment.findPrevious();
        currentMatch--;
        if (currentMatch <= 0) {
            currentMatch = matchCount;
        }
        updateSearchResultText();
    }

    private void hideSearchBar() {
        // Returns at once when the bar is already gone, so repeated calls change nothing.
        if (searchLayer.getVisibility() == View.GONE) {
            return;
        }
        AppUtils.hideKeyboard(this, searchInput);
        searchMenuItem.setVisible(true);
        searchLayer.setVisibility(View.GONE);
        toolbarParams.setScrollFlags(toolbarScrollFlags);
    }

    @Override
    public void onPause() {
        super.onPause();
        // pager is null when onCreate skipped the setup.
        if (pager != null)
            System.out.println("Current Page: " + pager.getCurrentItem());
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("RESUME FROM CONTENT PAGE VIEWER");
    }

    /**
     * The counter is reset to a hyphen and hidden until the next result arrives.
     */
    private void clearSearchText() {
        searchInput.setText("");
        searchResultText.setText(R.string.hyphen);
        searchResultText.setVisibility(View.GONE);
    }

    private void updateSearchResultText() {
        // No matches: the counter shows not found and both arrow buttons are greyed and made
        // unclickable, so the 0 count is never stepped.
        if (matchCount <= 0) {
            searchResultText.setText(R.string.not_found);
            previousResultButton.setClickable(false);
            nextResultButton.setClickable(false);
            ImageViewCompat.setImageTintList(previousResultButton,  ColorStateList.valueOf(Color.GRAY));
            ImageViewCompat.setImageTintList(nextResultButton,  ColorStateList.valueOf(Color.GRAY));
        } else {
            // Both buttons are always toggled together, so checking one tells whether they need to
            // be turned back on.
            if(!nextResultButton.isClickable()) {
                previousResultButton.setClickable(true);
                nextResultButton.setClickable(true);
                ImageViewCompat.setImageTintList(previousResultButton,  ColorStateList.valueOf(Color.BLACK));
                ImageViewCompat.setImageTintList(nextResultButton, ColorStateList.valueOf(Color.BLACK));
            }
            searchResultText.setText(getString(R.string.search_display_current_index, currentMatch, matchCount));
        }
        if (searchResultText.getVisibility() == View.GONE) {
            searchResultText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The search item stays hidden while the bar is open; scroll flags of 0 keep the toolbar from
     * scrolling away during the search.
     */
    private void openSearchBar() {
        searchMenuItem.setVisible(false);
        clearSearchText();
        searchLayer.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        toolbarParams.setScrollFlags(0);
        AppUtils.showKeyboard(this, searchInput);
    }

    /**
     * Called only from the guarded setup in onCreate.
     */
    private void bindSearchListeners() {
        closeSearchButton.setOnClickListener(this::onCloseSearchClick);
        searchInput.setOnEditorActionListener(this::onSearchEditorAction);
        nextResultButton.setOnClickListener(this::onNextClick);
        previousResultButton.setOnClickListener(this::onPreviousClick);
    }

    private void onCloseSearchClick(View view) {
        hideSearchBar();
        // After the bar closes, the current fragment is told to clear its search.
        currentFragment.clearSearch();
    }

    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String s = searchInput.getText().toString();
            System.out.println("search: " + s);
            // Queries under two characters are ignored; the listener returns false in every case.
            if (s.length() < 2) {
                return false;
            }
            performSearch(searchInput.getText().toString());
        }
        return false;
    }

    private void onNextClick(View view) {
        nextMatch();
    }

    private void onPreviousClick(View view) {
        previousMatch();
    }

    /**
     * Unlike the list viewer's adapter, a lookup here checks only its own map, so getFragmentAt
     * returns null for any position not created by this adapter instance.
     */
    private class LecturePagerAdapter extends FragmentStateAdapter {
        private SparseArray<Fragment> fragments;
        public LecturePagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
            fragments = new SparseArray<>();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The fragment gets the shared handler and its pager position; the handler accepts a
            // message only when its arg1 equals currentIndex.
            Fragment f =  new ManualPageFragment(handler, position);
            Lecture lecture = lectures.get(position);
            Bundle bundle = new Bundle();

            // Lecture id, language, name and file path go to the fragment under the keys "id",
            // "lang", "lecture_name" and "filepath".
            bundle.putInt("id", lecture.getId());
            bundle.putSerializable("lang", language);
            bundle.putString("lecture_name", lecture.getName());
            bundle.putString("filepath", lecture.getPath());

            System.out.println("Detail: " + position + ", " +  lecture.getName());

            f.setArguments(bundle);

            fragments.put(position, f);
            return f;
        }

        @Override
        public int getItemCount() {
            return totalLectures;
        }

        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }
    }
}
