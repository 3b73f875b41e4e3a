/*
 * Declares the two form-encoded POST calls of the activation flow, and Retrofit builds their
 * implementation. Each returns a Call that does nothing until it is executed or enqueued. login
 * comes first; loginWithDeactivateToken follows only after a "used" reply and carries one of the
 * tokens that reply listed.
 */
package service;

import hk.edu.garderio.aic.basic.model.LoginStatus;
import hk.edu.garderio.aic.basic.model.LoginWithDeactivateTokenStatus;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Server calls made through Retrofit. Paths are relative to AppUtils.baseUrl, as in
 * AppUtils.activateUrl and AppUtils.loginWithDeactivateTokenUrl.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("activate3.php")
    Call<LoginStatus> login(@Field("uname") String username,
                            @Field("passwd") String password,
                            @Field("device_name") String deviceName,
                            @Field("device_model") String deviceModel,
                            @Field("os") String os);

    /**
     * Sends the same uname, passwd and device fields as login, so both calls identify the account
     * and this device alike, plus the token of the activation to free.
     */
    @FormUrlEncoded
    @POST("login-with-deactivate-token.php")
    Call<LoginWithDeactivateTokenStatus> loginWithDeactivateToken(@Field("uname") String username,
                                                                  @Field("passwd") String password,
                                                                  @Field("token") String token,
                                                                  @Field("device_name") String deviceName,
                                                                  @Field("device_model") String deviceModel,
                                                                  @Field("os") String os);
}
