/*
 * Declares the Retrofit calls that ApiClient turns into HTTP requests, each annotation giving a
 * path relative to ApiClient's endpoint. A method that takes a Callback returns void and runs
 * asynchronously, while the same path without a Callback blocks and returns the converted body;
 * whatIsMyIp and downloadOpenVpnConfig come in both forms. The @FormUrlEncoded POSTs send each
 * @Field as a form field in the request body.
 */
package com.calrevex.api;

import com.calrevex.api.model.User;
import com.calrevex.api.response.LoginResponse;
import com.calrevex.api.response.ProcessPaymentResponse;
import com.calrevex.api.response.RegisterResponse;
import com.calrevex.api.response.ResultResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface ApiService {

    @GET("/whatIsMyIp")
    void whatIsMyIp(Callback<User.MyIpData> callback);

    @GET("/whatIsMyIp")
    User.MyIpData whatIsMyIp();

    /**
     * The id is written into the path, so server 42 requests /downloadOpenVpnConfig/42. The String
     * result depends on the text converter that ApiClient installs for this service.
     */
    @GET("/downloadOpenVpnConfig/{id}")
    String downloadOpenVpnConfig(final @Path("id") long id);

    @GET("/downloadOpenVpnConfig/{id}")
    void downloadOpenVpnConfig(final @Path("id") long id, Callback<String> callback);

    @FormUrlEncoded
    @POST("/userAuth")
    LoginResponse userAuth(@Field("username") String username, @Field("password") String password,
                                @Field("protocol") String protocol, @Field("submit") int submit,
                                @Field("reseller_id") int resellerId);

    @FormUrlEncoded
    @POST("/userSignUp")
    RegisterResponse userSignUp(@Field("username") String username, @Field("password") String password,
                       @Field("email") String email, @Field("reseller_id") int resellerId);

    @FormUrlEncoded
    @POST("/payment/android/inapp/")
    ProcessPaymentResponse paymentInApp(@Field("username") String username,
                                        @Field("order_id") String orderId,
                                        @Field("package_name") String packageName,
                                        @Field("product_id") String productId,
                                        @Field("purchase_token") String purchaseToken);

    @FormUrlEncoded
    @POST("/userPasswordReset")
    ResultResponse userPasswordReset(@Field("username") String username, @Field("reseller_id") int resellerId,
                              @Field("next") String next);
}
