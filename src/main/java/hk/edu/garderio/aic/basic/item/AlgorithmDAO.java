/*
 * Keeps the flowchart algorithm list as one JSON array string in shared preferences, and turns it
 * back into Algorithm objects. The key starts as "algorithm" and the constructor makes it
 * language-specific through supportMultilingual, so each instance reads and writes the data of one
 * AppLanguage. saveAlgorithm replaces the whole string, delete blanks it, and getAlgorithmList
 * parses it.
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

public class AlgorithmDAO extends MaterialDAO {
    /**
     * The preference key. The constructor overwrites it with the per-language form.
     */
    private String pref = "algorithm";
    private final AppLanguage appLanguage;

    public AlgorithmDAO(AppLanguage appLanguage){
        this.appLanguage = appLanguage;
        pref = supportMultilingual(pref, appLanguage);
    }

    /**
     * Writes "" instead of removing the key; getAlgorithmList then returns null, the same as when
     * nothing was ever saved.
     */
    public void delete(Context context) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, "");
        editor.apply();

        Log.i("AlgorithmDAO", "Delete algorithm successful");
    }

    /**
     * Returns null when nothing is stored. It also returns null when any element lacks one of the
     * fields or holds the wrong type, because one JSONException drops the whole list, not just
     * that element.
     */
    public List<Algorithm> getAlgorithmList(Context context) {
        String tmp = getSharePref(context, appLanguage).getString(pref, "");

        if (tmp == null || tmp.isEmpty()) {
            return null;
        }

        try {
            JSONArray myJsonArray = new JSONArray(tmp);

            List<Algorithm> resultList = new LinkedList<Algorithm>();

            for (int i = 0; i < myJsonArray.length(); i++) {

                JSONObject item = myJsonArray.getJSONObject(i);
                Algorithm myitem = new Algorithm();
                // The JSON key "fc_index" feeds aid.
                myitem.setAid(item.getInt("fc_index"));
                myitem.setChartNum(item.getInt("chart_num"));
                myitem.setQuestion(item.getString("question"));
                myitem.setChoice1(item.getString("choice1"));
                myitem.setChoice2(item.getString("choice2"));
                myitem.setChoice3(item.getString("choice3"));
                myitem.setChoice4(item.getString("choice4"));
                myitem.setChoice5(item.getString("choice5"));
                myitem.setLink1(item.getInt("link1"));
                myitem.setLink2(item.getInt("link2"));
                myitem.setLink3(item.getInt("link3"));
                myitem.setLink4(item.getInt("link4"));
                myitem.setLink5(item.getInt("link5"));
                myitem.setNumberOfChoice(item.getInt("numberOfChoice"));
                myitem.setLinkToFile(item.getInt("linkToFile"));
                resultList.add(myitem);
            }

            return resultList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveAlgorithm(Context context, JSONArray jsonArray) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, jsonArray.toString());
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getAlgorithmList call right after this already sees the new array.
        editor.apply();

        Log.i("AlgorithmDAO", "Save algorithm successful");
    }

}
