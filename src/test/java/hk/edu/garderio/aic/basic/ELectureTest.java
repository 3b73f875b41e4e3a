/*
 * Checks the English e-lecture list that the menu opens after the e-lecture download (type 2).
 * Each test first sets which lecture ids count as viewed, then taps rows through Ui.tap. A locked
 * lecture shows a dialog naming its prerequisites. Unlocked lectures start a web page, a PDF
 * viewer or a video player, each on a file under the English e-lecture folder. The first test also
 * follows the viewing record into shared preferences and on to the server's event log.
 */
package hk.edu.garderio.aic.basic;

import static hk.edu.garderio.aic.basic.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.util.AppUtils;
import hk.cuhk.edu.aic.basic.R;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ELectureTest {

    /**
     * The list screen that open stores here; the tests tap its rows by title.
     */
    private Activity list;

    /** The English e-lectures, downloaded, with those given already viewed, opened from the menu. */
    private void open(Integer... viewed) throws Exception {
        // The viewed set is app-wide state, so it is cleared before the given ids go in; open(1,
        // 2) therefore unlocks the lectures that need ids 1 and 2.
        MyApplication.getViewedELectureIds().clear();
        MyApplication.getViewedELectureIds().addAll(java.util.Arrays.asList(viewed));
        Fixtures.download(2, AppUtils.englishLanguage);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.menuBtn_e_lecture).performClick();
        // Takes the next activity the menu click starts, waiting for it, as the list screen.
        list = AppRunner.next(2000);
        assertEquals(ELectureListActivity.class, list.getClass());
    }

    /**
     * Reads the message text of the most recent dialog; that dialog must be an AppCompat
     * AlertDialog, or the cast throws.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Resolves a path inside the English e-lecture folder, where the web, PDF and video tests
     * expect their files.
     */
    private static File file(String path) {
        return new File(MyApplication.getELectureDir(AppUtils.englishLanguage), path);
    }

    @Test
    public void lockedLecturesNameTheirPrerequisitesUntilViewed() throws Exception {
        open();
        // A null result means no activity started: the demonstration is locked. Its dialog lists
        // both prerequisites, one per line, after a blank line.
        assertNull(tap(list, "Chest compression demonstration"));
        assertEquals("Please view the follow E-Lecture first\n\nIntroduction to resuscitation\n"
                + "Airway management handout", dialogMessage());
        Activity web = tap(list, "Introduction to resuscitation");
        assertEquals(WebViewActivity.class, web.getClass());
        // Hands the list a cancelled result for the web lecture's intent, as when the user leaves
        // that page; after this the handout is no longer locked.
        shadowOf(list).receiveResult(web.getIntent(), Activity.RESULT_CANCELED, null);
        AppRunner.idle(100);
        assertEquals(ViewPdfActivity.class, tap(list, "Airway management handout").getClass());
        // The viewed ids are stored in the user_info preferences under e_lecture_read as the text
        // [1,2], so both lectures opened above were recorded.
        assertEquals("[1,2]", list.getSharedPreferences("user_info", 0).getString("e_lecture_read", ""));
        // Polls for up to 5 s, in 100 ms idle steps, for the server to hold an eLecture event with
        // fid 1; saved is OR-ed, so one matching event anywhere in the log is enough.
        long end = System.currentTimeMillis() + 5000;
        boolean saved = false;
        while (!saved && System.currentTimeMillis() < end) {
            AppRunner.idle(100);
            for (StubServer.EventLog event : Fixtures.server().getEventLogs()) {
                saved |= event.type.equals("eLecture") && event.fid.equals("1");
            }
        }
        assertTrue(saved);
    }

    @Test
    public void webLectureLoadsItsPage() throws Exception {
        open();
        WebViewActivity web = (WebViewActivity) tap(list, "Introduction to resuscitation");
        assertEquals("Introduction to resuscitation", web.getSupportActionBar().getTitle());
        assertEquals("file:///" + file("web/introduction.html").getAbsolutePath(),
                shadowOf(web.webView).getLastLoadedUrl());
        assertFalse(web.isFinishing());
    }

    @Test
    public void pdfLectureOpensAPdfViewer() throws Exception {
        // With lecture 1 viewed, the handout opens the viewer screen, which must send an
        // ACTION_VIEW intent for the PDF within 500 ms and show no toast.
        open(1);
        assertEquals(ViewPdfActivity.class, tap(list, "Airway management handout").getClass());
        Intent view = AppRunner.waitForIntent(500);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(file("pdf/airway.pdf")), view.getData());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoLecturePlaysItsFile() throws Exception {
        // With ids 1 and 2 viewed, the demonstration opens a video player whose current media item
        // points at the MP4 in the e-lecture folder.
        open(1, 2);
        VideoPlayerActivity video = (VideoPlayerActivity) tap(list, "Chest compression demonstration");
        assertEquals(Uri.fromFile(file("video/compressions.mp4")),
                video.player.getCurrentMediaItem().localConfiguration.uri);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
