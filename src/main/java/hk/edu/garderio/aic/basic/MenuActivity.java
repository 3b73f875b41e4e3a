/*
 * Main menu screen that sends each tile to its feature screen and, on resume, runs background
 * checks for token status, app and content updates, and event-log upload. Results arrive through
 * onAppInfoLoaded and onMaterialVersionsLoaded, which either show a dialog at once or, when the
 * activity is paused, park one dialog type in pendingDialogType for onResume to replay. Every
 * dialog shares the single alertDialog slot: update and download dialogs give way to a dialog
 * already showing, while logout dialogs replace it. Dialog buttons lead to the store, to
 * SettingsActivity with a download request, or to logout.
 */
package hk.edu.garderio.aic.basic;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import hk.edu.garderio.aic.basic.item.LocalMaterialVersion;
import hk.edu.garderio.aic.basic.item.RemoteMaterialVersion;
import hk.edu.garderio.aic.basic.lesson.LessonListActivity;
import hk.edu.garderio.aic.basic.manual.ManualListPageViewerActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MenuActivity extends AppCompatActivity {

    public TextView versionText;

    // for function list
    public LinearLayout homeButton;
    public LinearLayout guidelineButton;
    public LinearLayout flowchartButton;
    public LinearLayout audioButton;
    public LinearLayout calculatorButton;
    public LinearLayout manualButton;
    public LinearLayout testButton;
    public LinearLayout emergencyButton;
    public LinearLayout eLectureButton;
    public LinearLayout settingButton;
    public LinearLayout cprButton;
    public LinearLayout lessonButton;

    /**
     * Set from the "fromLogin" intent extra; when true, onResume offers a material download
     * instead of running the server checks.
     */
    public boolean fromLogin = false;
    public AppLanguage selectedLanguage;
    public String fileSize = "";

    /**
     * Most recent dialog created here, checked with isShowing() so that update prompts do not
     * stack on top of another dialog.
     */
    public AlertDialog alertDialog = null;

    /**
     * False between onPause and onResume, so server callbacks that arrive in the background defer
     * their dialog rather than showing it on a hidden activity.
     */
    public boolean resumed = true;
    /**
     * One deferred dialog, -1 meaning none; a later deferral overwrites an earlier one, so only
     * the last survives until onResume.
     */
    public int pendingDialogType = -1;

    /**
     * First remote version found newer than local content in the last check; its file sizes feed
     * the update dialogs.
     */
    public RemoteMaterialVersion newVersion;

    /**
     * Codes stored in pendingDialogType and dispatched by the switch in onResume.
     */
    public final int TYPE_APP_UPDATE = 1;
    public final int TYPE_MATERIAL_UPDATE = 2;
    public final int TYPE_MATERIAL_DOWNLOAD = 3;
    public final int TYPE_ELECTURE_UPDATE = 4;
    public final int TYPE_ELECTURE_DOWNLOAD = 5;
    public final int TYPE_ACTIVATION_LIMIT = 6;
    public final int TYPE_TOKEN_EXPIRED = 7;

    /**
     * Time of the last server check; reset to null on a failed callback so the next onResume
     * checks again.
     */
    public Date lastCheckTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        versionText = (TextView) findViewById(R.id.tvVersionName);
        versionText.setText(getResources().getString(R.string.menu_app_version,
                "1.10.35"));

        fromLogin = getIntent().getBooleanExtra("fromLogin", false);

        // Outside the login path these extras are not read, so selectedLanguage stays null and
        // fileSize stays "" until the update check sets them.
        if (fromLogin) {
            selectedLanguage = (AppLanguage) getIntent().getSerializableExtra("lang");
            fileSize = getIntent().getStringExtra("fileSize");
        }

        homeButton = (LinearLayout) findViewById(R.id.menuBtn_home);
        guidelineButton = (LinearLayout) findViewById(R.id.menuBtn_guideline);
        flowchartButton = (LinearLayout) findViewById(R.id.menuBtn_flowchart);
        audioButton = (LinearLayout) findViewById(R.id.menuBtn_audio);
        calculatorButton = (LinearLayout) findViewById(R.id.menuBtn_calculator);
        manualButton = (LinearLayout) findViewById(R.id.menuBtn_manual);
        testButton = (LinearLayout) findViewById(R.id.menuBtn_test);
        emergencyButton = (LinearLayout) findViewById(R.id.menuBtn_emergency);
        eLectureButton = (LinearLayout) findViewById(R.id.menuBtn_e_lecture);
        settingButton = (LinearLayout) findViewById(R.id.menuBtn_setting);
        cprButton = (LinearLayout) findViewById(R.id.menuBtn_cpr);
        lessonButton = (LinearLayout) findViewById(R.id.menuBtn_Lesson);

        // Home, guideline, flowchart, audio and calculator all open MainActivity and differ only
        // in the tab_id extra, 0 to 4 respectively.
        homeButton.setOnClickListener(MenuActivity.this::openHome);

        guidelineButton.setOnClickListener(MenuActivity.this::openGuideline);

        // flow chart
        flowchartButton.setOnClickListener(MenuActivity.this::openFlowchart);

        // audio
        audioButton.setOnClickListener(MenuActivity.this::openAudio);

        // calculator
        calculatorButton.setOnClickListener(MenuActivity.this::openCalculator);

        // manual
        manualButton.setOnClickListener(MenuActivity.this::openManual);

        // test
        testButton.setOnClickListener(MenuActivity.this::showTestDialog);

        emergencyButton.setOnClickListener(MenuActivity.this::showEmergency);

        // e-lecture
        eLectureButton.setOnClickListener(MenuActivity.this::openELecture);

        // setting
        settingButton.setOnClickListener(MenuActivity.this::openSettings);

        // cpr
        cprButton.setOnClickListener(MenuActivity.this::openCpr);

        lessonButton.setOnClickListener(MenuActivity.this::openLesson);
    }

    private void openHome(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the back stack and drops
        // activities above it rather than stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab_id", 0);
        startActivity(intent);
    }

    private void openGuideline(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab_id", 1);
        startActivity(intent);
    }

    private void showEmergency(View view) {
        // Informational dialog not stored in alertDialog, so it does not block update prompts.
        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        builder.setIcon(android.R.drawable.btn_star)
                .setTitle(R.string.emergency_title)
                .setMessage(R.string.emergency_content)
                .setPositiveButton(R.string.close, MenuActivity::closeEmergency)
                .create()
                .show();
    }

    /**
     * Empty handler; an AlertDialog button already dismisses its dialog, so nothing else is
     * needed.
     */
    public static void closeEmergency(DialogInterface dialog, int which) {

    }

    private void openELecture(View view) {
        Intent intent = new Intent(MenuActivity.this, ELectureListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openSettings(View view) {
        Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openCpr(View view) {
        Intent intent = new Intent(MenuActivity.this, hk.edu.garderio.aic.cpr.MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openLesson(View view) {
        // No CLEAR_TOP here, so each tap pushes a new LessonListActivity.
        Intent intent = new Intent(MenuActivity.this, LessonListActivity.class);
        startActivity(intent);
    }

    private void openFlowchart(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab_id", 2);
        startActivity(intent);
    }

    private void openAudio(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab_id", 3);
        startActivity(intent);
    }

    private void openCalculator(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab_id", 4);
        startActivity(intent);
    }

    private void openManual(View view) {
        startActivity(new Intent(this, ManualListPageViewerActivity.class));
    }

    public static void cancelTestDialog(DialogInterface dialog, int which) {

    }

    /**
     * which is the tapped item's index in the list built by showTestDialog: 0 is the pre-course
     * entry, 1 the post-course entry, and each opens its page through ACTION_VIEW.
     */
    private void openTestPage(DialogInterface dialog, int which) {
        if (which == 0) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://www.training.example/basic/do_pre.php")));
        } else if (which == 1) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://www.training.example/basic/do_post.php")));
        }
    }

    private void showTestDialog(View view) {
        CharSequence[] list = new CharSequence[]{getString(R.string.pre_course),
                getString(R.string.post_course)};

        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        builder.setTitle(R.string.please_select_type_of_test);
        builder.setItems(list, MenuActivity.this::openTestPage);
        builder.setPositiveButton(R.string.cancel, MenuActivity::cancelTestDialog);

        // Kept in alertDialog, so while the test picker is open the update and download dialogs
        // return without showing.
        alertDialog = builder.create();
        alertDialog.show();
    }

    public static void skipAppUpdate(DialogInterface dialog, int which) {
        // do nothing
    }

    private void openMarket(DialogInterface dialog, int which) {
        // Opens the store listing through the market: URI scheme, handled by whichever app claims
        // it.
        startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.example.app")));
    }

    public static void laterMaterialUpdate(DialogInterface dialog, int which) {
        // do nothing.
    }

    public static void laterELectureUpdate(DialogInterface dialog, int which) {
        // do nothing.
    }

    private void downloadMaterial(DialogInterface dialog, int which) {
        // Same request as downloadDirectly with type 1; downloadELecture uses type 2.
        Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
        intent.putExtra("downloadDirectly", 1);
        intent.putExtra("lang", selectedLanguage);
        startActivity(intent);
    }

    public static void laterDownload(DialogInterface dialog, int which) {
        // do nothing.
    }

    private void downloadELecture(DialogInterface dialog, int which) {
        Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
        intent.putExtra("downloadDirectly", 2);
        intent.putExtra("lang", selectedLanguage);
        startActivity(intent);
    }

    /**
     * Like downloadMaterial, this passes selectedLanguage, here the language passed from login.
     */
    private void downloadDirectly(int type, DialogInterface dialog, int which) {
        // type comes from showDownloadDialog: 1 for material and 2 for e-lecture, the same codes
        // used by downloadMaterial and downloadELecture.
        Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
        intent.putExtra("downloadDirectly", type);
        intent.putExtra("lang", selectedLanguage);
        startActivity(intent);
    }

    private void logoutOnTokenExpired(DialogInterface dialog, int which) {
        logout();
    }

    private void logoutOnActivationLimit(DialogInterface dialog, int which) {
        logout();
    }

    /**
     * Both logout dialogs end here: downloaded content and stored user data are cleared before
     * LoginActivity starts, so login begins from a blank state.
     */
    public final void logout() {
        // clear downloaded content and stored user info
        CommonFunction.removeAllMaterialAndELecture(MenuActivity.this);
        DatabaseHelper.resetUserInfo(MenuActivity.this);

        Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Finishing removes the menu so that back from the login screen does not return to it.
        finish();
    }

    private void uploadEventLog() {
        // Called on a separate Thread started in onResume, so the upload does not block the UI
        // thread.
        CommonFunction.uploadEventLog(this);
    }

    /**
     * Callback of CheckTokenTask; count carries the result, with -1 and -2 as special codes that
     * end in a forced-logout dialog.
     */
    public final void onAppInfoLoaded(boolean success, int count, String newDownloadUrl) {
        if (!success) {
            // Clearing the time lets the very next onResume retry instead of waiting out the
            // throttle.
            lastCheckTime = null;
            return;
        }

        if (count == -1) {
            // activation limit
            if (resumed) {
                showActivationLimitDialog();
            } else {
                pendingDialogType = TYPE_ACTIVATION_LIMIT;
            }
            return;
        }
        if (count == -2) {
            // token expired
            if (resumed) {
                showTokenExpiredDialog();
            } else {
                pendingDialogType = TYPE_TOKEN_EXPIRED;
            }
            return;
        }

        // A non-empty URL replaces the stored download URL; an empty one keeps the previous value.
        if (!newDownloadUrl.isEmpty()) {
            MyApplication.setDownloadUrl(newDownloadUrl);
        }

        DatabaseHelper.updateDefault(this);
    }

    /**
     * Callback of CheckUpdateTask; it compares each remote version with local state, records the
     * first language needing an update, saves the merged versions and then shows or defers one
     * dialog.
     */
    public final void onMaterialVersionsLoaded(boolean success, int minVersionCode,
            List<RemoteMaterialVersion> materialVersions) {
        if (!success) {
            lastCheckTime = null;
            return;
        }

        boolean updateApp = false;
        boolean updateMaterial = false;
        boolean updateELecture = false;

        // Clearing here drops any language passed at login, so the download target comes only from
        // this check.
        selectedLanguage = null;
        newVersion = null;

        // The app update is flagged only when the server minimum exceeds 196; for example, 197
        // flags it and 196 does not.
        if (196 < minVersionCode) {
            updateApp = true;
        }

        Map<Integer, LocalMaterialVersion> localMaterialVersions = MyApplication
                .getMaterialVersions();

        for (int i = 0; i < materialVersions.size(); i++) {
            RemoteMaterialVersion remoteVersion = materialVersions.get(i);
            LocalMaterialVersion localVersion = localMaterialVersions
                    .get(remoteVersion.getMid());

            // A remote entry whose mid has no local entry is skipped.
            if (localVersion == null) {
                // invalid remote version
                continue;
            }

            // Attaches the remote data to the local object, which lives in the shared map and is
            // saved again through setMaterialVersions below.
            localVersion.setRemoteMaterialVersion(remoteVersion);

            // Only the first entry needing an update is checked; material is tested before
            // e-lecture, so an entry needing both flags only material.
            if (newVersion == null) {
                if (localVersion.isMaterialUpdateNotification()
                        && !remoteVersion.getMaterialVersion().isEmpty()
                        && !localVersion.getMaterialVersion().equalsIgnoreCase(
                                remoteVersion.getMaterialVersion())) {
                    updateMaterial = true;
                } else if (localVersion.iseLectureUpdateNotification()
                        && !remoteVersion.geteLectureVersion().isEmpty()
                        && !localVersion.geteLectureVersion().equalsIgnoreCase(
                                remoteVersion.geteLectureVersion())) {
                    updateELecture = true;
                }
            }

            // Runs in the same iteration that set a flag, so newVersion is always set when a flag
            // is; selectedLanguage stays null if no language apid equals the remote mid.
            if (newVersion == null && (updateMaterial || updateELecture)) {
                // store the first lang update
                Map<Integer, AppLanguage> languages = MyApplication.getLanguages();
                Iterator<AppLanguage> it = languages.values().iterator();
                while (it.hasNext()) {
                    AppLanguage lang = it.next();
                    if (lang.getApid() == remoteVersion.getMid()) {
                        selectedLanguage = lang;
                        break;
                    }
                }

                newVersion = remoteVersion;
            }
        }

        MyApplication.setMaterialVersions(localMaterialVersions);
        Date today = Calendar.getInstance().getTime();
        MyApplication.setLastUpdateTime(today);

        DatabaseHelper.updateDefault(MenuActivity.this);

        // Without a matching language the download could not target anything, so both content
        // flags are dropped and only an app update can still prompt.
        if ((updateMaterial || updateELecture) && (selectedLanguage == null || newVersion == null)) {
            updateMaterial = updateELecture = false;
        }

        Gson jsonMaker = new Gson();
        Log.i("Update", jsonMaker.toJson(MyApplication.getMaterialVersions()));

        // Priority is app update, then material, then e-lecture; one dialog is shown or deferred
        // per check.
        if (updateApp || updateMaterial || updateELecture) {
            if (resumed) {
                if (updateApp) {
                    showAppUpdateDialog();
                } else if (updateMaterial) {
                    showMaterialUpdateDialog();
                } else {
                    showELectureUpdateDialog();
                }
            } else {
                if (updateApp) {
                    pendingDialogType = TYPE_APP_UPDATE;
                } else if (updateMaterial) {
                    pendingDialogType = TYPE_MATERIAL_UPDATE;
                } else {
                    pendingDialogType = TYPE_ELECTURE_UPDATE;
                }
            }
        }
    }

    public final void showAppUpdateDialog() {
        // Yields to any dialog already on screen instead of stacking, and unlike the logout
        // dialogs it does not dismiss that one.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        builder.setTitle(R.string.app_update_available);
        builder.setMessage(getString(R.string.error_update_below_min));
        builder.setPositiveButton(R.string.update_now, MenuActivity.this::openMarket);
        builder.setNegativeButton(R.string.skip, MenuActivity::skipAppUpdate);
        alertDialog = builder.create();
        alertDialog.show();
    }

    public final void showMaterialUpdateDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        String titleStr = getString(R.string.download_material);
        String contentStr = getString(R.string.new_manual_update_available);

        // The size passed at login wins over the remote size; if neither exists the message has no
        // size line.
        if (!fileSize.isEmpty()) {
            contentStr += "\n\n" + getString(R.string.file_size, fileSize);
        } else if (newVersion != null) {
            contentStr += "\n\n" + getString(R.string.file_size,
                    newVersion.getMaterialFileSize());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        builder.setTitle(titleStr)
                .setMessage(contentStr)
                .setPositiveButton(R.string.download_now, MenuActivity.this::downloadMaterial)
                .setNegativeButton(R.string.later, MenuActivity::laterMaterialUpdate)
                .setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    public final void showELectureUpdateDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        String titleStr = getString(R.string.download_e_lecture);
        String contentStr = getString(R.string.new_e_lecture_update_available);

        if (!fileSize.isEmpty()) {
            contentStr += "\n\n" + getString(R.string.file_size, fileSize);
        } else if (newVersion != null) {
            contentStr += "\n\n" + getString(R.string.file_size,
                    newVersion.geteLectureFileSize());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        builder.setTitle(titleStr)
                .setMessage(contentStr)
                .setPositiveButton(R.string.download_now, MenuActivity.this::downloadELecture)
                .setNegativeButton(R.string.later, MenuActivity::laterELectureUpdate)
                .setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Prompt for content not yet downloaded; type 2 means e-lecture and any other value means
     * material, and type is passed unchanged to downloadDirectly.
     */
    public final void showDownloadDialog(int type) {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        String titleStr = getString((type == 2) ? R.string.download_e_lecture
                : R.string.download_material);
        String contentStr = getString(R.string.no_material_download_first);

        // Only the login-supplied size is shown, as no remote version is consulted here.
        if (!fileSize.isEmpty()) {
            contentStr += "\n\n" + getString(R.string.file_size, fileSize);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        builder.setTitle(titleStr)
                .setMessage(contentStr)
                .setPositiveButton(R.string.download_now,
                        (dialog, which) -> MenuActivity.this.downloadDirectly(type, dialog, which))
                .setNegativeButton(R.string.later, MenuActivity::laterDownload)
                .setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    public final void showTokenExpiredDialog() {
        // Forced logout takes priority, so any open dialog is dismissed instead of being waited
        // on.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        alertDialog = builder.setTitle(R.string.token_expired)
                .setMessage(R.string.logout_due_to_deactivated)
                .setPositiveButton(R.string.ok, MenuActivity.this::logoutOnTokenExpired)
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    public final void showActivationLimitDialog() {
        // Same replacement rule as the token-expired dialog; the only button logs out.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        alertDialog = builder.setTitle(R.string.exceed_number_of_activation)
                .setMessage(R.string.logout_due_to_max_limit_activation)
                .setPositiveButton(R.string.ok, MenuActivity.this::logoutOnActivationLimit)
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The about item is handled here; other items go to the superclass.
        if (item.getItemId() == R.id.aboutUs) {
            startActivity(new Intent(MenuActivity.this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back finishes this activity and all activities below it in the same affinity, leaving
        // the app instead of returning to an earlier screen.
        finishAffinity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes callbacks that arrive while paused defer their dialog through pendingDialogType.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // A deferred dialog is replayed once and cleared, and the early return skips this round's
        // server check.
        if (pendingDialogType > -1) {
            switch (pendingDialogType) {
                case TYPE_APP_UPDATE:
                    showAppUpdateDialog();
                    break;
                case TYPE_MATERIAL_UPDATE:
                    showMaterialUpdateDialog();
                    break;
                case TYPE_MATERIAL_DOWNLOAD:
                    showDownloadDialog(1);
                    break;
                case TYPE_ELECTURE_UPDATE:
                    showELectureUpdateDialog();
                    break;
                case TYPE_ELECTURE_DOWNLOAD:
                    showDownloadDialog(2);
                    break;
                case TYPE_ACTIVATION_LIMIT:
                    showActivationLimitDialog();
                    break;
                case TYPE_TOKEN_EXPIRED:
                    showTokenExpiredDialog();
                default:
                    break;
            }

            pendingDialogType = -1;
            return;
        }

        Date today = Calendar.getInstance().getTime();

        // A new check runs only when more than 60000 seconds have passed since lastCheckTime: the
        // millisecond difference is converted to seconds first, so 61000 seconds qualifies and 30
        // seconds does not.
        if (lastCheckTime == null
                || TimeUnit.MILLISECONDS.toSeconds(today.getTime()
                        - lastCheckTime.getTime()) > 60000L) {
            lastCheckTime = today;
        } else {
            return;
        }

        // After login the user is offered the material download; otherwise the token check, update
        // check and log upload start together and report back through the two callbacks.
        if (fromLogin) {
            showDownloadDialog(1);
        } else {
            new CommonFunction.CheckTokenTask(this::onAppInfoLoaded).execute();
            new CommonFunction.CheckUpdateTask(this::onMaterialVersionsLoaded).execute();

            Thread th = new Thread(this::uploadEventLog);
            th.start();
        }

    }

}
