/*
 * Reads and writes the three-variable calculator entries, stored as one JSON array string in
 * shared preferences under a per-language key built from "calculator2". saveCalculator replaces
 * the whole array, delete blanks it, and getCalculatorById scans it for one entry. It is separate
 * from CalculatorDAO's key, so the two lists never overwrite each other.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calculator2DAO extends MaterialDAO {
    private String pref = "calculator2";
    private final AppLanguage appLanguage;

    public Calculator2DAO(AppLanguage appLanguage){
        this.appLanguage = appLanguage;
        pref = supportMultilingual(pref, appLanguage);
    }

    public void delete(Context context) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, "");
        editor.apply();

        Log.i("Calculator2DAO", "Delete calculator2 successful");
    }

    /**
     * Scans in order and builds only the first element whose cal_index equals cid. It returns null
     * when nothing is stored, when no element matches, or when any JSONException occurs, including
     * a missing "cal_index" on an element before the match.
     */
    public Calculator getCalculatorById(Context context, int cid) {
        String tmp = getSharePref(context, appLanguage).getString(pref, "");

        if (tmp == null || tmp.isEmpty()) {
            return null;
        }

        try {
            JSONArray myJsonArray = new JSONArray(tmp);

            for (int i = 0; i < myJsonArray.length(); i++) {

                JSONObject item = myJsonArray.getJSONObject(i);
                int calId = item.getInt("cal_index");

                if(calId == cid){
                    // Built as Calculator2 so the extra variables can be set, then returned
                    // through the Calculator return type.
                    Calculator2 myItem = new Calculator2();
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

                    // The extra keys are required too; if one is missing, the whole lookup ends in
                    // null.
                    myItem.setVar2(item.getString("var2"));
                    myItem.setVar2Name(item.getString("var2_name"));
                    myItem.setVar3(item.getString("var3"));
                    myItem.setVar3Name(item.getString("var3_name"));
                    return myItem;
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveCalculator(Context context, JSONArray jsonArray) {

        // Replaces any stored array in full; entries are not merged.
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, jsonArray.toString());
        editor.apply();

        Log.i("Calculator2DAO", "Save calculator2 successful");
    }

}
