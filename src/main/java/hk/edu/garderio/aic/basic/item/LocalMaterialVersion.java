/*
 * Holds what the device records about one material, keyed by mid and code, with separate version
 * strings and update-notification flags for the material and for its e-lectures. A
 * RemoteMaterialVersion can be attached so local and remote versions can be read together from one
 * object. Until a setter runs, mid is -1, the strings are empty and both flags are false.
 */
package hk.edu.garderio.aic.basic.item;

public class LocalMaterialVersion {

    /**
     * Starts at -1 rather than 0, so a record whose mid was never set can be told apart from mid
     * 0.
     */
    private int mid = -1;
    private String code = "";
    private String materialVersion = "";
    private String eLectureVersion = "";
    private boolean materialUpdateNotification = false;
    private boolean eLectureUpdateNotification = false;

    /**
     * Not initialised, so getRemoteMaterialVersion returns null until setRemoteMaterialVersion is
     * called.
     */
    private RemoteMaterialVersion remoteMaterialVersion;

    public String getCode() {
        return code;
    }

    public String getMaterialVersion() {
        return materialVersion;
    }

    public int getMid() {
        return mid;
    }

    public RemoteMaterialVersion getRemoteMaterialVersion() {
        return remoteMaterialVersion;
    }

    public String geteLectureVersion() {
        return eLectureVersion;
    }

    public boolean isMaterialUpdateNotification() {
        return materialUpdateNotification;
    }

    public boolean iseLectureUpdateNotification() {
        return eLectureUpdateNotification;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMaterialUpdateNotification(boolean materialUpdateNotification) {
        this.materialUpdateNotification = materialUpdateNotification;
    }

    public void setMaterialVersion(String materialVersion) {
        this.materialVersion = materialVersion;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setRemoteMaterialVersion(RemoteMaterialVersion remoteMaterialVersion) {
        this.remoteMaterialVersion = remoteMaterialVersion;
    }

    public void seteLectureUpdateNotification(boolean eLectureUpdateNotification) {
        this.eLectureUpdateNotification = eLectureUpdateNotification;
    }

    public void seteLectureVersion(String eLectureVersion) {
        this.eLectureVersion = eLectureVersion;
    }

}
