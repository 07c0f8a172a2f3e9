/*
 * Builds two Retrofit services on one endpoint and wraps each server call the job classes use. The
 * config download goes through a service whose StringConverter returns the raw body text. Every
 * other call goes through a Gson service that maps underscore JSON keys onto fields. Both services
 * share one four-thread pool for Callback-style calls and deliver those callbacks on the Android
 * main thread, while blocking calls run on the calling thread. One instance is created when the
 * class loads and is returned by getInstance.
 */
package com.calrevex.api;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calrevex.api.model.User;
import com.calrevex.api.response.LoginResponse;
import com.calrevex.api.response.ProcessPaymentResponse;
import com.calrevex.api.response.RegisterResponse;
import com.calrevex.api.response.ResultResponse;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public final class ApiClient {

    /**
     * The API endpoint, from the system property "api.endpoint" when it is set.
     */
    private static final String ENDPOINT = System.getProperty("api.endpoint", "https://api.service.example/api/0.1/");

    /**
     * Created eagerly at class load, after ENDPOINT, so the "api.endpoint" property is read once;
     * setting it later does not change this instance.
     */
    private static volatile ApiClient INSTANCE = new ApiClient();

    private final ApiService serviceRest;
    /**
     * Its converter yields plain text, and only the config download uses it here.
     */
    private final ApiService serviceDownloadConfig;

    public ApiClient() {
        // Runs the HTTP work of Callback-style calls for both services; with four threads, a fifth
        // concurrent async request waits in the pool's queue.
        ExecutorService executor = Executors.newFixedThreadPool(4);

        // Plain-text service: the OpenVPN config is returned as a raw string
        serviceDownloadConfig = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .setClient(new UrlConnectionClient())
                .setConverter(new StringConverter())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new AndroidLog("ApiClient"))
                .setExecutors(executor, new MainThreadExecutor())
                .build()
                .create(ApiService.class);

        // LOWER_CASE_WITH_UNDERSCORES makes a field such as resellerId read the JSON key
        // reseller_id.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        serviceRest = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .setClient(new UrlConnectionClient())
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new AndroidLog("ApiClient"))
                .setExecutors(executor, new MainThreadExecutor())
                .build()
                .create(ApiService.class);
    }

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * Blocks and returns the body text, or null if StringConverter could not read it.
     */
    public String downloadOpenVpnConfig(long serverId) {
        return serviceDownloadConfig.downloadOpenVpnConfig(serverId);
    }

    public LoginResponse userAuth(String username, String password, int resellerId) {
        // Besides the caller's values, the form always carries protocol "OpenVPN" and submit 1.
        return serviceRest.userAuth(username, password, "OpenVPN", 1, resellerId);
    }

    public RegisterResponse userSignUp(String username, String password, String email, int resellerId) {
        return serviceRest.userSignUp(username, password, email, resellerId);
    }

    /**
     * dataScheme is sent as the "next" form field.
     */
    public ResultResponse userPasswordReset(String username, int resellerId, String dataScheme) {
        return serviceRest.userPasswordReset(username, resellerId, dataScheme);
    }

    /**
     * The request runs on the shared pool, and the result arrives as an EventBus event on the main
     * thread instead of a return value.
     */
    public void whatIsMyIpAsync() {
        serviceRest.whatIsMyIp(new Callback<User.MyIpData>() {
            @Override
            public void success(User.MyIpData myIpData, Response response) {
                EventBus.getDefault().post(myIpData);
            }

            @Override
            public void failure(RetrofitError error) {
                // The Error is tagged with the MyIpData class name so subscribers can tell this
                // failure from other requests' errors; WhatIsMyIpJob uses the same tag.
                com.calrevex.api.model.Error errorEvent = new com.calrevex.api.model.Error(error);
                errorEvent.setResponseClass(User.MyIpData.class.getSimpleName());
                EventBus.getDefault().post(errorEvent);
            }
        });
    }

    public User.MyIpData whatIsMyIp() {
        return serviceRest.whatIsMyIp();
    }

    public ProcessPaymentResponse processPayment(String username, String packageName,
                                                 TransactionDetails details) {
        // Only orderId, productId and purchaseToken are read from details.
        return serviceRest.paymentInApp(username, details.orderId, packageName, details.productId, details.purchaseToken);
    }

    static class StringConverter implements Converter {

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            String result = null;
            try {
                // If reading throws IOException, result stays null, and DownloadOpenVpnConfigJob
                // treats that like an empty config.
                result = fromStream(body.in());
            } catch (IOException ignored) {
            }
            return result;
        }

        @Override
        public TypedOutput toBody(Object object) {
            // Returning null means this converter can only read responses, not serialize request
            // bodies.
            return null;
        }

        /**
         * Appends the platform line separator after every line, so a non-empty body always ends
         * with one and line endings are normalized: "a\r\nb" becomes "a\nb\n" where the separator
         * is "\n".
         */
        public static String fromStream(InputStream in) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder out = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append(newLine);
            }
            return out.toString();
        }
    }
}
