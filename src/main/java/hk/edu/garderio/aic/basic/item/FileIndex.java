/*
 * Plain holder for one file index record, filled by FileIndexDAO from the keys fid, filename,
 * filetype_index, catid and update_date; values stay 0 or empty until set.
 */
package hk.edu.garderio.aic.basic.item;

public class FileIndex {

    private int fid = 0;
    /**
     * Holds the "filetype_index" value, the one field getFileIndexListByType filters on.
     */
    private int type = 0;
    private int catid = 0;
    private String filename = "";
    private String updateDate = "";

    public int getCatid() {
        return catid;
    }

    public int getFid() {
        return fid;
    }

    public String getFilename() {
        return filename;
    }

    public int getType() {
        return type;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setCatid(int catid) {
        this.catid = catid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }
}
