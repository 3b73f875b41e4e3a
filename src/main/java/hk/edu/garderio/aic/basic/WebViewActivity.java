/*
 * Shows a local HTML material file in a WebView and decides where each tapped link goes. onCreate
 * reads the "fid", "cat", "title" and "path" extras, sets the action bar title, and loads either
 * "path" or the id-named file in the material directory. A missing file opens an error dialog
 * whose OK button finishes the activity. A file link starts another instance of this activity for
 * the material id in the link's file name, after handleUrl looks that id up through FileIndexDAO
 * and CategoryDAO. An http link goes to an outside viewer, and the back key walks the WebView
 * history before leaving.
 */
package hk.edu.garderio.aic.basic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.Category;
import hk.edu.garderio.aic.basic.item.CategoryDAO;
import hk.edu.garderio.aic.basic.item.FileIndex;
import hk.edu.garderio.aic.basic.item.FileIndexDAO;

import java.io.File;
import java.util.List;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Holds the "cat" extra, a category name. It picks the fallback title and turns on zoom for
     * "Quick Ref.".
     */
    public String category;
    /**
     * Stays null when the material file is missing, so code that uses it after onCreate, such as
     * onKeyDown, has to check for null.
     */
    public WebView webView;
    public ActionBar actionBar;
    /**
     * Set to this in onCreate; handleUrl builds its intent from it, so handleUrl relies on
     * onCreate having run first.
     */
    public Context context;

    /**
     * Returns true once it has started an activity, which stops the WebView from loading the URL
     * itself; false lets the WebView load it. A file link's last path segment must begin with an
     * integer id: ".../12.html" splits on "/" to "12.html", then on "." to "12", which gives fid
     * 12.
     */
    public final boolean handleUrl(String url) {
        System.out.println("url: " + url);
        if (url.contains("file:///")) {
            Intent intent = new Intent(context, WebViewActivity.class);
            String[] urlArr = url.split("/");
            System.out.println("split1:" + urlArr.length + " " + urlArr[urlArr.length - 1]);
            String[] urlArr2 = urlArr[urlArr.length - 1].split("\\.");
            System.out.println("split2, " + urlArr2.length + " " + urlArr2[0]);
            int fid = Integer.parseInt(urlArr2[0]);
            FileIndexDAO fileIndexDAO = new FileIndexDAO(AppUtils.englishLanguage);
            FileIndex fileIndex = fileIndexDAO.getFileIndexById(this, fid);
            // An id with no FileIndex entry returns false, and the WebView then loads the link in
            // place.
            if (fileIndex == null) {
                return false;
            }
            intent.putExtra("fid", fid);
            // The new instance needs "cat", the category's name, because onCreate switches on it.
            String categoryName = "";
            List<Category> categories = new CategoryDAO(AppUtils.englishLanguage).getCategory(this);
            // The loop has no break, so if several categories share the id the last one wins. No
            // match, or a null list, leaves "", which gives an empty title in the new instance.
            for (int i = 0; categories != null && i < categories.size(); i++) {
                if (categories.get(i).getId() == fileIndex.getCatid()) {
                    categoryName = categories.get(i).getName();
                }
            }
            intent.putExtra("cat", categoryName);
            startActivity(intent);
            return true;

        } else if (url.startsWith("http")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Intent chooser = new Intent(intent);
            startActivity(chooser);
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the theme gives no action bar.
     */
    public final void setActionBarTitle(String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @SuppressLint("SetJavascriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        context = this;
        Intent intent = getIntent();
        int fid = intent.getIntExtra("fid", 0);
        category = intent.getStringExtra("cat");
        String title = intent.getStringExtra("title");
        if (title != null && !title.isEmpty()) {
            setActionBarTitle(title);
        } else {
            // Only runs when no "title" extra is given. The three "Calculator" spellings all show
            // "Calculator", and any other name shows an empty title.
            switch (category) {
                case "Quick Ref.":
                    setActionBarTitle(category);
                    break;

                case "Calculator":
                case "Calculator/n/n":
                case "Calculator/n":
                    setActionBarTitle("Calculator");
                    break;

                case "Algorithms":
                    setActionBarTitle(category);
                    break;

                default:
                    setActionBarTitle("");
                    break;
            }
        }

        // Unlike the switch above, this check ignores case, so "quick ref." also turns zoom on.
        boolean isQuickRef = false;
        if("Quick Ref.".equalsIgnoreCase(category)){
            isQuickRef = true;
        }

        // Same naming as the PDF viewer: a given path is the file to show, else fid 12 loads "12.html".
        String path = intent.getStringExtra("path");
        final File filepath = path != null ? new File(path) : new File(MyApplication.materialPath + fid + ".html");
        if(filepath.exists()) {

            webView = (WebView) findViewById(R.id.webview);
            webView.setWebChromeClient(new WebChromeClient());
            // Sends every navigation through handleUrl, so in-page links obey the same file-or-web
            // routing.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }
            });

            // Quick-reference pages get pinch zoom with the on-screen zoom buttons hidden.
            if (isQuickRef) {
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setDisplayZoomControls(false);
            }

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setPadding(0, 0, 0, 0);
            webView.getSettings().setLoadWithOverviewMode(true);
            // Together with overview mode, this fits wide pages to the screen width when they
            // first load.
            webView.getSettings().setUseWideViewPort(true);
            // Needed so the WebView can read the local file: URL loaded below.
            webView.getSettings().setAllowFileAccess(true);

            webView.loadUrl("file:///" + filepath.getAbsolutePath());
            Log.i("WebView", webView.getUrl());

        } else {
            // With no file there is nothing to show, so the dialog's only way out is OK, which
            // closes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.error))
                    .setMessage(getResources().getString(R.string.txt_fail_load_material))
                    .setPositiveButton(R.string.ok, (dialog, which) -> onDialogOk(dialog, which));
            builder.show();
        }
    }

    private void onDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Back first steps through the WebView history. Only when no page is left, or no page was
     * loaded because the file is missing, does the activity handle it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction()) == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    } else {
                        return super.onKeyDown(keyCode, event);
                    }
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up calls the activity's back handling directly and skips onKeyDown, so it leaves at once
        // without stepping back through the WebView history.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
