/*
 * Reads and writes the one-variable calculator entries, stored as one JSON array string in shared
 * preferences under a per-language key built from "calculator". saveCalculator replaces the array,
 * delete sets it to "", and getCalculatorById parses the string again on every call and returns
 * the first entry whose "cal_index" matches.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculatorDAO extends MaterialDAO {
    private String pref = "calculator";
    private final AppLanguage appLanguage;

    public CalculatorDAO(AppLanguage appLanguage){
        this.appLanguage = appLanguage;
        pref = supportMultilingual(pref, appLanguage);
    }

    public void delete(Context context) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, "");
        editor.apply();

        Log.i("CalculatorDAO", "Delete calculator successful");
    }

    /**
     * Returns null when nothing is stored, when no entry has this id, or when parsing fails
     * anywhere before or inside the matching entry.
     */
    public Calculator getCalculatorById(Context context, int cid) {
        String tmp = getSharePref(context, appLanguage).getString(pref, "");

        if (tmp == null || tmp.isEmpty()) {
            return null;
        }

        // Logs the whole stored array on every lookup.
        Log.i("CalculatorDAO", tmp);

        try {
            JSONArray myJsonArray = new JSONArray(tmp);

            for (int i = 0; i < myJsonArray.length(); i++) {

                JSONObject item = myJsonArray.getJSONObject(i);
                // getInt also accepts a numeric string, so "7" in the JSON matches cid 7.
                int calId = item.getInt("cal_index");

                if(calId == cid){
                    Calculator myItem = new Calculator();
                    myItem.setCid(calId);
                    myItem.setEquation1(item.getString("equation1"));
                    myItem.setEquation2(item.getString("equation2"));
                    myItem.setEquation3(item.getString("equation3"));
                    myItem.setEquation4(item.getString("equation4"));
                    myItem.setVar1(item.getString("var1"));
                    myItem.setVar1Name(item.getString("var1_name"));
                    myItem.setAns1Name(item.getString("ans1_name"));
                    myItem.setEquationDesc(item.getString("equation_desc"));
                    myItem.setMessage(item.getString("Message"));
                    myItem.setNumOfAns(item.getInt("numOfAns"));
                    myItem.setNumOfAns(item.getInt("numOfAns"));
                    myItem.setTypeOfBound(item.getInt("typeOfBound"));
                    myItem.setBoundValue(item.getInt("boundValue"));
                    myItem.setBoundValue2(item.getInt("boundValue2"));
                    myItem.setbType(item.getInt("bType"));
                    myItem.setbValue1(item.getInt("bValue1"));
                    myItem.setbValue2(item.getInt("bValue2"));
                    myItem.setbValue3(item.getInt("bValue3"));
                    return myItem;
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveCalculator(Context context, JSONArray jsonArray) {

        // Each call overwrites the previous array for this language.
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, jsonArray.toString());
        editor.apply();

        Log.i("CalculatorDAO", "Save calculator successful");
    }

}
