/*
 * Keeps the file-to-algorithm links as one JSON array string in shared preferences under a
 * language-specific key; saveFileAlgorithm replaces it, delete blanks it and getFileAlgorithmById
 * looks up one file.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAlgorithmDAO extends MaterialDAO{
    private String pref = "file_algorithm";
    private final AppLanguage appLanguage;
    public FileAlgorithmDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        pref = supportMultilingual(pref, appLanguage);
    }

    public void delete(Context context) {
        SharedPreferences prefs = getSharePref(context, appLanguage);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref, "");
        editor.apply();
        Log.i("FileAlgorithmDAO", "Delete file algorithm successful");
    }

    /**
     * Returns the first element whose "fid" equals fileId, with "fc_index" as its algorithm id, or
     * null when nothing is stored, no element matches or the JSON is malformed. An element before
     * the match that lacks "fid" makes the lookup return null.
     */
    public FileAlgorithm getFileAlgorithmById (Context context, int fileId) {
        SharedPreferences prefs = getSharePref(context, appLanguage);
        String listJsonString = prefs.getString(pref, "");
        FileAlgorithm fileAlgorithm = null;
        if(listJsonString != null && !listJsonString.isEmpty()){
            try {
                JSONArray jsonArray = new JSONArray(listJsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if(jsonObject.getInt("fid") == fileId) {

                        fileAlgorithm = new FileAlgorithm();
                        fileAlgorithm.setFid( jsonObject.getInt("fid") );
                        fileAlgorithm.setAid( jsonObject.getInt("fc_index") );
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                fileAlgorithm = null;
            }
        }
        return fileAlgorithm;
    }

    /**
     * Overwrites the whole stored array; after delete stores "", lookups return null.
     */
    public void saveFileAlgorithm (Context context, JSONArray fileAlgorithm) {
        SharedPreferences prefs = getSharePref(context, appLanguage);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref, fileAlgorithm.toString());
        editor.apply();
        Log.i("FileAlgorithmDAO", "Save file algorithm successful");
    }
}
