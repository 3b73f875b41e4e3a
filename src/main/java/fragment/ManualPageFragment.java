package fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.MyApplication;
import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.manual.ManualTouchImageActivity;
import hk.edu.garderio.aic.basic.manual.ManualVideoView;
import hk.edu.garderio.aic.basic.view.NestedWebView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One chapter of ManualPageViewerActivity: the HTML file "filepath" (from the arguments) in the
 * material folder of "lang". The handler hears modeFirst when the page is shown and can be
 * searched, and modeSecond with the number of matches after a search; arg1 is always position.
 */
public class ManualPageFragment extends Fragment {

    public static final List<String> imageTypes = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    public static final List<String> videoTypes = Arrays.asList("mp4", "3gp", "webm", "mkv", "m4v");

    /**
     * An anchor with its attributes (group 1) and its content (group 2).
     */
    private static final Pattern linkPattern = Pattern.compile("<a\\s([^>]*)>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern hrefPattern = Pattern.compile("href\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern titlePattern = Pattern.compile("title\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    private Handler handler;
    private int position;

    public NestedWebView webView;
    /**
     * The chapter's HTML, or null when the file could not be read.
     */
    public String html;
    /**
     * The chapter's text as the reader sees it, lowercased, for counting matches.
     */
    public String pageText;

    public ManualPageFragment() {
    }

    public ManualPageFragment(Handler handler, int position) {
        this.handler = handler;
        this.position = position;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_page, container, false);
        webView = view.findViewById(R.id.webview);

        AppLanguage language = (AppLanguage) requireArguments().getSerializable("lang");
        File file = new File(MyApplication.getMaterialDir(language) + requireArguments().getString("filepath"));
        try {
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            html = new String(bytes, StandardCharsets.UTF_8);
            // Scripts, styles and the title are not shown, so they are left out of the text searched.
            String visible = html.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1>", "");
            pageText = Html.fromHtml(visible).toString().toLowerCase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openLink(url);
            }
        });
        webView.loadUrl(Uri.fromFile(file).toString());
        return view;
    }

    /**
     * The page only becomes the resumed one when the pager shows it, so this reports each time
     * the chapter comes into view.
     */
    @Override
    public void onResume() {
        super.onResume();
        sendMessage(AppUtils.modeFirst, 0);
    }

    private void sendMessage(int what, int matches) {
        // A fragment recreated by the system has no handler, and nobody to tell.
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, what, position, matches));
        }
    }

    public boolean isSearchable() {
        return pageText != null;
    }

    /**
     * Counts the query's occurrences in the page text, ignoring case, and highlights them in the
     * page.
     */
    public void search(String query) {
        String lowerQuery = query.toLowerCase();
        int matches = 0;
        for (int i = pageText.indexOf(lowerQuery); i >= 0; i = pageText.indexOf(lowerQuery, i + lowerQuery.length())) {
            matches++;
        }
        webView.findAllAsync(query);
        sendMessage(AppUtils.modeSecond, matches);
    }

    public void findNext() {
        webView.findNext(true);
    }

    public void findPrevious() {
        webView.findNext(false);
    }

    public void clearSearch() {
        webView.clearMatches();
    }

    /**
     * Opens a link to an image or a video in its viewer; any other link loads in the page.
     */
    public boolean openLink(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String extension = path == null ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        Intent intent;
        if (imageTypes.contains(extension)) {
            intent = new Intent(getActivity(), ManualTouchImageActivity.class);
            intent.putExtra("img", path);
        } else if (videoTypes.contains(extension)) {
            intent = new Intent(getActivity(), ManualVideoView.class);
            intent.putExtra("video", path);
        } else {
            return false;
        }
        intent.putExtra("description", describeLink(uri.getLastPathSegment()));
        startActivity(intent);
        return true;
    }

    /**
     * The description of the page's link to the named file: its title, else its text, else "".
     */
    public String describeLink(String fileName) {
        Matcher link = linkPattern.matcher(html);
        while (link.find()) {
            Matcher href = hrefPattern.matcher(link.group(1));
            if (href.find() && fileName.equals(Uri.parse(href.group(1)).getLastPathSegment())) {
                Matcher title = titlePattern.matcher(link.group(1));
                if (title.find()) {
                    return title.group(1);
                }
                return link.group(2).replaceAll("<[^>]*>", "").trim();
            }
        }
        return "";
    }
}
