/*
 * Static helpers shared by the app: uploading queued event-log rows to the server and scheduling a
 * WorkManager retry when the post fails, recursively deleting files and directories, and wiping or
 * reloading one language's material and e-lecture tables through their DAOs. The event-log upload
 * is guarded by a static flag, so a call made while another upload runs returns at once, and the
 * flag is cleared in a finally block once the running upload ends. Two AsyncTask subclasses post
 * the app's sn and token values on a background thread and hand the parsed results to a listener
 * in onPostExecute, which AsyncTask runs on the main thread.
 */
package hk.edu.garderio.aic.basic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import app.util.AppUtils;
import app.util.HttpsDao;

import hk.edu.garderio.aic.basic.item.AlgorithmDAO;
import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.Calculator2DAO;
import hk.edu.garderio.aic.basic.item.CalculatorDAO;
import hk.edu.garderio.aic.basic.item.CalculatorProDAO;
import hk.edu.garderio.aic.basic.item.CategoryDAO;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import hk.edu.garderio.aic.basic.item.ELectureDAO;
import hk.edu.garderio.aic.basic.item.EventLog;
import hk.edu.garderio.aic.basic.item.EventLogSerializer;
import hk.edu.garderio.aic.basic.item.FileAlgorithmDAO;
import hk.edu.garderio.aic.basic.item.FileCalculatorDAO;
import hk.edu.garderio.aic.basic.item.FileIndexDAO;
import hk.edu.garderio.aic.basic.item.LectureDAO;
import hk.edu.garderio.aic.basic.item.LocalMaterialVersion;
import hk.edu.garderio.aic.basic.item.RemoteMaterialVersion;
import hk.edu.garderio.aic.basic.item.SelectionDAO;
import hk.edu.garderio.aic.basic.lesson.LessonAnswerDAO;
import hk.edu.garderio.aic.basic.lesson.LessonDAO;
import hk.edu.garderio.aic.basic.lesson.LessonPageDAO;
import hk.edu.garderio.aic.basic.supportClass.UploadEventLogWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class CommonFunction {
    private final static String TAG = "CommonFunction";

    /**
     * Static synchronized, so it takes the same class lock as the block in uploadEventLog; calling
     * it from inside that block re-enters the lock rather than waiting on it.
     */
    private synchronized static boolean getUploadingEventLog() {
        return uploadingEventLog;
    }

    private synchronized static void setUploadingEventLog(boolean uploadingEventLog) {
        CommonFunction.uploadingEventLog = uploadingEventLog;
    }

    /**
     * True while an upload is running; it is read and written only through the synchronized
     * accessors above.
     */
    private static boolean uploadingEventLog;

    /**
     * Reads every EVENT_LOG row, serialises the rows with EventLogSerializer into one JSON array
     * and posts them in a single request. An OK status with the yes value deletes the uploaded
     * rows and cancels any queued retry. Any other status enqueues a retry. An OK status without
     * the yes value keeps the rows and schedules nothing. The early return below sits outside the
     * try, so a rejected caller does not clear the flag that belongs to the running upload.
     */
    public static void uploadEventLog(final Context context) {
        // Checked and set under one lock, so only one of two calls made together uploads
        synchronized (CommonFunction.class) {
            if (getUploadingEventLog()) {
                Log.i(TAG, "There is any thread uploading the event log.");
                return;
            }
            setUploadingEventLog(true);
        }
        System.out.println("Start upload Event Log");
        List<EventLog> logList = new ArrayList<>();

        try {
            // A null database skips the whole upload, and the finally still resets the flag.
            SQLiteDatabase database = DatabaseHelper.openEventSQLiteDatabase();
            if (database != null) {
                try {
                    Cursor cursor = database.rawQuery("SELECT * FROM EVENT_LOG", null);
                    StringBuilder logIdStringBuilder = new StringBuilder();
                    Gson gson =
                            new GsonBuilder().registerTypeAdapter(EventLog.class, new EventLogSerializer()).create();
                    while (cursor.moveToNext()) {
                        String logId = cursor.getString(cursor.getColumnIndex("LOG_ID"));
                        String username = cursor.getString(cursor.getColumnIndex("USERNAME"));
                        String type = cursor.getString(cursor.getColumnIndex("TYPE"));
                        String fid = cursor.getString(cursor.getColumnIndex("FID"));
                        String logDatetime = cursor.getString(cursor.getColumnIndex("LOG_DATE"));

                        EventLog eventLog = new EventLog();
                        eventLog.logId = logId;
                        eventLog.username = username;
                        // The token field takes MyApplication.getDownloadUrl(), the same value the
                        // AsyncTasks below send as token.
                        eventLog.token = MyApplication.getDownloadUrl();
                        eventLog.type = type;
                        eventLog.fid = fid;
                        eventLog.logDatetime = logDatetime;

                        logList.add(eventLog);

                        // Builds the comma-separated id list used in the later IN clause; for
                        // example, ids 4, 7 and 9 give "4, 7, 9".
                        if (logIdStringBuilder.length() > 0) {
                            logIdStringBuilder.append(", ").append(logId);
                        } else {
                            logIdStringBuilder.append(logId);
                        }
                        System.out.println("Event Log add list to upload");
                    }
                    // With an empty table the builder stays empty, so nothing is posted and no
                    // retry is scheduled.
                    if (logIdStringBuilder.length() > 0) {
                        // The whole JSON array is percent-encoded with Uri.encode so that
                        // characters such as & and = inside it cannot split the form body.
                        String urlParameter = "os=Android&version=1.10.35&data=" + Uri.encode(gson.toJson(logList));
                        System.out.println("urlParameter: " + urlParameter);
                        String[] postResponse = AppUtils.postToServer(AppUtils.uploadEventLogUrl, urlParameter);
                        System.out.println("EventLog: ");
                        // The status in element 0 is compared without regard to case, but the flag
                        // in element 1 must equal the yes value exactly.
                        if (postResponse[0].equalsIgnoreCase(AppUtils.okStatusCode)) {
                            if (postResponse[1].equals(AppUtils.yesValue)) {
                                // Only the ids collected in this pass are deleted, so rows
                                // inserted while the post was in flight stay for the next upload.
                                database.execSQL(
                                        String.format("delete from event_log WHERE LOG_ID IN (%s)", logIdStringBuilder));
                                // A queued retry would resend rows that are already gone, so it is
                                // cancelled once the upload succeeds.
                                WorkManager.getInstance(context).cancelUniqueWork(AppUtils.uploadEventLogType);
                            } else {
                                System.out.println("Cannot upload event_log due to server not accept");
                            }
                        } else {
                            System.out.println("Cannot upload event_log due to no connection, schedule Upload");
                            // KEEP leaves an already queued retry in place, so repeated failures
                            // do not stack up extra requests under the same unique name.
                            WorkManager.getInstance(context).enqueueUniqueWork(AppUtils.uploadEventLogType, ExistingWorkPolicy.KEEP,
                                    createUploadEventWorkRequest());
                            System.out.println("Upload Event Log Scheduled");
                        }
                    }
                    cursor.close();
                } catch (Throwable throwable) {
                    // Closes the database before rethrowing; an error from close is attached as
                    // suppressed, so the original throwable is the one that propagates.
                    try {
                        database.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                    throw throwable;
                }
                database.close();
            }
        } finally {
            // Runs on a normal finish, on a null database and on any thrown error, so one failed
            // upload cannot block later calls.
            setUploadingEventLog(false);
        }
    }

    /**
     * Builds the retry request for UploadEventLogWorker. The constraint set is built with
     * NetworkType.CONNECTED, and the builder is given 60 seconds.
     */
    public static OneTimeWorkRequest createUploadEventWorkRequest() {
        // Charging is explicitly not required, so a connected network is the only condition on the
        // retry.
        Constraints constraints = new Constraints.Builder().setRequiresCharging(false).setRequiredNetworkType(NetworkType.CONNECTED).build();
        return new OneTimeWorkRequest.Builder(UploadEventLogWorker.class)
                .setInitialDelay(60L, TimeUnit.SECONDS).setConstraints(constraints).build();
    }

    /**
     * Depth-first: a directory's children are deleted before the directory itself, because
     * File.delete fails on a non-empty directory. A missing path logs "Cannot Delete". A child
     * that cannot be deleted leaves its parent non-empty, so the parent's delete also fails and is
     * logged.
     */
    public static void deleteFile(String file_path) {
        File file = new File(file_path);
        boolean deletedFlag = false;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] directoryFiles = file.listFiles();
                // listFiles returns null on an I/O error; the children are then skipped, but the
                // directory delete is still attempted.
                if (directoryFiles != null) {
                    for (File directory_file : directoryFiles) {
                        System.out.println("Delete sub file " + directory_file.getAbsolutePath());
                        deleteFile(directory_file.getAbsolutePath());
                    }
                }
            }
            deletedFlag = file.delete();
        }
        if (deletedFlag) {
            Log.i("Delete", file_path);
        } else {
            Log.e("Cannot Delete", file_path);
        }
    }

    /**
     * Empties a directory but keeps the directory itself; a missing path or a plain file is left
     * untouched.
     */
    public static void deleteDirectoryContentOnly(String file_path) {
        File file = new File(file_path);
        if (file.exists()) {
            if (file.isDirectory()) {
                for (String children : file.list()) {
                    deleteFile(file_path + File.separator
                            + children);
                }
            }
        }
    }

    /**
     * Builds a query-string fragment with no leading ampersand and with the values inserted
     * unencoded. For example, manufacturer "Maker", model "Phone 5" and API 30 give
     * "device_name=Maker Phone 5&device_model=Phone 5&os=Android 30".
     */
    public static String getAdditionDeviceInfoToServer() {
        return "device_name=" + getDeviceName() +
                "&device_model=" + Build.MODEL +
                "&os=Android " + Build.VERSION.SDK_INT;
    }

    /**
     * Compares the language's short form with each cached version code without regard to case.
     * With no match it returns a new LocalMaterialVersion that carries only that code, so callers
     * never receive null.
     */
    public static LocalMaterialVersion getLocalMaterialVersion(AppLanguage language) {
        Collection<LocalMaterialVersion> materialVersions = MyApplication.getMaterialVersions().values();
        for (LocalMaterialVersion version : materialVersions) {
            if (language.getShortForm().equalsIgnoreCase(version.getCode())) {
                return version;
            }
        }
        LocalMaterialVersion version = new LocalMaterialVersion();
        version.setCode(language.getShortForm());
        return version;
    }

    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case.
     * Manufacturer "Maker" with model "maker M1" returns "maker M1", while model "M1" returns
     * "Maker M1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Deletes the language's material directory first, then clears each of the thirteen material
     * tables through its DAO; e-lecture data is left to removeELectureFile.
     */
    public static void removeMaterialFile(Context context, AppLanguage language) {
        // REMOVE MATERIAL FILE
        deleteFile(MyApplication.getMaterialDir(language));

        // REMOVE THE DATABASE
        new CategoryDAO(language).delete(context);
        new LectureDAO(language).delete(context);
        new AlgorithmDAO(language).delete(context);
        new FileAlgorithmDAO(language).delete(context);
        new FileCalculatorDAO(language).delete(context);
        new CalculatorDAO(language).delete(context);
        new Calculator2DAO(language).delete(context);
        new CalculatorProDAO(language).delete(context);
        new SelectionDAO(language).delete(context);
        new FileIndexDAO(language).delete(context);
        new LessonDAO(language).delete(context);
        new LessonPageDAO(language).delete(context);
        new LessonAnswerDAO(language).delete(context);
    }

    /**
     * E-lecture rows go through ELectureDAO.clear instead of the delete call used for the material
     * tables.
     */
    public static void removeELectureFile(Context context, AppLanguage language) {
        // REMOVE E-LECTURE FILE
        deleteFile(MyApplication.getELectureDir(language));

        // REMOVE THE DATABASE
        new ELectureDAO(language).clear(context);
    }

    /**
     * Walks every language in the MyApplication map and removes both the material and the
     * e-lecture data for each one.
     */
    public static void removeAllMaterialAndELecture(Context context) {
        Map<Integer, AppLanguage> languages = MyApplication.getLanguages();
        for (Integer integer : languages.keySet()) {
            AppLanguage language = languages.get(integer);
            removeMaterialFile(context, language);
            removeELectureFile(context, language);
        }
    }

    /**
     * Saves each JSON array into its table in a fixed order. The first missing or non-array key
     * throws JSONException and the method returns false. Tables saved before that key keep their
     * new data, so a false result can leave the language partly updated.
     */
    public static boolean saveDatabaseFromString(Context context, AppLanguage language, JSONObject jsonObject) {
        try {
            new CategoryDAO(language).saveCategory(context,
                    jsonObject.getJSONArray("category_index"));
            new LectureDAO(language).saveLectures(context,
                    jsonObject.getJSONArray("lecture_index"));
            new AlgorithmDAO(language).saveAlgorithm(context,
                    jsonObject.getJSONArray("flowchart_index"));
            new FileAlgorithmDAO(language).saveFileAlgorithm(context,
                    jsonObject.getJSONArray("file_flowchart"));
            new FileCalculatorDAO(language).saveFileCalculator(context,
                    jsonObject.getJSONArray("file_calculator"));
            new CalculatorDAO(language).saveCalculator(context,
                    jsonObject.getJSONArray("calculator_index"));
            new Calculator2DAO(language).saveCalculator(context,
                    jsonObject.getJSONArray("calculator_index2"));
            new CalculatorProDAO(language).saveCalculatorPro(context,
                    jsonObject.getJSONArray("calculatorpro_index"));
            new SelectionDAO(language).saveSelection(context,
                    jsonObject.getJSONArray("selection_index"));
            new FileIndexDAO(language).saveFileIndex(context,
                    jsonObject.getJSONArray("file_index"));
            new LessonDAO(language).saveLesson(context,
                    jsonObject.getJSONArray("lesson"));
            new LessonPageDAO(language).saveLessonPage(context,
                    jsonObject.getJSONArray("lesson_page"));
            new LessonAnswerDAO(language).saveLessonAnswer(context,
                    jsonObject.getJSONArray("lesson_answer"));
            return true;
        } catch (JSONException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Posts sn and token to the token-validation URL, passing 4000 to the request, and tells the
     * listener whether a parseable reply came back. It also passes device_status and, when that
     * status is 2, the token from the reply.
     */
    public static class CheckTokenTask extends AsyncTask<Void, Void, Boolean> {

        public interface TokenValidationListener {
            void onTokenValidated(boolean status, int subscriptionRenewalStatus,
                                  String token);
        }

        public TokenValidationListener listener;
        /**
         * The defaults 0 and "" are what the listener receives when the request fails before these
         * fields are set.
         */
        public int deviceStatus = 0;
        public String token = "";

        public CheckTokenTask(TokenValidationListener listener) {
            this.listener = listener;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                String postParam = "sn=" + MyApplication.getApiUrl() + "&token=" + MyApplication.getDownloadUrl();
                Log.i("postParam", "sn=" + MyApplication.getApiUrl());
                String response = new HttpsDao().sendRequestWithBody(AppUtils.validateTokenUrl,
                        4000, postParam);
                // A null response returns false before any parsing, so deviceStatus stays 0.
                if (response == null)
                    return false;
                JSONObject jsonObject = new JSONObject(response);
                deviceStatus = jsonObject.getInt("device_status");
                // The token is read only when the status is 2, and for other statuses it stays
                // empty. A status-2 reply with no token key throws, so the listener gets false
                // together with status 2.
                if (deviceStatus == 2) {
                    token = jsonObject.getString("token");
                }
                Log.i("CheckTokenValidation", "HERE");
                return true;
            } catch (NullPointerException nullPointerException) {
                Log.e("Error", "Remote server no reply");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The listener must be non-null; it gets the two fields as they stood when
            // doInBackground returned.
            listener.onTokenValidated(result, deviceStatus, token);
        }
    }

    /**
     * Posts the same sn and token to the version URL. It parses android_build from app_config and
     * one RemoteMaterialVersion per material_version entry.
     */
    public static class CheckUpdateTask extends AsyncTask<Void, Void, Boolean> {

        public interface UpdateCheckListener {
            void onUpdateChecked(boolean status, int serverBuild, List<RemoteMaterialVersion> materialVersions);
        }

        public UpdateCheckListener listener;
        public int status = 0;
        public String token = "";
        public int androidBuild;
        public List<RemoteMaterialVersion> materialVersions;

        public CheckUpdateTask(UpdateCheckListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                String postParam = "sn=" + MyApplication.getApiUrl() + "&token=" + MyApplication.getDownloadUrl();
                Log.i("CheckUpdate", "sn=" + MyApplication.getApiUrl());
                String response = new HttpsDao().sendRequestWithBody(AppUtils.versionUrl,
                        4000, postParam);
                JSONObject jsonObject = new JSONObject(response);
                androidBuild = jsonObject.getJSONObject("app_config").getInt("android_build");

                // The list is created only after android_build has parsed, so an earlier failure
                // leaves it null, and the listener then receives null with false.
                materialVersions = new LinkedList<>();
                JSONArray materialVersion = jsonObject.getJSONArray("material_version");

                // A missing key in any entry ends the loop; entries added before it stay in the
                // list, but the result is false.
                for (int item = 0; item < materialVersion.length(); item++) {
                    JSONObject itemObject = materialVersion.getJSONObject(item);
                    RemoteMaterialVersion version = new RemoteMaterialVersion();
                    version.setMid(itemObject.getInt("mid"));
                    version.setCode(itemObject.getString("code"));
                    version.setMaterialVersion(itemObject.getString("manual"));
                    version.setMaterialFileSize(itemObject.getString("manual_file_size"));
                    version.seteLectureVersion(itemObject.getString("e_lecture"));
                    version.seteLectureFileSize(itemObject.getString("e_lecture_file_size"));
                    materialVersions.add(version);
                }

                Gson gson = new Gson();
                String json = gson.toJson(materialVersions);
                Log.i("Gson", json);
                List<RemoteMaterialVersion> backupVersion = gson.fromJson(json,
                        new TypeToken<LinkedList<RemoteMaterialVersion>>() {
                        }.getType());
                if (!backupVersion.isEmpty()) {
                    Log.i("Gson", backupVersion.get(0).getMaterialVersion());
                }

                if (status == 2) {
                    token = jsonObject.getString("token");
                }
                return true;
            } catch (NullPointerException nullPointerException) {
                Log.e("Error", "Remote server no reply");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The parsed build and versions are passed even when result is false, so the listener
            // sees whatever was set before the failure.
            listener.onUpdateChecked(result, androidBuild, materialVersions);
        }
    }
}
