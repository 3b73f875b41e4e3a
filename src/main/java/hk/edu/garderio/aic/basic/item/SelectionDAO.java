/*
 * Keeps selection options as one JSON array string in the per-language material preferences.
 * saveSelection replaces the array and delete blanks it. getSelectionListById parses the string on
 * each call and returns the entries whose "type" equals the argument, as SelectionIndex objects.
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

public class SelectionDAO extends MaterialDAO {

    /**
     * The constructor turns this into "selection" for language id 1 and into "selection_" plus the
     * short form for any other language.
     */
    private String pref = "selection";
    private final AppLanguage appLanguage;

    public SelectionDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        this.pref = supportMultilingual(pref, appLanguage);
    }

    public void delete(Context context) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, "");
        editor.apply();
        Log.i("SelectionDAO", "Delete selection successful");
    }

    /**
     * Filters on each entry's "type" field, not on "sel_index", and keeps the stored order; for
     * example, types [1, 2, 1] with type 1 return the first and third entries. Returns an empty
     * list when nothing is stored or nothing matches, and a parse failure keeps only the matches
     * found before it.
     */
    public List<SelectionIndex> getSelectionListById(Context context, int type) {
        List<SelectionIndex> selections = new LinkedList<>();
        String selectionString = getSharePref(context, appLanguage).getString(pref, "");
        if (selectionString != null && !selectionString.isEmpty()) {
            try {
                JSONArray array = new JSONArray(selectionString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (jsonObject.getInt("type") == type) {
                        SelectionIndex selection = new SelectionIndex();
                        selection.setSid(jsonObject.getInt("sel_index"));
                        selection.setName(jsonObject.getString("name"));
                        selection.setScore(jsonObject.getInt("score"));
                        selection.setType(jsonObject.getInt("type"));
                        selections.add(selection);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return selections;
    }

    public void saveSelection(Context context, JSONArray jsonArray) {
        SharedPreferences.Editor editor = getSharePref(context, appLanguage).edit();
        editor.putString(pref, jsonArray.toString());
        editor.apply();
        Log.i("SelectionDAO", "Save selection successful");
    }

}
