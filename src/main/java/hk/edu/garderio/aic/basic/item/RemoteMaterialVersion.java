/*
 * Serializable holder for the versions and file sizes reported for one material, matched by mid
 * and code; LocalMaterialVersion can carry one of these.
 */
package hk.edu.garderio.aic.basic.item;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class RemoteMaterialVersion implements Serializable {

    private String code;
    private String materialVersion;
    private int mid;
    /**
     * File sizes are strings, so any arithmetic on them needs parsing first.
     */
    private String materialFileSize;
    private String eLectureVersion;
    private String eLectureFileSize;

    public String getCode() {
        return code;
    }

    public String getMaterialFileSize() {
        return materialFileSize;
    }

    public String getMaterialVersion() {
        return materialVersion;
    }

    public int getMid() {
        return mid;
    }

    public String geteLectureFileSize() {
        return eLectureFileSize;
    }

    public String geteLectureVersion() {
        return eLectureVersion;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMaterialFileSize(String materialFileSize) {
        this.materialFileSize = materialFileSize;
    }

    public void setMaterialVersion(String materialVersion) {
        this.materialVersion = materialVersion;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void seteLectureFileSize(String eLectureFileSize) {
        this.eLectureFileSize = eLectureFileSize;
    }

    public void seteLectureVersion(String eLectureVersion) {
        this.eLectureVersion = eLectureVersion;
    }
}
