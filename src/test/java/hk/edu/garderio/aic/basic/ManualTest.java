/*
 * Robolectric tests of the manual. They cover the chapter list with one tab per language and a
 * search filter, the chapter viewer's in-text search with wrap-around, and images and videos
 * opened from a chapter's web view. manual() downloads English material and opens the list from
 * the menu; chapter() builds on it to open chapter 2. After tab switches, searches and taps the
 * tests idle the main looper, so the UI settles before its text is checked.
 */
package hk.edu.garderio.aic.basic;

import static hk.edu.garderio.aic.basic.Ui.shows;
import static hk.edu.garderio.aic.basic.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppUtils;
import fragment.ManualPageFragment;
import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.manual.ManualListPageViewerActivity;
import hk.edu.garderio.aic.basic.manual.ManualPageViewerActivity;
import hk.edu.garderio.aic.basic.manual.ManualTouchImageActivity;
import hk.edu.garderio.aic.basic.manual.ManualVideoView;

@RunWith(RobolectricTestRunner.class)
public class ManualTest {

    /** The manual's chapter list, opened from the menu's button. */
    private static Activity manual() throws Exception {
        // English is always downloaded here; a test that needs Spanish downloads it before calling
        // this.
        Fixtures.download(1, AppUtils.englishLanguage);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.menuBtn_manual).performClick();
        Activity list = AppRunner.next(2000);
        assertEquals(ManualListPageViewerActivity.class, list.getClass());
        // The short idle lets the chapter pages fill before callers read the screen.
        AppRunner.idle(100);
        return list;
    }

    /** English chapter 2 of the manual, opened from the list, as shown. */
    private static Activity chapter() throws Exception {
        Activity page = tap(manual(), "Chapter 2: Airway management");
        assertEquals(ManualPageViewerActivity.class, page.getClass());
        // The viewer gets 300 ms for its chapter page and web view to load.
        AppRunner.idle(300);
        return page;
    }

    private static void filter(SearchView search, String query) throws Exception {
        // Passing true submits the query, as if the user pressed search, so the filter applies at
        // once.
        search.setQuery(query, true);
        AppRunner.idle(100);
    }

    @Test
    public void chaptersAreListedPerLanguageAndFiltered() throws Exception {
        Fixtures.download(1, AppUtils.spanishLanguage);
        Activity list = manual();
        // Both language tabs are listed, and the English tab shows every downloaded chapter in
        // order.
        shows(list, "English\nSpanish\nChapter 1: Basic life support\nChapter 2: Airway management\n"
                + "Chapter 3: Defibrillation\n");
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The filter ignores case: "AIRWAY" keeps only "Chapter 2: Airway management".
        filter(search, "AIRWAY");
        assertTrue(AppRunner.screen(list).endsWith("Spanish\nChapter 2: Airway management\n"));
        ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(1).select();
        AppRunner.idle(1000);
        shows(list, "No manual chapters found");
        filter(search, "vía");
        Activity page = tap(list, "Capítulo 2: Manejo de la vía aérea");
        // The chapter opens with lid 2 and the Spanish language, and the viewer preselects tab
        // index 1, the second chapter.
        assertEquals(2, page.getIntent().getIntExtra("lid", 0));
        assertEquals(AppUtils.spanishLanguage.getApid(), ((hk.edu.garderio.aic.basic.item.AppLanguage)
                page.getIntent().getSerializableExtra("lang")).getApid());
        assertEquals(1, ((TabLayout) page.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void languagePagesKeepFilteringOnceTheScreenIsRecreated() throws Exception {
        Fixtures.download(1, AppUtils.englishLanguage);
        Fixtures.download(1, AppUtils.spanishLanguage);
        // The screen is recreated before use to check that language pages built afterwards still
        // react to the search filter.
        Activity list = Robolectric.buildActivity(ManualListPageViewerActivity.class).setup().recreate().get();
        AppRunner.idle(100);
        TabLayout tabs = list.findViewById(R.id.tabs);
        // Visiting the Spanish tab and coming back makes the English page show again before the
        // filter is applied.
        tabs.getTabAt(1).select();
        AppRunner.idle(1000);
        tabs.getTabAt(0).select();
        AppRunner.idle(1000);
        filter((SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView(), "AIRWAY");
        assertTrue(AppRunner.screen(list).endsWith("Spanish\nChapter 2: Airway management\n"));
    }

    @Test
    public void chapterViewerWithoutChaptersPausesAndCloses() throws Exception {
        // Nothing is downloaded, so the viewer has no chapters, yet it must still pause, stop and
        // be destroyed without failing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualPageViewerActivity.class)
                .putExtra("lid", 1).putExtra("lang", AppUtils.englishLanguage);
        assertTrue(Robolectric.buildActivity(ManualPageViewerActivity.class, intent).setup().pause().stop()
                .destroy().get().isDestroyed());
    }

    @Test
    public void chapterSearchCountsItsTextAndWrapsAround() throws Exception {
        Activity page = chapter();
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_search).isVisible());
        // Opening the search action shows the in-page search bar with its input and result
        // counter.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        EditText input = page.findViewById(R.id.et_search);
        TextView result = page.findViewById(R.id.tv_search_result);
        input.setText("zzz");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.idle(100);
        assertEquals("Not found", result.getText().toString());
        input.setText("Airway");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.idle(100);
        // "1/3" means three matches with the first selected. Next steps to 2/3, two more steps
        // wrap from 3/3 back to 1/3, and previous from 1/3 wraps to 3/3.
        assertEquals("1/3", result.getText().toString());
        View next = page.findViewById(R.id.iv_next_search_result);
        next.performClick();
        assertEquals("2/3", result.getText().toString());
        next.performClick();
        next.performClick();
        assertEquals("1/3", result.getText().toString());
        page.findViewById(R.id.iv_previous_search_result).performClick();
        assertEquals("3/3", result.getText().toString());
    }

    @Test
    public void chapterImageAndVideoOpenInTheirViewers() throws Exception {
        Activity page = chapter();
        // The test expects the fragment showing chapter 2 to carry the tag "f1".
        ManualPageFragment shown = (ManualPageFragment) ((FragmentActivity) page)
                .getSupportFragmentManager().findFragmentByTag("f1");
        String dir = "file://" + MyApplication.materialPath;
        assertTrue(shadowOf(shown.webView).getWebViewClient()
                .shouldOverrideUrlLoading(shown.webView, dir + "manual_2_airway.png"));
        Activity image = AppRunner.next(500);
        assertEquals(ManualTouchImageActivity.class, image.getClass());
        shows(image, "Sizing an oropharyngeal airway");
        View description = image.findViewById(R.id.description_layer);
        // Each tap on the image toggles the description layer; 300 ms idles let the change finish
        // before visibility is checked.
        image.findViewById(R.id.touchImage).performClick();
        AppRunner.idle(300);
        assertEquals(View.GONE, description.getVisibility());
        image.findViewById(R.id.touchImage).performClick();
        AppRunner.idle(300);
        assertEquals(View.VISIBLE, description.getVisibility());

        // A video link is intercepted the same way and opens ManualVideoView.
        assertTrue(shadowOf(shown.webView).getWebViewClient()
                .shouldOverrideUrlLoading(shown.webView, dir + "manual_2_bag_mask.mp4"));
        Activity video = AppRunner.next(500);
        assertEquals(ManualVideoView.class, video.getClass());
        assertEquals(MyApplication.materialPath + "manual_2_bag_mask.mp4",
                shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoPath());
        assertEquals("bag-mask ventilation video", video.getIntent().getStringExtra("description"));
        assertFalse(video.isFinishing());
    }
}
