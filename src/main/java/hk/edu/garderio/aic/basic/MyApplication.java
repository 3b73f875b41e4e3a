/*
 * Holds app-wide state in static fields that any screen reads and writes through static
 * synchronized accessors, all locking on the class. onCreate sets the storage paths for the
 * English language, creates the material and database folders, registers the two languages,
 * prepares the event-log database, loads the stored user and initialises the API client, in that
 * order. ensureMaterialVersions keeps one LocalMaterialVersion per known language, and resetState
 * returns session values to their defaults.
 */
package hk.edu.garderio.aic.basic;

import android.app.Application;
import android.util.Log;

import app.util.AppUtils;

import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import hk.edu.garderio.aic.basic.item.LocalMaterialVersion;
import hk.edu.garderio.aic.basic.supportClass.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the application
 * The entity class to manage the APP
 */

public class MyApplication extends Application {

    /**
     * Combined with serverHost by getApiUrl to form the request base.
     */
    public static String apiPath = "";
    public static String serverHost = "";
    public static String downloadUrl = "";
    public static float dbVersion, lastProgress;
    public static String eLectureVersion = "";
    public static String userName = "";

    public static boolean listExpanded;

    public static Date lastUpdateTime;

    /**
     * Keyed by language apid; left null until onCreate fills it, so getLanguages callers depend on
     * onCreate having run.
     */
    public static Map<Integer, AppLanguage> languages;
    /**
     * Keyed by material id, which ensureMaterialVersions sets equal to the language apid.
     */
    public static Map<Integer, LocalMaterialVersion> materialVersions = new HashMap<>();

    public static List<Integer> viewedELectureIds = new ArrayList<>();
    public static boolean mobileNetworkAllowed;

    public final String appTag = "BASIC Application";

    /**
     * Base directory with a trailing separator; set by initFilesPath, and every directory getter
     * builds on it.
     */
    public static String filesPath;
    public static String materialPath;
    public static String eLecturePath;
    public static String databaseFilePath;
    public static String databaseBackupPath;

    public static synchronized String getDownloadUrl() { return downloadUrl; }
    public static synchronized String getServerHost() { return serverHost; }
    public static synchronized String getELectureVersion() { return eLectureVersion; }

    public static synchronized float getDbVersion() { return dbVersion; }

    public static synchronized boolean isListExpanded() { return listExpanded; }

    public static synchronized Map<Integer, AppLanguage> getLanguages() { return languages; }

    public static synchronized void setLanguages(Map<Integer, AppLanguage> languages) {
        MyApplication.languages = languages;
    }

    public static synchronized Map<Integer, LocalMaterialVersion> getMaterialVersions() {
        return materialVersions;
    }

    public static synchronized void setMaterialVersions(
            Map<Integer, LocalMaterialVersion> materialVersions) {
        MyApplication.materialVersions = materialVersions;
    }

    /**
     * Builds a new map from the current entries and adds an entry, with mid and code taken from
     * the language, for each language lacking one; with resetted true, existing entries have their
     * material and e-lecture versions blanked. The blanked objects are the same instances held by
     * the old map, so anyone still holding that map sees the cleared values too.
     */
    public static synchronized void ensureMaterialVersions(boolean resetted) {
        Map<Integer, LocalMaterialVersion> currentMaterialVersions = MyApplication
                .getMaterialVersions();
        Map<Integer, LocalMaterialVersion> materialVersions = new HashMap<>();

        for (Integer mid: currentMaterialVersions.keySet()) {
            materialVersions.put(mid, currentMaterialVersions.get(mid));
        }

        Iterator<AppLanguage> it = MyApplication.getLanguages().values().iterator();
        while (it.hasNext()) {
            AppLanguage lang = it.next();
            LocalMaterialVersion version = materialVersions.get(lang.getApid());
            if (version == null) {
                version = new LocalMaterialVersion();
                version.setMid(lang.getApid());
                version.setCode(lang.getShortForm());
                materialVersions.put(lang.getApid(), version);
            } else if (resetted) {
                version.setMaterialVersion("");
                version.seteLectureVersion("");
            }
        }

        MyApplication.setMaterialVersions(materialVersions);
    }

    public static synchronized Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public static synchronized void setDownloadUrl(String downloadUrl) {
        MyApplication.downloadUrl = downloadUrl;
    }

    public static synchronized void setServerHost(String serverHost) {
        MyApplication.serverHost = serverHost;
    }

    public static synchronized void setDbVersion(float dbVersion) {
        MyApplication.dbVersion = dbVersion;
    }

    public static synchronized void setLastUpdateTime(Date lastUpdateTime) {
        MyApplication.lastUpdateTime = lastUpdateTime;
    }

    public static synchronized void setELectureVersion(String eLectureVersion) {
        MyApplication.eLectureVersion = eLectureVersion;
    }

    public static synchronized void setListExpanded(boolean listExpanded) {
        MyApplication.listExpanded = listExpanded;
    }

    public static synchronized String getApiPath() {
        return apiPath;
    }

    public static synchronized void setApiPath(String apiPath) {
        MyApplication.apiPath = apiPath;
    }

    /**
     * Plain concatenation, so serverHost must end where apiPath begins; with both empty the result
     * is "".
     */
    public static synchronized String getApiUrl() {
        return serverHost + apiPath;
    }

    public static synchronized boolean isMobileNetworkAllowed() {
        return mobileNetworkAllowed;
    }

    public static synchronized void setMobileNetworkAllowed(boolean mobileNetworkAllowed) {
        MyApplication.mobileNetworkAllowed = mobileNetworkAllowed;
    }

    /**
     * Creates the full folder chain if needed; a failure is only logged and the caller continues.
     */
    public final void ensureDirectory(String dirPath) {
        File folder = new File(dirPath);
        if (!folder.exists()) {
            boolean result = folder.mkdirs();
            if (result) {
                Log.i(appTag, "Create Folder Success - " + dirPath);
            } else {
                Log.e(appTag, "Create Folder Fail - " + dirPath);
            }
        } else {
            Log.i(appTag, "File/Folder exist - " + dirPath);
        }
    }

    public final synchronized void initFilesPath() {
        filesPath = getFilesDir().getPath() + File.separator;
    }

    /**
     * apid 1 uses the bare folder name and other languages add their short form; for example,
     * short form "XX" gives filesPath + "Database_XX/".
     */
    public static synchronized String getDatabaseDir(AppLanguage lang) {
        if (lang.getApid() == 1) {
            return filesPath + "Database" + File.separator;
        } else {
            return filesPath + "Database_" + lang.getShortForm() + File.separator;
        }
    }

    public static synchronized String getMaterialDir(AppLanguage lang) {
        if (lang.getApid() == 1) {
            return filesPath + "Materials" + File.separator;
        } else {
            return filesPath + "Materials_" + lang.getShortForm() + File.separator;
        }
    }

    public static synchronized String getELectureDir(AppLanguage lang) {
        if (lang.getApid() == 1) {
            return filesPath + "ELecture" + File.separator;
        } else {
            return filesPath + "ELecture_" + lang.getShortForm() + File.separator;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppLanguage appLanguage = AppUtils.englishLanguage;

        // Must run first, since the directory getters below prepend filesPath.
        initFilesPath();
        materialPath = MyApplication.getMaterialDir(appLanguage);
        eLecturePath = MyApplication.getELectureDir(appLanguage);

        String databaseDir = MyApplication.getDatabaseDir(appLanguage);
        databaseFilePath = databaseDir + AppUtils.localDatabaseName;
        databaseBackupPath = databaseDir + AppUtils.databaseName;

        Log.i(appTag, "onCreate");

        // create the folder for material download
        ensureDirectory(materialPath);

        // create the database folder
        ensureDirectory(databaseDir);

        // Keys match each language's apid, the id the directory getters and version maps use.
        Map<Integer, AppLanguage> languages = new HashMap<>();
        languages.put(1, AppUtils.englishLanguage);
        languages.put(2, AppUtils.spanishLanguage);

        setLanguages(languages);

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        dbHelper.createEventLogDB();

        // load user information
        dbHelper.loadUserInformation(this);

        // Runs after user information is loaded, as the last start-up step.
        ApiClient.init();
    }

    /**
     * Clears session values and blanks the stored content versions while keeping languages and
     * paths; the class lock is the one the static synchronized methods use, and Java locks are
     * reentrant, so the nested ensureMaterialVersions call does not block.
     */
    public void resetState() {
        // Locks the class, as the static accessors do
        synchronized (MyApplication.class) {
            eLectureVersion = "";
            userName = "";
            apiPath = "";
            serverHost = "";
            downloadUrl = "";
            dbVersion = lastProgress = 0.0f;
            listExpanded = true;
            mobileNetworkAllowed = false;
            ensureMaterialVersions(true);
            viewedELectureIds.clear();
            lastUpdateTime = null;
        }
    }

    public static void setViewedELectureIds(List<Integer> viewedELectureIds) { MyApplication.viewedELectureIds = viewedELectureIds; }

    public static List<Integer> getViewedELectureIds() {
        return viewedELectureIds;
    }

}
