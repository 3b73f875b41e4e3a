/*
 * Persists lesson pages as one JSON array string in shared preferences and looks a single page up
 * by id. The key and the preferences file are both chosen with the language given at construction.
 * saveLessonPage replaces the whole array and delete stores an empty string. getLessonPage scans
 * the array in stored order and builds a LessonPage from the first entry whose lpid matches, and
 * LessonListActivity calls it when a lesson is tapped.
 */
package hk.edu.garderio.aic.basic.lesson;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.MaterialDAO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonPageDAO extends MaterialDAO {

    private final AppLanguage appLanguage;
    private String pref = "lesson_page";

    public LessonPageDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        this.pref = supportMultilingual(this.pref, appLanguage);
    }

    public void delete(Context context) {
        SharedPreferences sharedPref = getSharePref(context, appLanguage);
        SharedPreferences.Editor mEditor = sharedPref.edit();
        mEditor.putString(pref, "");
        mEditor.apply();
        Log.i("LessonPageDAO", "Delete lesson page successful");
    }

    public LessonPage getLessonPage(Context context, int getLpid) {
        // Stays null when nothing is stored, no entry matches, or parsing fails before a match, so
        // callers get null instead of an exception.
        LessonPage lessonPage = null;
        SharedPreferences sharedPref = getSharePref(context, appLanguage);
        String sharePrefString = sharedPref.getString(pref, "");
        if (sharePrefString != null && !sharePrefString.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(sharePrefString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Every entry scanned must have lpid, or the JSONException ends the search
                    // with null.
                    int lpid = jsonObject.getInt("lpid");
                    if (lpid == getLpid) {
                        lessonPage = new LessonPage();
                        lessonPage.setLpid(lpid);
                        lessonPage.setName(jsonObject.getString("name"));
                        lessonPage.setPageContent(jsonObject.getString("page_content"));
                        lessonPage.setAnswerType(jsonObject.getString("answer_type"));
                        // Stops at the first match, so with duplicate ids only the earliest entry
                        // is returned.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lessonPage;
    }

    /**
     * Replaces every stored page for this language. apply updates memory at once and writes to
     * disk in the background.
     */
    public void saveLessonPage(Context context, JSONArray lessonPageJsonArray) {
        SharedPreferences sharedPref = getSharePref(context, appLanguage);
        SharedPreferences.Editor mEditor = sharedPref.edit();
        mEditor.putString(pref, lessonPageJsonArray.toString());
        mEditor.apply();
        Log.i("LessonPageDAO", "Save lesson page successful");
    }
}
