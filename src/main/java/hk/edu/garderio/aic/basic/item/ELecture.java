/*
 * A holder for one e-lecture's values. Setters store each argument unchecked, and getters read
 * back eid, name, type, path and preliminary, while ordering and status are only written here.
 */
package hk.edu.garderio.aic.basic.item;

/**
 * One e-lecture, filled by ELectureDAO. preliminary holds the eids that must be viewed first.
 */
public class ELecture {

    private int eid;
    private String name;
    private int type;
    private String path;
    private int ordering;
    private int status;
    /**
     * Kept by reference: setPreliminary stores the caller's array itself and getPreliminary hands
     * back that same array, so a change through either shows in both. It stays null until set.
     */
    private int[] preliminary;

    public int getEid() {
        return eid;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public int[] getPreliminary() {
        return preliminary;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPreliminary(int[] preliminary) {
        this.preliminary = preliminary;
    }
}
