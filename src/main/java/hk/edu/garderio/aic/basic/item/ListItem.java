/*
 * Row model for a list, with public fields for the title, description, file-type label and two row
 * layout ids. The constructors differ in whether the layouts come from AppUtils or from the
 * caller.
 */
package hk.edu.garderio.aic.basic.item;

import app.util.AppUtils;

public class ListItem {

    public String title;
    public String description;
    public String fileType;
    /**
     * The first two constructors set rowType1 and rowType2 from AppUtils.listRowLayout and
     * listRowLayoutAlt; the last two set both to the single rowType passed in.
     */
    public int rowType1;
    public int rowType2;

    public int realFileType;
    public int id;

    public ListItem(String title, String description, String fileType, int realFileType, int id) {
        this.title = title;
        this.description = description;
        this.fileType = fileType;
        this.realFileType = realFileType;
        this.id = id;
        this.rowType1 = AppUtils.listRowLayout;
        this.rowType2 = AppUtils.listRowLayoutAlt;
    }

    /**
     * Leaves realFileType at 0 and sets id to -1, unlike the row-type constructors, which leave id
     * at 0.
     */
    public ListItem(String title, String description, String fileType) {
        this.title = title;
        this.description = description;
        this.fileType = fileType;
        this.id = -1;
        this.rowType1 = AppUtils.listRowLayout;
        this.rowType2 = AppUtils.listRowLayoutAlt;
    }

    /**
     * Sets fileType to the label "Empty"; id and realFileType stay 0.
     */
    public ListItem(String title, String description, int rowType) {
        this.title = title;
        this.description = description;
        this.fileType = "Empty";
        this.rowType1 = rowType;
        this.rowType2 = rowType;
    }

    public ListItem(String title, String description, int rowType, String fileType) {
        this.title = title;
        this.description = description;
        this.fileType = fileType;
        this.rowType1 = rowType;
        this.rowType2 = rowType;
    }
}
