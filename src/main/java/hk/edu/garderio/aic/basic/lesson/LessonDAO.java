/*
 * Persists the lesson list as one JSON array string in shared preferences. The key and the
 * preferences file are both chosen with the language given at construction. saveLesson replaces
 * the whole array and delete stores an empty string. getLessonList parses every entry into a
 * Lesson, keeping stored order, and LessonListActivity reads it to build its grouped list.
 */
package hk.edu.garderio.aic.basic.lesson;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.MaterialDAO;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonDAO extends MaterialDAO {

    private final AppLanguage appLanguage;
    private String pref = "lesson";

    public LessonDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        this.pref = supportMultilingual(this.pref, appLanguage);
    }

    public void delete(Context context) {
        SharedPreferences sharedPref = getSharePref(context, appLanguage);
        SharedPreferences.Editor mEditor = sharedPref.edit();
        mEditor.putString(pref, "");
        mEditor.apply();
        Log.i("LessonDAO", "Delete lesson successful");
    }

    public List<Lesson> getLessonList(Context context) {
        List<Lesson> list = new LinkedList<>();

        SharedPreferences sharedPref = getSharePref(context, appLanguage);
        String sharePrefString = sharedPref.getString(pref, "");
        // An empty stored string, from no save or from delete, gives an empty list, never null.
        if (sharePrefString != null && !sharePrefString.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(sharePrefString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Lesson lesson = new Lesson();
                    // Reads the keys lid, name, category and start_page. If one is missing the
                    // exception ends the loop, and only the lessons parsed before that entry are
                    // returned.
                    lesson.setLid(jsonObject.getInt("lid"));
                    lesson.setName(jsonObject.getString("name"));
                    lesson.setCategory(jsonObject.getString("category"));
                    lesson.setStartPage(jsonObject.getInt("start_page"));
                    list.add(lesson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * The array is stored as given without checking its entries. Bad content surfaces later, when
     * getLessonList parses it.
     */
    public void saveLesson(Context context, JSONArray lessonJsonArray) {
        SharedPreferences sharedPref = getSharePref(context, appLanguage);
        SharedPreferences.Editor mEditor = sharedPref.edit();
        mEditor.putString(pref, lessonJsonArray.toString());
        mEditor.apply();
        Log.i("LessonDAO", "Save lesson successful");
    }
}
