package hk.edu.garderio.aic.basic.model;

/**
 * Reply of login-with-deactivate-token.php. status "yes" means the chosen device was freed and
 * this one activated with token.
 */
public class LoginWithDeactivateTokenStatus {

    private String status;
    private String token;

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }
}
