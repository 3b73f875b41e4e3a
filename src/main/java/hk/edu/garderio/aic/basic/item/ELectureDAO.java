package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the MaterialDAO subclasses, the language-suffixed name picks the SharedPreferences file,
 * and the fixed key "eLecture" sits inside it.
 */
public class ELectureDAO {
    private String pref = "eLecture";

    public ELectureDAO(AppLanguage ap) {
        pref = supportMultilingual(pref, ap);
    }
    public void clear(Context context) {
        SharedPreferences prefScan = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefScan.edit();
        edit.remove("eLecture");
        edit.apply();
    }
    /**
     * Never returns null. On a parse error it returns the entries parsed before the failing one.
     */
    public List<ELecture> getELectureDAO(Context context) {
        List<ELecture> list = new LinkedList<>();
        try {

            SharedPreferences prefScan = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
            String electure = prefScan.getString("eLecture", "");
            if (electure != null && !electure.isEmpty()) {
                JSONArray jArrayScan = new JSONArray(electure);
                for (int i = 0; i < jArrayScan.length(); i++) {
                    JSONObject jObjScan = jArrayScan.getJSONObject(i);
                    ELecture obj = new ELecture();
                    obj.setEid(jObjScan.getInt("eid"));
                    obj.setName(jObjScan.getString("name"));
                    obj.setType(jObjScan.getInt("type"));
                    obj.setPath(jObjScan.getString("path"));
                    obj.setOrdering(jObjScan.getInt("ordering"));
                    obj.setStatus(jObjScan.getInt("status"));

                    // "preliminary" is read as a string holding its own JSON array, for example
                    // "[2,5]" becomes {2, 5}. A value stored as a real array also parses, because
                    // getString returns its text.
                    String pres = jObjScan.getString("preliminary");
                    JSONArray jArrayPre = new JSONArray(pres);
                    int[] data = new int[jArrayPre.length()];
                    for(int j = 0; j < jArrayPre.length(); j++){
                        data[j] = jArrayPre.getInt(j);
                    }
                    if(jArrayPre.length() > 0)Log.i("getELectureDAO", "" + jArrayPre.getInt(0));
                    obj.setPreliminary(data);
                    list.add(obj);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
    public void setELectureList(Context context, String electure) {
        SharedPreferences prefScan = context.getSharedPreferences(pref, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefScan.edit();
        edit.putString("eLecture", electure);
        edit.apply();
    }
    public String supportMultilingual(String pref, AppLanguage ap) {
        // apid 1 keeps the base name, and any other language appends "_" plus its short form.
        return ap.getApid() != 1 ? pref + "_" + ap.getShortForm() : pref;
    }
}
