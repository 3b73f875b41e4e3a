package hk.edu.garderio.aic.basic.model;

/**
 * Reply of activate3.php. remoteResult is "yes", "no", "inactive" or "used"; with "used",
 * token_status 1 means this device is still active, otherwise tokenInfoList names the devices
 * that hold the account's activations.
 */
public class LoginStatus {

    private String remoteResult;
    private int token_status;
    private String token;
    private String fileSize;
    private TokenInfo[] tokenInfoList;

    public String getRemoteResult() {
        return remoteResult;
    }

    public int getToken_status() {
        return token_status;
    }

    public String getToken() {
        return token;
    }

    public String getFileSize() {
        return fileSize;
    }

    public TokenInfo[] getTokenInfoList() {
        return tokenInfoList;
    }
}
