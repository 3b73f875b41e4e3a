/*
 * Keeps a JSON array that links files to calculators, stored as one string in the language's
 * material preferences under a key the constructor gives a language suffix. saveFileCalculator
 * replaces the whole array and delete blanks it. getFileCalculatorById parses the string again on
 * every call and scans it for the requested fid, so it sees whatever was last applied.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileCalculatorDAO extends MaterialDAO {

    /**
     * The constructor rewrites this key, e.g. "file_calculator" becomes "file_calculator_" plus
     * the short form when the language id is not 1, so each language keeps its own entry.
     */
    private String pref = "file_calculator";
    private final AppLanguage appLanguage;

    public FileCalculatorDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        this.pref = supportMultilingual(pref, appLanguage);
    }

    public void delete(Context context) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, "");
        editor.apply();
        Log.i("FileCalculatorDAO", "Delete file calculator successful");
    }

    /**
     * Returns the first entry whose fid matches, copying "cal_index" into cid; returns null when
     * nothing is stored, when no entry matches, or when a bad entry throws before the match is
     * reached.
     */
    public FileCalculator getFileCalculatorById(Context context, int fid) {
        String calculatorString = getSharePref(context, appLanguage).getString(pref, "");
        if (calculatorString != null && !calculatorString.isEmpty()) {
            try {
                JSONArray array = new JSONArray(calculatorString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (jsonObject.getInt("fid") == fid) {
                        FileCalculator fileCalculator = new FileCalculator();
                        fileCalculator.setFid(jsonObject.getInt("fid"));
                        fileCalculator.setCid(jsonObject.getInt("cal_index"));
                        return fileCalculator;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void saveFileCalculator(Context context, JSONArray jsonArray) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, jsonArray.toString());
        editor.apply();
        Log.i("FileCalculatorDAO", "Save file calculator successful");
    }
}
