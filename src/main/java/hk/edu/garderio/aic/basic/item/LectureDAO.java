/*
 * Stores the lecture list as a JSON array string in the per-language material preferences and
 * turns it back into Lecture objects. saveLectures replaces the array and delete blanks it.
 * getLectures parses the string anew on each call.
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

public class LectureDAO extends MaterialDAO {

    private String pref = "lecture";
    private final AppLanguage appLanguage;

    public LectureDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        this.pref = supportMultilingual(pref, appLanguage);
    }

    public void delete(Context context) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, "");
        editor.apply();
        Log.i("LectureDAO", "Delete lecture successful");
    }

    /**
     * Always returns a list, never null: it is empty when nothing is stored. If parsing fails
     * part-way, it keeps the lectures built before the failing entry. Each entry needs "lid",
     * "lecture_name" and "filepath"; for example, if the third of five entries lacks "filepath",
     * two lectures come back.
     */
    public List<Lecture> getLectures(Context context) {
        List<Lecture> lectures = new LinkedList<>();
        String lectureString = getSharePref(context, appLanguage).getString(pref, "");
        if (lectureString != null && !lectureString.isEmpty()) {
            Log.i("LectureDAO", lectureString);
            try {
                JSONArray array = new JSONArray(lectureString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    Lecture lecture = new Lecture();
                    lecture.setId(jsonObject.getInt("lid"));
                    lecture.setName(jsonObject.getString("lecture_name"));
                    lecture.setPath(jsonObject.getString("filepath"));
                    lectures.add(lecture);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lectures;
    }

    public void saveLectures(Context context, JSONArray jsonArray) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, jsonArray.toString());
        editor.apply();
        Log.i("LectureDAO", "Save lecture successful");
    }
}
