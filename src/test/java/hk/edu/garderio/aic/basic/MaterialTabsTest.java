/*
 * Robolectric tests of the materials screen reached from the menu buttons. Each button opens a tab
 * that lists files by category in an expandable list, and the list-expanded setting decides
 * whether the groups start open. The tests also cover reused rows, the empty state, and how
 * tapping each file type opens its viewer. openFromMenu clicks a button and starts the recorded
 * intent, listing turns the adapter into text, and tap finds a file row and returns the intent it
 * starts.
 */
package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.util.AppUtils;
import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.ListItem;

@RunWith(RobolectricTestRunner.class)
public class MaterialTabsTest {

    /** Opens MainActivity through the menu button given, as a user does. */
    static Activity openFromMenu(int button) throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The click only records the intent through the shadow, so AppRunner.start is needed to
        // launch the screen.
        menu.findViewById(button).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        Activity main = AppRunner.start(intent);
        AppRunner.idle(100);
        return main;
    }

    /** The list on screen as "category: file, file" lines, "+" marking expanded groups. */
    static String listing(Activity main) {
        ExpandableListView list = main.findViewById(R.id.elvMaterials);
        StringBuilder out = new StringBuilder();
        // Each group becomes one line: "+" if expanded, "-" if collapsed, then the category, a
        // colon and each file title after a space, for example "+Assessment: Glasgow coma score".
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            out.append(list.isGroupExpanded(g) ? "+" : "-")
                    .append(((ListItem) list.getExpandableListAdapter().getGroup(g)).title).append(':');
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                out.append(' ').append(((ListItem) list.getExpandableListAdapter().getChild(g, c)).title);
            }
            out.append('\n');
        }
        return out.toString();
    }

    static String title(Activity main) {
        return ((AppCompatActivity) main).getSupportActionBar().getTitle().toString();
    }

    /** Taps the file row with the title given and returns the intent it starts. */
    static Intent tap(Activity main, String title) {
        ExpandableListView list = main.findViewById(R.id.elvMaterials);
        // getCount and getItemAtPosition walk only the visible flat rows, so files in collapsed
        // groups cannot be found. The tests that tap therefore turn the list-expanded setting on.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ListItem && title.equals(((ListItem) item).title)) {
                // The flat position doubles as the row id; the click goes through the list's item
                // handler, as a user's tap would.
                list.performItemClick(null, i, i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // Fails the test when no visible row has that title.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void eachMenuButtonOpensItsTabListingByCategory() throws Exception {
        Fixtures.download(1, AppUtils.englishLanguage);
        // With the setting on, every group starts expanded, so each line in the expected listing
        // begins with "+".
        MyApplication.setListExpanded(true);
        // Home lists every file. The guideline, flowchart, audio and calculator buttons each show
        // only their own files, and categories left with no files are dropped.
        assertEquals("+Resuscitation: Adult basic life support Adult cardiac arrest Chest compressions\n"
                + "+Airway and Breathing: Airway equipment sizes Choking adult Bag-mask ventilation"
                + " Expected PaCO2 (Winter's formula) PaO2/FiO2 ratio on room air A-a gradient\n"
                + "+Assessment: Glasgow coma score\n", listing(openFromMenu(R.id.menuBtn_home)));
        assertEquals("+Resuscitation: Adult basic life support\n+Airway and Breathing: Airway equipment sizes\n",
                listing(openFromMenu(R.id.menuBtn_guideline)));
        assertEquals("+Resuscitation: Adult cardiac arrest\n+Airway and Breathing: Choking adult\n",
                listing(openFromMenu(R.id.menuBtn_flowchart)));
        assertEquals("+Resuscitation: Chest compressions\n+Airway and Breathing: Bag-mask ventilation\n",
                listing(openFromMenu(R.id.menuBtn_audio)));
        Activity main = openFromMenu(R.id.menuBtn_calculator);
        assertEquals("+Airway and Breathing: Expected PaCO2 (Winter's formula) PaO2/FiO2 ratio on room air"
                + " A-a gradient\n+Assessment: Glasgow coma score\n", listing(main));
        // The calculator tab's title comes from its menu label string.
        assertEquals(main.getString(R.string.menu_calculator), title(main));
    }

    @Test
    public void listSettingOffLeavesGroupsClosedAndTabsSwitch() throws Exception {
        Fixtures.download(1, AppUtils.englishLanguage);
        // With the setting off, groups start collapsed, and this must still hold after a tab
        // switch.
        MyApplication.setListExpanded(false);
        Activity main = openFromMenu(R.id.menuBtn_home);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.navigation))
                .setSelectedItemId(R.id.navigation_video);
        AppRunner.idle(100);
        assertEquals("-Resuscitation: Chest compressions\n-Airway and Breathing: Bag-mask ventilation\n",
                listing(main));
        assertEquals(main.getString(R.string.menu_video), title(main));
    }

    @Test
    public void rowReusedFromAFileWithoutDateShowsTheNextDate() throws Exception {
        // Rewrites one row of the English file index so that one file has an empty date field
        // while the next keeps its date.
        Fixtures.update(AppUtils.englishLanguage, "material/en/file_index.csv", "support,1,1,2024-03-01", "support,1,1,");
        MyApplication.setListExpanded(true);
        ExpandableListView list = openFromMenu(R.id.menuBtn_home).findViewById(R.id.elvMaterials);
        // Child 0 is built with no view to reuse, and its date view is hidden. Passing that row as
        // the reused view for child 1 checks that the date is shown again with its text, not left
        // hidden.
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.ll_fileDesc).getVisibility());
        TextView date = list.getExpandableListAdapter().getChildView(0, 1, false, row, list).findViewById(R.id.ll_fileDesc);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals("2024-03-01", date.getText().toString());
    }

    @Test
    public void emptyViewWhenNothingDownloaded() throws Exception {
        // Without a download the list has no rows and the no-material message is visible.
        Activity main = openFromMenu(R.id.menuBtn_home);
        assertEquals(0, ((ExpandableListView) main.findViewById(R.id.elvMaterials)).getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoMaterial).getVisibility());
    }

    @Test
    public void tapOpensEachKindOfFile() throws Exception {
        Fixtures.download(1, AppUtils.englishLanguage);
        MyApplication.setListExpanded(true);
        Activity main = openFromMenu(R.id.menuBtn_home);

        // The PDF row opens ViewPdfActivity with fid 1. That screen passes the file 1.pdf from the
        // English material directory to an outside ACTION_VIEW with type application/pdf, then
        // finishes itself.
        Intent pdf = tap(main, "Adult basic life support");
        assertEquals(ViewPdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(1, pdf.getIntExtra("fid", 0));
        Activity viewer = AppRunner.start(pdf);
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(new File(MyApplication.getMaterialDir(AppUtils.englishLanguage), "1.pdf").getPath(),
                view.getData().getPath());
        assertTrue(viewer.isFinishing());

        Intent chart = tap(main, "Choking adult");
        assertEquals(AlgorithmActivity.class.getName(), chart.getComponent().getClassName());
        // A flowchart opens AlgorithmActivity, whose first view in upperLayout shows the first
        // question.
        assertEquals("How severe is the airway obstruction?", ((android.widget.TextView)
                ((AlgorithmActivity) AppRunner.start(chart)).upperLayout.getChildAt(0)).getText().toString());

        Intent video = tap(main, "Chest compressions");
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        VideoPlayerActivity player = (VideoPlayerActivity) AppRunner.start(video);
        assertFalse(player.isFinishing());
        // The video row opens VideoPlayerActivity, which stays open, and the player's current item
        // points at a file ending in /5.mp4.
        assertTrue(player.player.getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/5.mp4"));

        // Each pair is a row title and the calculator activity it must open: two share
        // CalculateActivity, while the other two have their own classes.
        String[][] calculators = {{"Expected PaCO2 (Winter's formula)", CalculateActivity.class.getName()},
                {"PaO2/FiO2 ratio on room air", CalculateActivity.class.getName()},
                {"A-a gradient", CalculateProActivity.class.getName()},
                {"Glasgow coma score", Calculate2Activity.class.getName()}};
        for (String[] c : calculators) {
            Intent calc = tap(main, c[0]);
            assertEquals(c[1], calc.getComponent().getClassName());
            // Every calculator gets its row title as the title extra and must stay open once
            // started.
            assertEquals(c[0], calc.getStringExtra("title"));
            assertFalse(AppRunner.start(calc).isFinishing());
        }
    }
}
