/*
 * Caches the file index as a JSON array string in the per-language material preferences and
 * rebuilds FileIndex objects from it on demand. saveFileIndex replaces the whole array and delete
 * blanks it. The readers parse the string afresh on each call, so they see whatever was last
 * applied. getFileIndexById picks one entry by fid, while getFileIndexList passes a type of 0 to
 * getFileIndexListByType, which turns off filtering.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileIndexDAO extends MaterialDAO {

    /**
     * The constructor rewrites this key with the language suffix, so each language's index lives
     * in its own preferences file under its own key.
     */
    private String pref = "file_index";
    private final AppLanguage appLanguage;

    public FileIndexDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        this.pref = supportMultilingual(pref, appLanguage);
    }

    public void delete(Context context) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, "");
        editor.apply();
        Log.i("FileIndexDAO", "Delete FileIndex successful");
    }

    /**
     * Returns the first entry with a matching fid, or null when nothing is stored, no entry
     * matches, or a missing or mistyped key throws before the match. The full stored string is
     * logged on every call.
     */
    public FileIndex getFileIndexById(Context context, int fid) {
        FileIndex fileIndex = null;

        String fileIndexListString = getSharePref(context, appLanguage).getString(pref, "");
        if (fileIndexListString != null && !fileIndexListString.isEmpty()) {
            Log.i("FileIndexDAO", fileIndexListString);
            try {
                JSONArray array = new JSONArray(fileIndexListString);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (fid == jsonObject.getInt("fid")) {
                        fileIndex = new FileIndex();
                        fileIndex.setFid(jsonObject.getInt("fid"));
                        fileIndex.setFilename(jsonObject.getString("filename"));
                        fileIndex.setType(jsonObject.getInt("filetype_index"));
                        fileIndex.setCatid(jsonObject.getInt("catid"));
                        fileIndex.setUpdateDate(jsonObject.getString("update_date"));

                        return fileIndex;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fileIndex;
    }

    /**
     * The one-element array {0} makes the filter in getFileIndexListByType accept every entry.
     */
    public List<FileIndex> getFileIndexList(Context context) {
        int[] type = new int[1];
        type[0] = 0;

        return getFileIndexListByType(context, type);
    }

    /**
     * Returns null when nothing is stored or parsing fails, and otherwise a list that may be
     * empty, so callers must handle both. type must hold at least one element, because type[0] is
     * read for every entry. Only type[0] triggers the match-all case: {0, 3} still returns every
     * file, while {2, 3} keeps only entries whose filetype_index is 2 or 3.
     */
    public List<FileIndex> getFileIndexListByType(Context context, int[] type) {
        List<FileIndex> fileIndexList = null;
        String fileIndexListString = getSharePref(context, appLanguage).getString(pref, "");

        if (fileIndexListString != null && !fileIndexListString.isEmpty()) {
            Log.i("FileIndexDAO", fileIndexListString);
            // Boxing the types into a list lets contains test membership.
            List<Integer> typeList = new LinkedList<>();
            for (int i : type) {
                typeList.add(i);
            }

            try {
                JSONArray array = new JSONArray(fileIndexListString);
                fileIndexList = new LinkedList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    int fileType = jsonObject.getInt("filetype_index");
                    // a first type of 0 matches every file type
                    if ((type[0] == 0) || typeList.contains(fileType)) {
                        FileIndex fileIndex = new FileIndex();
                        fileIndex.setFid(jsonObject.getInt("fid"));
                        fileIndex.setFilename(jsonObject.getString("filename"));
                        fileIndex.setType(jsonObject.getInt("filetype_index"));
                        fileIndex.setCatid(jsonObject.getInt("catid"));
                        fileIndex.setUpdateDate(jsonObject.getString("update_date"));
                        fileIndexList.add(fileIndex);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // When one entry is bad, the entries already collected are dropped and the caller
                // gets null, not a partial list.
                return null;
            }
        }
        return fileIndexList;
    }

    /**
     * Overwrites the whole stored index with the array's string form; apply writes to disk in the
     * background, but the in-memory preferences change at once, so a following read sees the new
     * data.
     */
    public void saveFileIndex(Context context, JSONArray jsonArray) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, jsonArray.toString());
        editor.apply();
        Log.i("FileIndexDAO", "Save FileIndex successful");
    }
}
