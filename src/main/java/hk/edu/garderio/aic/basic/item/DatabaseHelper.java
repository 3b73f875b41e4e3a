/*
 * Persists user settings and records usage events. Settings go to the "user_info" shared
 * preferences: updateDefault writes the current MyApplication state there, and loadUserInformation
 * reads it back, converting data that lacks "local_material_version" and then saving again. Events
 * are inserted into the EVENT_LOG table of the SQLite file at MyApplication.databaseFilePath,
 * which createEventLogDB creates, and each save then starts an upload on a new thread.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import hk.edu.garderio.aic.basic.CommonFunction;
import hk.edu.garderio.aic.basic.MyApplication;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DatabaseHelper {
    /**
     * Builds a zero-padded "yyyy-MM-dd HH:mm:ss" string; Calendar months count from 0, hence the
     * +1.
     */
    private static String getStringWithCurrentHongKongDateTime() {
        // Get the current date time in the "GMT+08:00" timezone, i.e. Hong Kong Time
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /**
     * Opens the file for reading and writing only if it already exists and never creates it;
     * otherwise it returns null, so callers must check.
     */
    public static SQLiteDatabase openEventSQLiteDatabase() {
        File dbFile = new File(MyApplication.databaseFilePath);
        if(dbFile.exists())
            return SQLiteDatabase.openDatabase(MyApplication.databaseFilePath, null,
                    SQLiteDatabase.OPEN_READWRITE);
        else
            return null;
    }

    /**
     * Resets the in-memory state first and then saves it, so the stored user info matches the
     * reset values.
     */
    public static void resetUserInfo(Context context) {
        ((MyApplication)context.getApplicationContext()).resetState();

        updateDefault(context);
    }

    /**
     * Picks the value recorded as USERNAME: the API path alone when it has 25 or more characters,
     * otherwise the server host followed by the path; a 10-character path, for example, gets the
     * host prepended.
     */
    public static void saveEvent(Context context, String type, String fid) {
        String sn = MyApplication.getApiPath();
        if (sn.length() < 25) {
            sn = MyApplication.getServerHost() + MyApplication.getApiPath();
        }

        saveEvent(context, sn, type, fid);
    }

    /**
     * Writes all stored settings in one commit, which blocks until done and returns whether it
     * succeeded.
     */
    public static void updateDefault(Context context) {
        // The viewed ids are copied into an array that Gson writes as a JSON array, for example
        // ids 3 and 7 become "[3,7]".
        Integer[] viewedIds = new Integer[MyApplication.getViewedELectureIds().size()];
        viewedIds = (MyApplication.getViewedELectureIds().toArray(viewedIds));

        Log.i("update Default", "eLecture: " + viewedIds.length);

        Gson gson = new Gson();

        SharedPreferences.Editor editor = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
        // Read back with the same mapping by loadUserInformation: "sn" holds the API path,
        // "username" the server host and "token" the download URL.
        editor.putString("sn", MyApplication.getApiPath());
        editor.putString("username", MyApplication.getServerHost());
        editor.putString("token", MyApplication.getDownloadUrl());

        editor.putFloat("db_version", MyApplication.getDbVersion());
        editor.putString("e_lecture_version", MyApplication.getELectureVersion());
        editor.putString("e_lecture_read", gson.toJson(viewedIds));

        editor.putBoolean("list_expand", MyApplication.isListExpanded());
        editor.putBoolean("mobile_network", MyApplication.isMobileNetworkAllowed());

        editor.putString("local_material_version", gson.toJson(MyApplication.getMaterialVersions()));


        if(editor.commit())
            Log.i("User", "Update success");
    }

    /**
     * Creates EVENT_LOG if it is missing, so repeated calls do no harm; LOG_ID, as INTEGER PRIMARY
     * KEY, is assigned by SQLite on insert. It uses the context field, which only the
     * DatabaseHelper(Context) constructor sets.
     */
    public void createEventLogDB() {
        final String SQL_COMMAND_CREATE_EVENT_TABLE =
                "create table if not exists EVENT_LOG(" +
                        "LOG_ID INTEGER PRIMARY KEY, " +
                        "USERNAME TEXT, " +
                        "TYPE TEXT, " +
                        "FID TEXT , " +
                        "LOG_DATE TEXT" +
                        ");";

        List<String> list = new ArrayList<>();
        list.add(SQL_COMMAND_CREATE_EVENT_TABLE);

        SQLiteDatabase db = context.openOrCreateDatabase(MyApplication.databaseFilePath, Context.MODE_PRIVATE,null);

        for(int i=0; i<list.size(); i++)
            db.execSQL(list.get(i));

        db.close();
    }

    /**
     * Copies the stored settings into MyApplication; absent keys give empty strings or false, and
     * viewed e-lecture ids are restored only when some are stored.
     */
    public void loadUserInformation(Context context) {
        String floatString = "";
        Gson gson = new Gson();

        SharedPreferences prefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        MyApplication.setApiPath(prefs.getString("sn", ""));
        MyApplication.setServerHost(prefs.getString("username", ""));
        MyApplication.setDownloadUrl(prefs.getString("token", ""));

        MyApplication.setListExpanded(prefs.getBoolean("list_expand", false));
        MyApplication.setMobileNetworkAllowed(prefs.getBoolean("mobile_network", false));

        try {
            String readLecturesString = prefs.getString("e_lecture_read", "");

            // Malformed JSON is logged and leaves the viewed e-lecture ids unchanged.
            if(readLecturesString != null && !readLecturesString.isEmpty()) {
                Log.i("DH", "lectureReadString: " + readLecturesString);
                Integer[] readLecturesArray = gson.fromJson(readLecturesString, Integer[].class);
                ArrayList<Integer> list = new ArrayList<>();
                Collections.addAll(list, readLecturesArray);
                MyApplication.setViewedELectureIds(list);
            }
        } catch (Exception ex) {
            Log.e("Loading user info", "Fail to load list of read E-lecture.\n" + ex.toString());
            ex.printStackTrace();
        }

        String data = prefs.getString("local_material_version", "");

        // Without a stored version map, one is built from the separate "db_version" and
        // "e_lecture_version" values for key 1. updateDefault then stores
        // "local_material_version", so the next load takes the other branch.
        if (data == null || data.isEmpty()) {
            MyApplication.setDbVersion(prefs.getFloat("db_version", 0.0f));
            MyApplication.setELectureVersion(prefs.getString("e_lecture_version", ""));

            if (MyApplication.getDbVersion() > 0)
            {
                // Strip trailing zeros from the formatted version number
                floatString = String.format(Locale.US, "%f", MyApplication.getDbVersion());
                while(floatString.substring(floatString.length() - 1).equalsIgnoreCase("0"))
                    floatString = floatString.substring(0, floatString.length() - 1);
            }

            MyApplication.ensureMaterialVersions(true);

            LocalMaterialVersion version = MyApplication.getMaterialVersions().get(1);
            if(version != null)
            {
                version.setMaterialVersion(floatString);
                version.seteLectureVersion(MyApplication.getELectureVersion());
                version.setMaterialUpdateNotification(true);
                version.seteLectureUpdateNotification(true);
                updateDefault(context);
            }
        } else {
            try {
                // The TypeToken keeps the generic map type with Integer keys, which a plain class
                // literal cannot express.
                Type type = new TypeToken<HashMap<Integer, LocalMaterialVersion>>(){}.getType();
                MyApplication.setMaterialVersions(gson.fromJson(data, type));

                MyApplication.ensureMaterialVersions(false);
            } catch (Exception ex){
                Log.e("Loading user info", "Fail to load local material.\n" + ex.toString());
                MyApplication.ensureMaterialVersions(true);
                LocalMaterialVersion local = MyApplication.getMaterialVersions().get(1);
                if(local != null)
                {
                    local.setMaterialVersion("");
                    local.seteLectureVersion(MyApplication.getELectureVersion());
                    local.setMaterialUpdateNotification(true);
                    local.seteLectureUpdateNotification(true);
                    updateDefault(context);
                }
            }
        }
    }

    /**
     * The values are bound as arguments rather than joined into the SQL text. Only SQLiteException
     * is caught, and the upload thread starts whether or not a row was inserted.
     */
    private static void saveEvent(Context context, String sn, String type, String fid) {
        try {
            SQLiteDatabase db = DatabaseHelper.openEventSQLiteDatabase();
            if (db!=null) {
                Log.i("DHLog", getStringWithCurrentHongKongDateTime());
                db.execSQL("insert into EVENT_LOG(USERNAME, TYPE, FID, LOG_DATE)" +
                        " values(?, ?, ?, ?)", new Object[]{sn, type, fid, getStringWithCurrentHongKongDateTime()});
                db.close();
                System.out.println(String.format("Save event: %s: %s", type, fid));
            }
            new Thread(() -> CommonFunction.uploadEventLog(context)).start();
        } catch (SQLiteException e) {
            System.out.println(String.format("Fail to Save event: %s: %s", type, fid));
            System.out.println("Error: " + e.toString());
        }
    }

    private Context context;
    public DatabaseHelper(Context context) {
        this.context = context;
    }

    public DatabaseHelper() {
    }
}
