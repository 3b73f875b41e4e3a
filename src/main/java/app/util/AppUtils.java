/*
 * Shared constants and static helpers used across the app: language entries, database file names,
 * server endpoints, network-type codes, and small keyboard and window helpers. Every endpoint
 * string is built once, when the class loads, by appending a path to baseUrl or apiUrl, so
 * changing baseUrl later does not change them. postToServer sends a form-encoded POST with a Basic
 * Authorization header and returns the status and body as a two-element array. getNetworkType maps
 * the active connection to networkNone, networkWifi or networkMobile. The keyboard and screen
 * helpers act on the window of the Activity passed in.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.AppLanguage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AppUtils {

    // Constants for user language
    public static final AppLanguage englishLanguage = new AppLanguage(1, "en", R.string.english);
    public static final AppLanguage spanishLanguage = new AppLanguage(2, "es", R.string.spanish);

    // Database name
    public static String databaseName = "database.db";
    public static String localDatabaseName = "local.db";

    // URLs
    public static String baseUrl = System.getProperty("basic.baseUrl", "https://api.example/~icuapp/basic_app/");
    public static String activateUrl = baseUrl + "activate3.php";
    public static String loginWithDeactivateTokenUrl = baseUrl + "login-with-deactivate-token.php";
    public static String logoutUrl = baseUrl + "logout.php";
    /**
     * apiUrl adds the "api/v1/" segment. The token, version, material, e-lecture and download
     * endpoints sit under it, while activate, login, logout, getDatabase and uploadEventLog stay
     * directly under baseUrl.
     */
    public static String apiUrl = baseUrl + "api/v1/";
    public static String validateTokenUrl = apiUrl + "validate-token.php";
    public static String versionUrl = apiUrl + "version.php";
    public static String materialDbUrl = apiUrl + "material-db.php";
    public static String eLectureDbUrl = apiUrl + "e-lecture-db.php";
    public static String downloadUrl = apiUrl + "download.php";
    /**
     * Kept as "user:password". postToServer and HttpsDao.sendPostRequest Base64-encode it into a
     * Basic Authorization header on every request.
     */
    public static String basicAuthCredentials = "BASIC_AUTH_USER:BASIC_AUTH_PASSWORD";
    public static String getDatabaseUrl = baseUrl + "getDatabase2.php";
    public static String uploadEventLogUrl = baseUrl + "uploadEventLog2.php";

    // Constant
    public static int networkNone = 0;
    public static int networkWifi = 1;
    public static int networkMobile = 2;
    public static int listRowLayout = R.layout.list_row;
    public static int listRowLayoutAlt = R.layout.list_row;
    public static int categoryRowLayout = R.layout.category_row;
    public static String yesValue = "Yes";
    public static String noValue = "No";

    // Server-client communication result
    public static String okStatusCode = "200";
    public static String serviceUnavailableCode = "503";

    // Server-client communication flag
    public static String uploadEventLogType = "UPLOAD_EVENT_LOG";

    public static int modeFirst = 1;

    public static int modeSecond = 2;

    /**
     * Wi-Fi or Ethernet gives networkWifi and cellular gives networkMobile, or networkWifi when
     * wifiTakesPrecedence is true. A missing connectivity manager, no active network or any other
     * transport gives networkNone. For example, a cellular-only phone called with true gets 1.
     */
    static public int getNetworkType(Context context, boolean wifiTakesPrecedence) {

        // Get the connectivity manager
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check if null
        if (connectivityManager == null) return networkNone;

        // Check network type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            // getNetworkCapabilities returns null when there is no active network, so this branch
            // covers being offline.
            if (capabilities == null) {
                Log.e("Network", "Null....");
                return networkNone;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return networkWifi;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // The caller decides whether mobile data is treated as WiFi
                return wifiTakesPrecedence ? networkWifi : networkMobile;
            }
            Log.e("Network", "G9G....");
            return networkNone;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) return networkNone;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                return networkWifi;
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return wifiTakesPrecedence ? networkWifi : networkMobile;
            else return networkNone;
        }
    }


    // Hide the keyboard
    static public void hideKeyboard(Activity activity, View windowToken) {

        // Any exception, such as one from a null view, is caught and printed, so failing to hide
        // the keyboard never reaches the caller.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(windowToken.getApplicationWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Show the soft keyboard
    static public void showKeyboard(Activity activity, View targetView) {
        // Request focus before showing the keyboard
        if (targetView.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // Send POST to Server
    static public String[] postToServer(String serverURL, String postData) {

        // Element 0 holds the HTTP status as text and element 1 the trimmed reply body. On any
        // exception element 0 becomes serviceUnavailableCode and element 1 stays null. An error
        // status such as 404 makes getInputStream throw, so element 0 then reads "503" rather than
        // "404".
        String[] returnResults = new String[2];
        try {
            // Content-Length is the UTF-8 byte count of postData. Both the connect and read
            // timeouts are 4000 ms.
            int postDataLength = postData.getBytes(StandardCharsets.UTF_8).length;
            URL url = new URL(serverURL);
            String token = "Basic " + new String(Base64.encode(basicAuthCredentials.getBytes(), Base64.NO_WRAP));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(4000);
            con.setReadTimeout(4000);
            con.setRequestProperty("Authorization", token);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "utf-8");
            con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            returnResults[0] = "" + responseCode;
            System.out.println("\nSending 'POST' request to URL : " + url);
            System.out.println("Post parameters : " + postData);
            System.out.println("Response Code : " + responseCode);
            System.out.println("Start read data from server");
            // Reply lines are appended with no separator, so a multi-line body comes back joined
            // into one string before trimming.
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String reply;
            StringBuilder returnString = new StringBuilder();
            while ((reply = inputReader.readLine()) != null) {
                System.out.println(reply);
                returnString.append(reply);
            }
            inputReader.close();
            returnResults[1] = returnString.toString().trim();
        } catch (Exception e) {
            returnResults[0] = serviceUnavailableCode;
            System.out.println("Fail to connect server, error: " + e.toString());
        }
        return returnResults;
    }


    /**
     * Scales dp by the display density and truncates toward zero. For example, 10 dp at density
     * 2.625 gives 26.25 px, returned as 26.
     */
    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }

    // Keep the screen on
    static public void keepScreenOn(Activity activity) {
        // The flag stays on the window until allowScreenOff clears it, so the two calls are meant
        // to be paired.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Allow the screen to turn off again
    static public void allowScreenOff(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
