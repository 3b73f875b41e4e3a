package hk.edu.garderio.aic.basic.model;

/**
 * One device activated on the account, as listed by the server when the activation limit is
 * reached. token identifies the activation to free.
 */
public class TokenInfo {

    public String device_name;
    public String token;
}
