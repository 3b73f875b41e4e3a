/*
 * Robolectric tests of links followed from a downloaded web e-lecture. lecture() downloads both
 * English material kinds and opens introduction.html in WebViewActivity; follow() hands a URL
 * straight to the page's WebViewClient and returns whether it handled the link itself. A link to a
 * numbered material page should open that page in a new WebViewActivity, and an unknown page or an
 * outside address should not.
 */
package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /** The downloaded web e-lecture, opened as the e-lecture list opens it. */
    private static WebViewActivity lecture() throws Exception {
        // Both downloads are needed: the page lies under eLecturePath, and links point into
        // materialPath.
        Fixtures.download(1, AppUtils.englishLanguage);
        Fixtures.download(2, AppUtils.englishLanguage);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "Introduction to resuscitation")
                .putExtra("path", MyApplication.eLecturePath + "web/introduction.html");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static boolean follow(WebViewActivity page, String url) {
        // true means the client handled the URL itself instead of letting the WebView load it.
        return shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
    }

    @Test
    public void linkOpensAnotherMaterialPageAndAMissingOneSaysSo() throws Exception {
        WebViewActivity page = lecture();
        // Page 3 is expected to open as material 3 of category "Resuscitation"; its file is not on
        // disk, so the new screen shows a failure dialog and the dialog's OK closes it.
        assertTrue(follow(page, "file:///" + MyApplication.materialPath + "3.html"));
        Intent next = AppRunner.waitForIntent(500);
        assertEquals(3, next.getIntExtra("fid", 0));
        assertEquals("Resuscitation", next.getStringExtra("cat"));
        WebViewActivity linked = (WebViewActivity) AppRunner.start(next);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Failed to load the material.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(50);
        assertTrue(linked.isFinishing());
    }

    @Test
    public void backClosesAMissingPageOnceItsDialogIsCancelled() throws Exception {
        WebViewActivity page = lecture();
        follow(page, "file:///" + MyApplication.materialPath + "3.html");
        WebViewActivity linked = (WebViewActivity) AppRunner.start(AppRunner.waitForIntent(500));
        // Once the dialog is cancelled instead of confirmed, the screen must still close on back,
        // sent as a key press and a release.
        ShadowDialog.getLatestDialog().cancel();
        linked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        linked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(linked.isFinishing());
    }

    @Test
    public void linksThatAreNoMaterialPageAreNotOpenedAsOne() throws Exception {
        WebViewActivity page = lecture();
        // 99.html is not opened as a material page: the client returns false and no screen starts
        // within 200 ms.
        assertFalse(follow(page, "file:///" + MyApplication.materialPath + "99.html"));
        assertNull(AppRunner.waitForIntent(200));
        // An https link is handled by starting an ACTION_VIEW intent with the same URL, which the
        // test reads as the browser.
        assertTrue(follow(page, "https://www.example.org/guidelines"));
        Intent browser = AppRunner.waitForIntent(200);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/guidelines", browser.getDataString());
    }
}
