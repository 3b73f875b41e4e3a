/*
 * Robolectric tests for the menu's about, emergency and test entries, with two helpers that other
 * test classes call. loggedIn prepares Fixtures' server and network, then sets the host, API path
 * and download value in MyApplication. menu builds MenuActivity after clearing the last update
 * time and waits until it is set again, which marks the checks run on resume as answered. The
 * tests click menu items and buttons and inspect started intents, the latest dialog and its
 * message.
 */
package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.view.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class AboutMenuTest {

    /** Logged in as the device that the stand-in server already knows (data/devices.csv). */
    public static void loggedIn() throws Exception {
        Fixtures.server();
        Fixtures.network(true);
        MyApplication.setServerHost("trainee");
        MyApplication.setApiPath("traineecpr2024");
        MyApplication.setDownloadUrl("5f1c0a9e3b7d42e8a6c1f0d9b2e4a7c3");
    }

    /** The menu as the splash opens it, once its checks on resume have had their answers. */
    public static MenuActivity menu() throws Exception {
        loggedIn();
        // Cleared so the loop below can tell when the resumed menu has set it again.
        MyApplication.setLastUpdateTime(null);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        // Waits at most 100 rounds of 100 ms, about 10 s of real time, and stops as soon as the
        // time is set.
        for (int i = 0; i < 100 && MyApplication.getLastUpdateTime() == null; i++) {
            AppRunner.idle(100);
        }
        // One more idle lets work queued by that answer finish before the test touches the menu.
        AppRunner.idle(100);
        return menu;
    }

    /**
     * Reads the text through the framework's message view id, where AlertDialog places its
     * message.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aboutUsShowsTheAboutImageAndCloseReturns() throws Exception {
        loggedIn();
        // launch follows the launcher activity to the first screen it opens; after loggedIn that
        // is MenuActivity.
        Activity menu = AppRunner.launch();
        assertEquals(MenuActivity.class, menu.getClass());
        shadowOf(menu).clickMenuItem(R.id.aboutUs);
        // The menu click only records an intent; start builds and resumes the activity it names.
        Activity about = AppRunner.start(shadowOf(menu).getNextStartedActivity());
        assertEquals(AboutActivity.class, about.getClass());
        assertNotNull(((TouchImageView) about.findViewById(R.id.touchImage)).getDrawable());
        // The close control is found by its text rather than by an id.
        CprTest.byText(about.getWindow().getDecorView(), about.getString(R.string.close)).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void emergencyDialogShowsWhatToDoAndCloses() throws Exception {
        MenuActivity menu = menu();
        menu.findViewById(R.id.menuBtn_emergency).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.emergency_content), message(dialog));
        assertNotNull(CprTest.byText(dialog.getWindow().getDecorView(), menu.getString(R.string.emergency_title)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal posted by the button click before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void testDialogOpensThePreOrPostCourseTestOrNothing() throws Exception {
        MenuActivity menu = menu();
        // Item 0 must open the first page and item 1 the second, each as an ACTION_VIEW intent.
        String[] pages = {"https://www.training.example/basic/do_pre.php",
                "https://www.training.example/basic/do_post.php"};
        for (int choice = 0; choice < 2; choice++) {
            menu.findViewById(R.id.menuBtn_test).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(2, dialog.getListView().getCount());
            // Position and id both equal the choice, selecting that row of the two-item list.
            dialog.getListView().performItemClick(null, choice, choice);
            shadowOf(Looper.getMainLooper()).idle();
            Intent page = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[choice], page.getDataString());
            assertFalse(dialog.isShowing());
        }
        // A third pass: the positive button closes the dialog without starting anything, so no
        // intent is queued.
        menu.findViewById(R.id.menuBtn_test).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
