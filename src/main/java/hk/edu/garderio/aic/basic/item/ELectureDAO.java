/*
 * Caches the e-lecture list as raw JSON text in a shared preferences file whose name depends on
 * the app language, always under the key "eLecture"; setELectureList stores the text,
 * getELectureList parses it into ELecture objects and clear removes it.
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

public class ELectureDAO {
    /**
     * Used as the preferences file name, not as the key.
     */
    private String pref = "eLecture";

    public ELectureDAO(AppLanguage appLanguage) {
        pref = supportMultilingual(pref, appLanguage);
    }
    public void clear(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("eLecture");
        edit.apply();
    }
    /**
     * Never returns null: missing or empty data gives an empty list, and on a JSONException the
     * lectures parsed before the bad element are still returned.
     */
    public List<ELecture> getELectureList(Context context) {
        List<ELecture> list = new LinkedList<>();
        try {

            SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
            String electure = prefs.getString("eLecture", "");
            if (electure != null && !electure.isEmpty()) {
                JSONArray jsonArray = new JSONArray(electure);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ELecture lecture = new ELecture();
                    lecture.setEid(jsonObject.getInt("eid"));
                    lecture.setName(jsonObject.getString("name"));
                    lecture.setType(jsonObject.getInt("type"));
                    lecture.setPath(jsonObject.getString("path"));
                    lecture.setOrdering(jsonObject.getInt("ordering"));
                    lecture.setStatus(jsonObject.getInt("status"));

                    // "preliminary" is read as a string holding a JSON array and parsed a second
                    // time; "[2,5]" becomes {2, 5}.
                    String pres = jsonObject.getString("preliminary");
                    JSONArray jArrayPre = new JSONArray(pres);
                    int[] data = new int[jArrayPre.length()];
                    for(int j = 0; j < jArrayPre.length(); j++){
                        data[j] = jArrayPre.getInt(j);
                    }
                    if(jArrayPre.length() > 0)Log.i("getELectureDAO", "" + jArrayPre.getInt(0));
                    lecture.setPreliminary(data);
                    list.add(lecture);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Stores the text unchecked, so malformed JSON only shows up when getELectureList reads it.
     */
    public void setELectureList(Context context, String electure) {
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("eLecture", electure);
        edit.apply();
    }
    /**
     * Appends "_" and the language short form whenever apid is not 1; with short form "en",
     * "eLecture" becomes "eLecture_en", and apid 1 keeps the base name.
     */
    public String supportMultilingual(String pref, AppLanguage appLanguage) {
        return appLanguage.getApid() != 1 ? pref + "_" + appLanguage.getShortForm() : pref;
    }
}
