/*
 * Links a file id to an algorithm id, as FileAlgorithmDAO reads them from "fid" and "fc_index".
 */
package hk.edu.garderio.aic.basic.item;

public class FileAlgorithm {
    private int fid;
    private int aid;
    public int getFid() {
        return fid;
    }
    public void setFid(int fid) {
        this.fid = fid;
    }
    public int getAid() {
        return aid;
    }
    public void setAid(int aid) {
        this.aid = aid;
    }

}
