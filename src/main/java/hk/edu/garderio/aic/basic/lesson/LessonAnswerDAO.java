/*
 * Persists lesson answers as one JSON array string in shared preferences and reads them back
 * filtered by page. The key starts as lesson_answer and goes through supportMultilingual. It and
 * getSharePref both take the language given at construction. saveLessonAnswer replaces the whole
 * array, delete writes an empty string, and getLessonAnswerList rebuilds LessonAnswer objects from
 * the stored text.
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

public class LessonAnswerDAO extends MaterialDAO {

    private final AppLanguage appLanguage;
    private String pref = "lesson_answer";

    public LessonAnswerDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        this.pref = supportMultilingual(this.pref, appLanguage);
    }

    /**
     * The key is kept but holds an empty string, which the reader treats the same as no data.
     */
    public void delete(Context context) {
        SharedPreferences sharedPref = getSharePref(context, appLanguage);
        SharedPreferences.Editor mEditor = sharedPref.edit();
        mEditor.putString(pref, "");
        mEditor.apply();
        Log.i("Lesson answer", "Delete lesson answer successful");
    }

    public List<LessonAnswer> getLessonAnswerList(Context context, int lpid) {
        List<LessonAnswer> list = new LinkedList<>();

        SharedPreferences sharedPref = getSharePref(context, appLanguage);
        // Whether nothing was ever saved or delete cleared it, the empty string skips parsing and
        // yields an empty list.
        String sharePrefString = sharedPref.getString(pref, "");
        if (sharePrefString != null && !sharePrefString.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(sharePrefString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Any entry without lpid throws, as does a matching entry missing answer,
                    // response, jumps, option or laid.
                    int getLpid = jsonObject.getInt("lpid");
                    if (getLpid == lpid) {
                        LessonAnswer lessonAnswer = new LessonAnswer();
                        lessonAnswer.setLaid(jsonObject.getInt("laid"));
                        lessonAnswer.setLpid(getLpid);
                        lessonAnswer.setAnswer(jsonObject.getString("answer"));
                        lessonAnswer.setResponse(jsonObject.getString("response"));
                        lessonAnswer.setJumps(jsonObject.getInt("jumps"));
                        lessonAnswer.setOption(jsonObject.getString("option"));
                        list.add(lessonAnswer);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Overwrites every stored answer for this language with the given array. apply updates memory
     * at once and writes to disk in the background.
     */
    public void saveLessonAnswer(Context context, JSONArray lessonAnswerJsonArray) {
        SharedPreferences sharedPref = getSharePref(context, appLanguage);
        SharedPreferences.Editor mEditor = sharedPref.edit();
        mEditor.putString(pref, lessonAnswerJsonArray.toString());
        mEditor.apply();
        Log.i("LessonAnswerDAO", "Save lesson answer successful");
    }
}
