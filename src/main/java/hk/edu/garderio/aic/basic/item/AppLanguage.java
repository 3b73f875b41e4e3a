/*
 * Serializable value naming an app language: a numeric id, a short code and a string resource id
 * for its display name. The DAOs use it to choose the preference store and key. @Keep keeps the
 * class through code shrinking.
 */
package hk.edu.garderio.aic.basic.item;

import androidx.annotation.Keep;
import androidx.annotation.StringRes;

import java.io.Serializable;

@Keep
public class AppLanguage implements Serializable {

    int apid;
    String shortForm;
    /**
     * A string resource id, not text; it has to be resolved through a Context to show the name.
     */
    @StringRes
    int fullName;

    public AppLanguage(int apid, String shortForm, @StringRes int fullName) {
        this.apid = apid;
        this.shortForm = shortForm;
        this.fullName = fullName;
    }

    public int getApid() {
        return apid;
    }

    public int getFullName() {
        return fullName;
    }

    public String getShortForm() {
        return shortForm;
    }

    public void setApid(int apid) {
        this.apid = apid;
    }

    public void setFullName(int fullName) {
        this.fullName = fullName;
    }

    public void setShortForm(String shortForm) {
        this.shortForm = shortForm;
    }
}
