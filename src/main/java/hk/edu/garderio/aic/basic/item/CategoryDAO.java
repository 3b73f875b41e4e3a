/*
 * Keeps the category list as one JSON array string in shared preferences under a language-specific
 * key and turns it into Category objects on request; saveCategory replaces the whole array and
 * delete blanks it.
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

public class CategoryDAO extends MaterialDAO {
    private String pref = "category";
    private final AppLanguage appLanguage;
    public CategoryDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
        pref = supportMultilingual(pref, appLanguage);
    }
    /**
     * Stores an empty string, so a following getCategory returns null rather than an empty list.
     */
    public void delete(Context context) {
        SharedPreferences prefs = getSharePref(context, appLanguage);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref, "");
        editor.apply();
        Log.i("CategoryDAO", "Delete category successful");
    }
    /**
     * Returns null when nothing is stored or the text is not valid JSON, an empty list for "[]",
     * and otherwise one Category per element in stored order. Each element needs an integer
     * "catid" and a string "catname", or the whole result becomes null.
     */
    public List<Category> getCategory(Context context) {
        SharedPreferences prefs = getSharePref(context, appLanguage);

        pref = supportMultilingual(pref, appLanguage);

        String listJsonString = prefs.getString(pref, "");

        List<Category> list = null;
        if(listJsonString != null && !listJsonString.isEmpty()){
            try {
                JSONArray jsonArray = new JSONArray(listJsonString);
                list = new LinkedList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Category category = new Category();
                    category.setId(jsonObject.getInt("catid"));
                    category.setName(jsonObject.getString("catname"));
                    list.add(category);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                list = null;
            }
        }

        return list;
    }
    /**
     * Overwrites any previous list; the array is stored as given, without checking that its
     * elements have the keys getCategory reads.
     */
    public void saveCategory (Context context, JSONArray category) {
        SharedPreferences prefs = getSharePref(context, appLanguage);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(pref, category.toString());
        editor.apply();
        Log.i("CategoryDAO", "Save category successful");
    }
}
