/*
 * Plain holder pairing a file id with a calculator id, both 0 until set.
 */
package hk.edu.garderio.aic.basic.item;

public class FileCalculator {
    private int fid;
    private int cid;
    public int getFid() {
        return fid;
    }
    public void setFid(int fid) {
        this.fid = fid;
    }
    public int getCid() {
        return cid;
    }
    public void setCid(int cid) {
        this.cid = cid;
    }
}
