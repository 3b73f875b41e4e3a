/*
 * Base for the DAOs, choosing a SharedPreferences file and a key suffix from the app language:
 * language id 1 uses the plain names, and any other id appends "_" and its short form.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class MaterialDAO {

    public SharedPreferences getSharePref(Context context, AppLanguage appLanguage) {
        return context.getSharedPreferences(appLanguage.getApid() == 1 ? "material" : "material_" + appLanguage.getShortForm(), Context.MODE_PRIVATE);
    }

    public String supportMultilingual(String original, AppLanguage appLanguage) {
        return appLanguage.getApid() == 1 ? original : original + "_" + appLanguage.getShortForm();
    }

}
