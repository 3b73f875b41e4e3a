package hk.edu.garderio.aic.basic;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;
import app.util.HttpsDao;
import util.SettingsFragment;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import hk.edu.garderio.aic.basic.item.ELectureDAO;
import hk.edu.garderio.aic.basic.item.LocalMaterialVersion;
import hk.edu.garderio.aic.basic.item.RemoteMaterialVersion;
import hk.edu.garderio.aic.basic.item.UnzipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen that runs material and e-lecture updates and logout. Each network step runs on
 * its own thread and reports back through runOnUiThread to the callbacks here, which drive a
 * single progressDialog.
 */
public class SettingsActivity extends AppCompatActivity {
    public SettingsFragment preferenceFragment;
    public LinearLayout progressView; //progress display view
    public androidx.appcompat.app.AlertDialog progressDialog; //progress dialog to prevent user from interaction with other activities
    public String materialPath; //target material path
    public final String tempZipName = "temp.zip"; //temp zip file name

    public static int updateType;  // 2: e-lecture, otherwise material database
    public static AppLanguage updateLanguage; // language of the current update
    public static RemoteMaterialVersion latestVersion; //store the material version in server

    public LocalMaterialVersion localVersion = null; //local material version of the selected language
    public AppLanguage language; //selected Language to update

    public int downloadDirectlyMode = 0;
    // 0: normal mode, do nothing when onResume
    // otherwise: update type to start when resumed

    /**
     * Custom AlertDialog button listeners
     * onClick() functions run after user clicked a button in message dialog
     */
    public static void onNetworkBlockDismissed(DialogInterface dialogInterface, int i) {}
    public static void onLogoutErrorDismissed(DialogInterface dialogInterface, int i) {}
    public static void onServerProblemDismissed(DialogInterface dialogInterface, int i) {}
    public static void onLoginUnexpectedDismissed(DialogInterface dialogInterface, int i) {}
    public static void onLogoutCancelled(DialogInterface dialogInterface, int i) {}
    public static void onDownloadFailDismissed(DialogInterface dialogInterface, int i) {}
    public static void onNoUpdateNeededDismissed(DialogInterface dialogInterface, int i) {}
    public static void onConnectErrorDismissed(DialogInterface dialogInterface, int i) {}
    public static void onUpdateSkipped(DialogInterface dialogInterface, int i) {}
    public static void onMaterialDownloadFailDismissed(DialogInterface dialogInterface, int i) {}
    public static void onDecompressFailDismissed(DialogInterface dialogInterface, int i) {}
    public static void onUpdateSuccessDismissed(DialogInterface dialogInterface, int i) {}

    /**
     * Initializes the variables needed before checking the version from backend
     *
     * @param updateType type of update (2 for e-lecture, otherwise material database)
     * @param language content language that need to be update materials
     * @return true if a local version for the language exists
     */
    public boolean prepareUpdate(int updateType, AppLanguage language) {
        // The shared remote version is cleared so a value from an earlier check cannot be applied
        // to this update.
        this.localVersion = null;
        setLatestVersion(null);
        // updateType and updateLanguage are static, so these writes are seen by the worker threads
        // and by every instance of this activity.
        this.updateType = updateType;
        this.updateLanguage = language;
        materialPath = (updateType == 2)? MyApplication.getELectureDir(updateLanguage) : MyApplication.getMaterialDir(updateLanguage);
        for (LocalMaterialVersion v : MyApplication.getMaterialVersions().values()) {
            // The local version is matched by comparing its mid with the language's apid. Without
            // a match, no update starts.
            if(v.getMid() == language.getApid()){
                this.localVersion = v;
                break;
            }
        }
        if(this.localVersion == null) {
            return false;
        }
        return true;
    }

    //==================================== Basic Functions ====================================//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        downloadDirectlyMode = getIntent().getIntExtra("downloadDirectly", 0);
        language = (AppLanguage) getIntent().getSerializableExtra("lang");

        if (getSupportActionBar() != null) {
             getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores it, and it is looked up again.
        if (savedInstanceState == null) {
            preferenceFragment = new SettingsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.pref_container, preferenceFragment);
            ft.commit();
        } else {
            preferenceFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.pref_container);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // app icon in action bar clicked; goto parent activity.
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset after starting so the update runs once, not every time the activity returns to the
        // foreground.
        if (downloadDirectlyMode > 0) {
            startUpdate(downloadDirectlyMode, language);
            downloadDirectlyMode = 0;
        }
    }

    /**
     * Before logout it is necessary to inform backend of the logout.
     * Method will run an other thread to send the request
     * @param dialogInterface  extend from the dialog that user interact
     * @param i  button click
     */
    private void startLogout(DialogInterface dialogInterface, int i) {
        // Create progress dialog
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(R.layout.layout_wait_with_progress);

        // Get credentials from memory
        String serverUrl = MyApplication.getDownloadUrl();
        String serverHost;
        String serverPath;
        // API paths of 25 or more characters are split at index 10. For example, a 30-character
        // path gives a 10-character host and a 20-character path. Shorter paths are used whole
        // with the configured server host.
        if(MyApplication.getApiPath().length() >= 25){
            serverHost = MyApplication.getApiPath().substring(0, 10);
            serverPath = MyApplication.getApiPath().substring(10);
        }else {
            serverHost = MyApplication.getServerHost();
            serverPath = MyApplication.getApiPath();
        }

        // Start a background thread to logout
        progressDialog = builder.create();
        // Not cancelable, so the user waits for handleLogoutResponse, which dismisses it on every
        // path.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // LogoutTask takes its three arguments by position, so the host, path and download URL are
        // sent as uname, passwd and token respectively.
        new Thread(new LogoutTask(serverHost, serverPath,serverUrl)).start();
    }

    /**
     * Go to play store to download the app from google
     */
    private void openPlayStore(DialogInterface dialogInterface, int i) {
        try {
            // The market scheme opens the store app. When no activity handles it, the web page is
            // opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=hk.cuhk.edu.aic.basic")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=hk.cuhk.edu.aic.basic")));
        }
    }

    //==================================== Getter/Setters ====================================//

    public static synchronized void setLatestVersion(RemoteMaterialVersion version) {
        latestVersion = version;
    }

    public static synchronized int getUpdateType() { return updateType; }

    public static synchronized RemoteMaterialVersion getLatestVersion() {
        return latestVersion;
    }

    //======================================== Logout ========================================//

    /**
     * Handle the response from server, also reset all the material data
     *
     * @param resultString response body from server, empty if the connection failed
     */
    public final void handleLogoutResponse(String resultString){
        try {
            System.out.println(resultString);
            // Empty means the request failed or returned no body (see LogoutTask.run).
            if(resultString.isEmpty()){
                progressDialog.dismiss();
                new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.cannot_connect_server)
                        .setPositiveButton(R.string.ok, SettingsActivity::onLogoutErrorDismissed)
                        .create().show();
            }else {
                JSONObject JSONLoginResult = new JSONObject(resultString);
                // getString throws JSONException when the key is missing, which leads to the
                // unexpected-problem dialog below.
                String jsonString = JSONLoginResult.getString("remoteResult");

                // Only "yes", in any letter case, counts as a successful logout. Any other value
                // keeps the user logged in.
                if (jsonString.equalsIgnoreCase("yes")) {
                    this.resetAllMaterials();
                    DatabaseHelper.resetUserInfo(SettingsActivity.this);
                    progressDialog.dismiss();
                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                    // CLEAR_TOP removes the activities above an existing LoginActivity in the
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    progressDialog.dismiss();
                    new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.server_problem_try_later)
                            .setPositiveButton(R.string.ok, SettingsActivity::onServerProblemDismissed)
                            .create().show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.login_unexpected_problem)
                    .setPositiveButton(R.string.ok, SettingsActivity::onLoginUnexpectedDismissed)
                    .setCancelable(false).create().show();
        }
    }

    /**
     *
     * Create an AlertDialog to notify user started material download
     *
     */
    public void showDownloadDialog() {
        // Create a dialog for the view, and show the downloading progress
        progressView = (LinearLayout)getLayoutInflater().inflate(R.layout.view_download_database, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this)
                .setTitle(getUpdateTitle(updateLanguage))
                .setView(progressView)
                .setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
    }

    /**
     *
     * Create an AlertDialog to request user to confirm for logout and calls startLogout() to log out.
     *
     */
    public void showLogoutDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_description)
                .setPositiveButton(R.string.yes, this::startLogout)
                .setNegativeButton(R.string.cancel, SettingsActivity::onLogoutCancelled)
                .setCancelable(true);
        androidx.appcompat.app.AlertDialog logoutAlert = builder.create();
        logoutAlert.show();
    }

    /**
     *
     *  Update status of downloading progress.
     *  Depending on the size of material, this action may take time.
     * @param status checked version status
     * @param message URL
     */
    public final void updateDownloadStatus(int status, String message) {
        // Runs for every status, undoing the keepScreenOn from startUpdate, including when the
        // download is about to start.
        AppUtils.allowScreenOff(this); // Allow user to turn off screen
        // Only this status starts the download, using the message as the URL. STATUS_PARSING_ERROR
        // and STATUS_DOWN_LOAD_FAIL fall through to the generic failure dialog at the end.
        if (status == UpdateCheckTask.STATUS_NEW_MATERIAL_DATABASE) {
            progressView.findViewById(R.id.ivStep1).setVisibility(View.INVISIBLE);
            ((TextView)progressView.findViewById(R.id.tvStep1)).setTextColor(Color.LTGRAY);
            progressView.findViewById(R.id.ivStep2).setVisibility(View.VISIBLE);
            ((TextView)progressView.findViewById(R.id.tvStep2)).setTextColor(Color.BLACK);
            progressView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            progressView.findViewById(R.id.tvDownloadProgress).setVisibility(View.VISIBLE);
            new Thread(new DownloadTask(message, materialPath, tempZipName, updateType, updateLanguage)).start();
        } else if(status == UpdateCheckTask.STATUS_EXTRACT_NO_NEEDED){
            progressDialog.dismiss();
            new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this).setTitle(getUpdateTitle(updateLanguage))
                    .setMessage(R.string.error_update_no_need)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, SettingsActivity::onNoUpdateNeededDismissed)
                    .create().show();
        } else if(status == UpdateCheckTask.STATUS_CONNECT_FAIL){
            progressDialog.dismiss();
            new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(R.string.fail_to_connect_server)
                    .setMessage(R.string.error_network_X)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, SettingsActivity::onConnectErrorDismissed)
                    .create().show();
        } else if(status == UpdateCheckTask.STATUS_VERSION_TOO_OLD){
            progressDialog.dismiss();
            // Not cancelable, so the user must choose either updating now or skipping.
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                    .setMessage(getString(R.string.error_update_below_min))
                    .setTitle(R.string.update_required)
                    .setPositiveButton(R.string.update_now, this::openPlayStore)
                    .setNegativeButton(R.string.skip, SettingsActivity::onUpdateSkipped)
                    .setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            progressDialog.dismiss();
            Log.e("Download Database", getString(R.string.error));
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                    .setMessage(getString(R.string.error_download_fail))
                    .setTitle(R.string.error)
                    .setPositiveButton(R.string.ok, SettingsActivity::onDownloadFailDismissed)
                    .setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Callback function after DownloadTask worker thread is complete
     * If download is successful, run UnzipTask.
     * @param success true for not exception thrown during download process
     */
    public void onDownloadComplete(boolean success) {
        if (success) {
            progressView.findViewById(R.id.ivStep2).setVisibility(View.INVISIBLE);
            ((TextView)progressView.findViewById(R.id.tvStep2)).setTextColor(Color.LTGRAY);
            progressView.findViewById(R.id.ivStep3).setVisibility(View.VISIBLE);
            ((TextView)progressView.findViewById(R.id.tvStep3)).setTextColor(Color.BLACK);
            progressView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            progressView.findViewById(R.id.tvDownloadProgress).setVisibility(View.GONE);
            progressView.findViewById(R.id.progressBarStep3).setVisibility(View.VISIBLE);
            ((ProgressBar)progressView.findViewById(R.id.progressBarStep3)).setIndeterminate(true);
            String zipFilePath = String.format("%s%s", materialPath, tempZipName);
            new Thread(new UnzipTask(zipFilePath, materialPath)).start();
        } else {
            progressDialog.dismiss();
            new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.fail_to_download_material)
                    .setPositiveButton(R.string.ok, SettingsActivity::onMaterialDownloadFailDismissed)
                    .create().show();
            // A failed download leaves a partial zip and an emptied version. Clearing the folder
            // for the current type returns the language to a not-downloaded state.
            if (getUpdateType() == 2) {
                clearELectureMaterial(updateLanguage);
            } else {
                resetMaterialFolder(updateLanguage);
            }
        }
    }

    /**
     * Callback function after UnzipTask worker thread is complete
     * If decompressed is successful, update local version information.
     * @param success true for not exception thrown during UnzipTask process
     */
    public void onDecompressComplete(boolean success) {
        // Dismissed first, because every outcome below replaces it with a result dialog.
        progressDialog.dismiss();
        if (!success) {
            if (getUpdateType() == 2) {
                clearELectureMaterial(updateLanguage);
            } else {
                resetMaterialFolder(updateLanguage);
            }
            new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(R.string.fail_to_decompress_material)
                    .setMessage(R.string.fail_to_decompress_due_to_no_space)
                    .setPositiveButton(R.string.ok, SettingsActivity::onDecompressFailDismissed)
                    .create().show();
        } else {
            RemoteMaterialVersion latest = getLatestVersion();
            // The new version is recorded only after a successful unzip. On failure the local
            // version stays "" from the clear done before the download.
            if (localVersion != null && latest != null) {
                if (getUpdateType() == 2) {
                    localVersion.seteLectureVersion(latest.geteLectureVersion());
                } else {
                    localVersion.setMaterialVersion(latest.getMaterialVersion());
                }
                DatabaseHelper.updateDefault(this);
            }
            preferenceFragment.refreshPreferences();
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(getUpdateTitle(updateLanguage));
            builder.setMessage(R.string.database_update_success);
            builder.setPositiveButton(R.string.ok, SettingsActivity::onUpdateSuccessDismissed);
            builder.create().show();
        }
    }

    /**
     * Reset all value of updated material information
     *
     */
    public void resetAllMaterials() {
        Map<Integer, AppLanguage> languages = MyApplication.getLanguages();
        for (Integer k : languages.keySet()) {
            AppLanguage language = languages.get(k);
            this.resetMaterialFolder(language);
            this.clearELectureMaterial(language);
        }
        Map<Integer, LocalMaterialVersion> versions = MyApplication.getMaterialVersions();
        for (LocalMaterialVersion v : versions.values()) {
            v.setMaterialVersion("");
            v.seteLectureVersion("");
        }
    }

    /**
     *
     * Delete eLecture directory and reset latest version information
     *
     * @return true if the directory exists or was created
     * @param language selected language
     */
    public boolean clearELectureMaterial(AppLanguage language) {
        boolean result = true;
        String eLectureDir = MyApplication.getELectureDir(language);
        CommonFunction.deleteFile(eLectureDir);
        new ELectureDAO(language).clear(this);
        LocalMaterialVersion ver = CommonFunction.getLocalMaterialVersion(language);
        ver.seteLectureVersion(""); //empty local version for e-lecture
        DatabaseHelper.updateDefault(this);
        File file = new File(eLectureDir);
        // The directory was just deleted, so this normally recreates it. The result is false only
        // when mkdirs fails.
        if (!file.exists()){
            result = file.mkdirs();
        }
        return result;
    }

    /**
    * Delete all material files from this device, also reset latest version information
     *
     *
     * @param language selected language
     */
    public void resetMaterialFolder(AppLanguage language) {
        CommonFunction.removeMaterialFile(SettingsActivity.this, language); //delete folder store material
        LocalMaterialVersion ver = CommonFunction.getLocalMaterialVersion(language);
        ver.setMaterialVersion(""); //empty local version for material
        DatabaseHelper.updateDefault(this);
        File folder=new File(MyApplication.getMaterialDir(language));
        // A failure to create the folder is only logged, and the method still returns normally.
        if(!folder.exists() && !folder.mkdirs()){
            Log.i("Reset", "Create Folder without parent");
        }
    }

    /**
     *
     * Check if network connection is available
     *
     * @return true for network is ok
     */
    public boolean checkNetwork(){
        int networkType = AppUtils.getNetworkType(this, MyApplication.isMobileNetworkAllowed());
        if(networkType == AppUtils.networkWifi) return true;
        // Only Wi-Fi allows an update. Mobile data shows the user-block message and anything else
        // shows the network error.
        int errorId = (networkType == AppUtils.networkMobile)?
                R.string.error_network_user_block : R.string.error_network_X;
        new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this)
                .setTitle(R.string.error)
                .setMessage(errorId)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, SettingsActivity::onNetworkBlockDismissed)
                .create().show();
        return false;
    }

    /**
     *
     * Send checkForUpdate worker thread to check new version
     * Before checking, network must be verified and proceed initialization
     * @param updateType type of update (2 for e-lecture, otherwise material database)
     * @param language selected language
     */
    public void startUpdate(int updateType, AppLanguage language){
        // prepareUpdate runs only when the network check passes. If the language has no local
        // version, nothing is shown and no update starts.
        if(checkNetwork() && prepareUpdate(updateType, language)){
            showDownloadDialog();
            AppUtils.keepScreenOn(SettingsActivity.this); //keep screen open
            new Thread(new UpdateCheckTask(updateType, language, materialPath,
                    MyApplication.getMaterialVersions(), localVersion)).start();
        }
    }

    public final String getUpdateTitle(AppLanguage language) {
        int titleId;
        // An apid of 2 selects the _es title strings, and every other language uses the default
        // ones.
        if (language.getApid() == 2) {
            titleId = getUpdateType() == 2? R.string.update_e_lecture_es : R.string.update_database_es;
        } else {
            titleId = getUpdateType() == 2? R.string.update_e_lecture : R.string.update_database;
        }
        return getString(titleId);
    }

    //==============================================================================//
    //              Inner classes for worker threads: Not UI thread include         //
    //==============================================================================//

    /**
     *
     * Worker thread to check the latest version from server and prepare the download
     *
     */
    public class UpdateCheckTask implements Runnable {

        /**
         * Result codes passed to updateDownloadStatus. Only STATUS_NEW_MATERIAL_DATABASE leads to
         * a download.
         */
        public static final int STATUS_CONNECT_FAIL = 2;
        public static final int STATUS_PARSING_ERROR = 3;
        public static final int STATUS_DOWN_LOAD_FAIL = 4;
        public static final int STATUS_VERSION_TOO_OLD = 5;
        public static final int STATUS_EXTRACT_NO_NEEDED = 6;
        public static final int STATUS_NEW_MATERIAL_DATABASE = 1;

        public String folderPath; //store the base folder to hold material
        public int updateType; //2: e-lecture, otherwise material database
        public AppLanguage language; //language to update
        /**
         * Stays empty unless a download URL is built.
         */
        public String resultMessage = ""; //download url of the update
        public Map<Integer, LocalMaterialVersion> localVersions;
        public LocalMaterialVersion localVersion;

        public UpdateCheckTask(int type, AppLanguage language, String folderPath,
                               Map<Integer, LocalMaterialVersion> versions, LocalMaterialVersion localVersion) {
            this.updateType = type;
            this.language = language;
            this.folderPath = folderPath;
            this.localVersions = versions;
            this.localVersion = localVersion;
        }

        /**
         * Runs on the worker thread. It fetches the app config and rejects builds that are too
         * old. It then compares the selected language's version, and when it differs, clears local
         * content and sets resultMessage to the download URL.
         */
        public final int checkForUpdate() {
            int build = 0;
            JSONObject jsonResult;
            // Check app version from server
            try
            {
                // find the update Information
                String result = new HttpsDao().sendPostRequest(AppUtils.versionUrl, 5000, 5000,
                        null);
                if(result == null) {  // no response from server
                    return STATUS_CONNECT_FAIL;
                }
                jsonResult = new JSONObject(result);
                JSONObject appConfig = jsonResult.getJSONObject("app_config");
                build = appConfig.getInt("android_build");
            }catch (JSONException e){
                e.printStackTrace();
                return STATUS_PARSING_ERROR;
            }catch (NumberFormatException e){
                return STATUS_PARSING_ERROR;
            }catch (Exception e){
                return STATUS_CONNECT_FAIL;
            }
            // server requires a newer build than 196
            if (196 < build) {
                return STATUS_VERSION_TOO_OLD;
            }

            LocalMaterialVersion local = null;
            RemoteMaterialVersion latest = null;
            try {
                JSONArray versions = jsonResult.getJSONArray("material_version");
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject ver = versions.getJSONObject(i);
                    int mid = ver.getInt("mid");
                    String code = ver.getString("code");
                    String materialVersion = ver.getString("manual");
                    String materialFileSize = ver.getString("manual_file_size");
                    String eLectureVersion = ver.getString("e_lecture");
                    String eLectureFileSize = ver.getString("e_lecture_file_size");
                    // Remote entries whose mid has no local version are skipped and get no remote
                    // version attached.
                    LocalMaterialVersion v = localVersions.get(mid);
                    if (v == null) {
                        continue;
                    }
                    // The remote object is created once per local version. Its mid and code are
                    // set only at creation, while the versions and sizes are overwritten on every
                    // check.
                    RemoteMaterialVersion r = v.getRemoteMaterialVersion();
                    if (r == null) {
                        r = new RemoteMaterialVersion();
                        r.setMid(mid);
                        r.setCode(code);
                        v.setRemoteMaterialVersion(r);
                    }
                    r.setMaterialVersion(materialVersion);
                    r.setMaterialFileSize(materialFileSize);
                    r.seteLectureVersion(eLectureVersion);
                    r.seteLectureFileSize(eLectureFileSize);
                    // When several entries share the selected language's mid, the last one wins.
                    if (r.getMid() == language.getApid()) {
                        latest = r;
                        local = v;
                        setLatestVersion(latest);
                    }
                }
                // local and latest are always set together, so from here latest is non-null as
                // well.
                if (local == null) {
                    return STATUS_PARSING_ERROR;
                }
                // Reads the static type written by prepareUpdate. startUpdate passes the same
                // value to this task, so it equals this.updateType.
                if (SettingsActivity.getUpdateType() == 2) {
                    // Versions are compared case-insensitively. After a logout reset the local
                    // version is "", so any non-empty server version triggers a download.
                    if (local.geteLectureVersion().equalsIgnoreCase(latest.geteLectureVersion())) {
                        return STATUS_EXTRACT_NO_NEEDED;
                    }
                    // Clearing happens before the download. The folder and e-lecture list are
                    // removed and the local version is saved as "", so a later failure leaves the
                    // language marked as not downloaded. This returns false only when the folder
                    // cannot be recreated.
                    if (!clearELectureMaterial(language)) {
                        // Create Folder
                        return STATUS_PARSING_ERROR;
                    }
                    // Get eLecture Files Info
                    String eLectureListUrl = String.format("%s?code=%s", AppUtils.eLectureDbUrl, language.getShortForm());
                    String body = new HttpsDao().sendRequest(eLectureListUrl, 4000);
                    if(body == null || body.isEmpty()) {
                        return STATUS_DOWN_LOAD_FAIL;
                    }
                    JSONObject jsonObject = new JSONObject(body);
                    String eLectureList = jsonObject.getJSONArray("e_lecture").toString();
                    // The e-lecture list is stored before the zip is fetched. If the download
                    // fails, onDownloadComplete clears it again.
                    new ELectureDAO(language).setELectureList(getApplicationContext(), eLectureList);
                    // Create Download Url
                    this.resultMessage = String.format(Locale.US, "%s?code=%s&type=%d", AppUtils.downloadUrl, language.getShortForm(), 2);
                    return STATUS_NEW_MATERIAL_DATABASE;
                }
                // The event log is uploaded only on the material path, because the e-lecture path
                // has already returned.
                CommonFunction.uploadEventLog(getApplicationContext()); //send event log
                if (local.getMaterialVersion().equalsIgnoreCase(latest.getMaterialVersion())) {
                    return STATUS_EXTRACT_NO_NEEDED;
                }
                // As on the e-lecture path, the old material and its local version are cleared
                // before anything is downloaded.
                resetMaterialFolder(language);
                this.resultMessage = String.format(Locale.US, "%s?code=%s&type=%d", AppUtils.downloadUrl,
                        language.getShortForm(), 1);
            } catch (Exception e) {
                e.printStackTrace();
                return STATUS_PARSING_ERROR;
            }
            // Get Material Database
            String materialListUrl = String.format(Locale.US, "%s?code=%s", AppUtils.materialDbUrl, language.getShortForm());
            try {
                String body = new HttpsDao().sendRequest(materialListUrl, 4000);
                if(body == null || body.isEmpty()){
                    return STATUS_DOWN_LOAD_FAIL;
                }
                JSONObject jsonObject = new JSONObject(body);
                JSONObject materialObject = jsonObject.getJSONObject("material_list");
                boolean success = CommonFunction.saveDatabaseFromString(getApplicationContext(), language, materialObject);
                return success ? STATUS_NEW_MATERIAL_DATABASE : STATUS_DOWN_LOAD_FAIL;
            } catch (Exception e) {
                return STATUS_CONNECT_FAIL;
            }
        }

        @Override
        public void run() {
            final int newStatus = checkForUpdate();
            // The status is delivered on the UI thread because updateDownloadStatus changes views
            // and shows dialogs.
            runOnUiThread(() -> notifyResult(newStatus));
        }

        private void notifyResult(int status) {
            SettingsActivity.this.updateDownloadStatus(status, resultMessage);
        }

    }

    /**
     *
     * Unzip thread to decompress the zip file into the material folder
     *
     */
    public class UnzipTask implements Runnable {

        public final String zipPath;
        public final String destFolder;

        public UnzipTask(String zipPath, String destFolder) {
            this.zipPath = zipPath;
            this.destFolder = destFolder;
        }

        /**
         *
         * Decompress the zip file, delete it and report the result on the UI thread
         */
        @Override
        public void run() {
            File zipFile = new File(zipPath); //will be delete after decompress finished
            UnzipUtil unzipUtil = new UnzipUtil(zipPath, destFolder);
            boolean unzipSuccess = unzipUtil.unzip();
            // The zip is removed whether or not unzipping succeeded. A failed delete is not
            // reported.
            if (zipFile.exists() && zipFile.delete()) {
                Log.i("Unzip", "delete zip success");
            }
            runOnUiThread(() -> onUnzipFinished(unzipSuccess));
        }

        private void onUnzipFinished(boolean unzipSuccess) {
            SettingsActivity.this.onDecompressComplete(unzipSuccess);
        }

    }

    /**
     *
     * Download thread to download the zip file from server and record the downloading progress
     *
     */
    public class DownloadTask implements Runnable {
        public String sizeText; // total download size text
        public String url; //download url
        public String folderPath; //save material database file
        public String zipName;
        public int updateType;
        public AppLanguage language;

        public DownloadTask(String url, String folderPath, String zipName, int type, AppLanguage language) {
            this.url = url;
            this.folderPath = folderPath;
            this.zipName = zipName;
            this.updateType = type;
            this.language = language;
        }

        /**
         *
         * Update download progress in UI thread
         *
         * @param text Containing status text content
         * @param progress progress bar value
         */
        private void updateProgress(String text, int progress) {
            ((TextView) progressView.findViewById(R.id.tvDownloadProgress)).setText(text);
            ((ProgressBar) progressView.findViewById(R.id.progressBar)).setProgress(progress);
        }

        /**
         *
         * Method will communicate with server and update the progress
         *
         * @return true if the zip file was downloaded
         */
        public final boolean downloadZip() {
            boolean result = true;
            try {
                //encode data on your side using BASE64
                byte[] bytesEncoded = Base64.encode(AppUtils.basicAuthCredentials.getBytes(),
                        Base64.NO_WRAP);
                String usernamePassword = new String(bytesEncoded);
                URL url = new URL(this.url);
                Log.i("Download Url", this.url);
                Log.i("zip file", zipName);
                String tempFilePath = String.format("%s/%s", folderPath, zipName);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setRequestProperty("Authorization", "Basic " + usernamePassword);
                // The connect, and each read, gives up after 5 seconds, and the download is reported
                // as failed.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // getContentLength returns -1 when the length is unknown, and then the size text
                // comes out negative and the percentages stay 0. A length of 5,242,880 bytes is shown
                // as "5.00 MB".
                double size = conn.getContentLength();
                sizeText = String.format(Locale.US, "%.2f MB",size / 1024d / 1024d);
                // Both streams are closed by try-with-resources even when the copy fails. The
                // partial zip stays on disk for onDownloadComplete to clear.
                try (
                    InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                    OutputStream outputStream = new FileOutputStream(tempFilePath)
                ) {
                    int count;
                    long accumulateSize = 0;
                    byte[] data = new byte[1024 * 10];
                    while ((count = inputStream.read(data)) != -1) {
                        accumulateSize += count;
                        double tempDownloadSize = accumulateSize;
                        double percentage = size > 0 ? (tempDownloadSize / size) * 100 : 0;
                        String downloadText = String.format(Locale.US, "%.2f MB / %s (%.2f%%)",
                                tempDownloadSize / 1024d / 1024d, sizeText, percentage);
                        // The percentage is rounded to a whole number for the bar. For example,
                        // 1,048,576 of 5,242,880 bytes gives 20, and 49.5 gives 50.
                        int downloadProgress = Integer.parseInt(String.format(Locale.US, "%.0f", percentage));
                        // One UI update is posted per chunk of up to 10 KB. downloadText and
                        // downloadProgress are new on each iteration, so each posted lambda shows
                        // its own values.
                        runOnUiThread(() -> updateProgress(downloadText, downloadProgress));
                        outputStream.write(data, 0, count);
                    }
                } catch (Exception e) {
                    Log.e("Download Zip", getResources().getString(R.string.fail_to_download_material) + e);
                    result = false;
                }
            } catch (Exception e) {
                Log.e("Download Zip", getResources().getString(R.string.fail_to_download_material) + e);
                result = false;
            }
            return result;
        }

        @Override
        public void run() {
            boolean download = downloadZip();
            runOnUiThread(() -> onDownloadFinished(download));
        }

        // on UI thread!
        private void onDownloadFinished(boolean resultBoolean) {
            SettingsActivity.this.onDownloadComplete(resultBoolean);
        }

    }

    /**
     * The Runnable thread is used to send the logout request over https
     *
     */
    public class LogoutTask implements Runnable
    {
        public final String userName, password, token;

        /**
         * The constructor will save all information about the credentials for later usage
         * @param username  user name for credentials
         * @param password  password for credentials
         * @param token     token for credentials
         */
        public LogoutTask(String username, String password, String token)
        {
            this.userName = username;
            this.password = password;
            this.token = token;
        }

        @Override
        public void run()
        {
            String userInfo = "uname=" + this.userName + "&passwd=" + this.password + "&token=" + this.token;
            int postDataLength = userInfo.getBytes(StandardCharsets.UTF_8).length;
            StringBuffer responseString = new StringBuffer();
            try
            {
                // Initial connection
                URL url = new URL(AppUtils.logoutUrl);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                connection.setDoOutput(true);
                // Send POST output
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(userInfo.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();
                // For a status of 400 or above, getInputStream below throws. The catch then leaves
                // the response empty, so the UI shows the cannot-connect dialog rather than the
                // server-problem one.
                int responseCode = connection.getResponseCode();
                System.out.println("\nSending 'POST' request to URL : " + url);
                // password and token are masked in the log
                System.out.println("Post parameters : uname=" + this.userName + "&passwd=***&token=***");
                System.out.println("Response Code : " + responseCode);
                System.out.println("Start read data from server");
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    System.out.println(inputLine);
                    responseString.append(inputLine);
                }
                in.close();

            }catch (Exception e){
                System.out.println("Fail to connect server");
            }
            // Posted even after an exception, so handleLogoutResponse always runs and always
            // dismisses the progress dialog. The buffer is empty when the request failed before
            // any line was read.
            runOnUiThread(() -> notifyServerResponse(responseString));
        }

        private void notifyServerResponse(StringBuffer result) {
            handleLogoutResponse(result.toString());
        }
    }

}
