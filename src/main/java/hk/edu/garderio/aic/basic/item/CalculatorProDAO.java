/*
 * Stores one JSON array of calculator definitions as a single string in shared preferences, under
 * a key that the constructor derives from "calculator_pro" and the app language. saveCalculatorPro
 * overwrites the whole array and delete blanks it. getCalculatorProById scans the stored array and
 * copies the matching element's fields into a CalculatorPro. Both the preferences object and the
 * key come from MaterialDAO helpers, so an instance reads and writes only the data of the language
 * it was built with.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculatorProDAO extends MaterialDAO {
    /**
     * Starts as the base key and is replaced once, in the constructor, by the language-specific
     * key.
     */
    private String pref = "calculator_pro";
    private final AppLanguage appLanguage;
    public CalculatorProDAO (AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        pref = supportMultilingual(pref, appLanguage);
    }
    /**
     * Writes an empty string instead of removing the key; getCalculatorProById treats that the
     * same as no data and returns null.
     */
    public void delete(Context context) {
        SharedPreferences prefs = getSharePref(context, appLanguage);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref, "");
        editor.apply();
        Log.i("CalculatorProDAO", "Delete calculator pro successful");
    }

    /**
     * Returns the first element whose "calpro_index" equals cid, or null when nothing is stored,
     * no element matches or the JSON is malformed. Every listed key must be present in the
     * matching element: a missing key or a non-numeric number field throws JSONException, and the
     * result is then null rather than a partly filled object.
     */
    public CalculatorPro getCalculatorProById (Context context, int cid) {
        SharedPreferences prefs = getSharePref(context, appLanguage);
        String listJsonString = prefs.getString(pref, "");
        CalculatorPro calculatorPro = null;
        if(listJsonString != null && !listJsonString.isEmpty()){
            try {
                JSONArray jsonArray = new JSONArray(listJsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int obj_cid = jsonObject.getInt("calpro_index");
                    if(obj_cid == cid) {
                        calculatorPro = new CalculatorPro();
                        calculatorPro.setCid(obj_cid);
                        calculatorPro.setEquation1(jsonObject.getString("equation1"));
                        calculatorPro.setEquation2(jsonObject.getString("equation2"));
                        calculatorPro.setEquation3(jsonObject.getString("equation3"));
                        calculatorPro.setEquation4(jsonObject.getString("equation4"));
                        calculatorPro.setVar1(jsonObject.getString("var1"));
                        calculatorPro.setVar1Name(jsonObject.getString("var1_name"));
                        calculatorPro.setVar2(jsonObject.getString("var2"));
                        calculatorPro.setVar2Name(jsonObject.getString("var2_name"));
                        calculatorPro.setVar3(jsonObject.getString("var3"));
                        calculatorPro.setVar3Name(jsonObject.getString("var3_name"));
                        calculatorPro.setVar1Up(jsonObject.getDouble("var1_up"));
                        calculatorPro.setVar1Down(jsonObject.getDouble("var1_down"));
                        calculatorPro.setVar2Up(jsonObject.getDouble("var2_up"));
                        calculatorPro.setVar2Down(jsonObject.getDouble("var2_down"));
                        calculatorPro.setVar3Up(jsonObject.getDouble("var3_up"));
                        calculatorPro.setVar3Down(jsonObject.getDouble("var3_down"));
                        calculatorPro.setVar22Up(jsonObject.getDouble("var22_up"));
                        calculatorPro.setVar22Down(jsonObject.getDouble("var22_down"));
                        calculatorPro.setEquationDesc(jsonObject.getString("equation_desc"));
                        calculatorPro.setMessage1(jsonObject.getString("Message1"));
                        calculatorPro.setMessage2(jsonObject.getString("Message2"));
                        calculatorPro.setAns1Name(jsonObject.getString("ans1_name"));
                        calculatorPro.setAns2Name(jsonObject.getString("ans2_name"));
                        // Stops at the first match, so if calpro_index values repeat, later
                        // entries are never read.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                calculatorPro = null;
            }
        }
        return calculatorPro;
    }

    /**
     * Replaces the stored array wholesale with its JSON text; apply writes to disk in the
     * background, but later reads in this process see the new value at once.
     */
    public void saveCalculatorPro (Context context, JSONArray calculatorPro) {
        SharedPreferences prefs = getSharePref(context, appLanguage);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref, calculatorPro.toString());
        editor.apply();
        Log.i("CalculatorProDAO", "Save calculator pro successful");
    }
}
