/*
 * Builds one shared Retrofit client for ApiService: init configures OkHttp with 60-second read and
 * connect timeouts and an interceptor that asks for JSON, then parses bodies with Gson. init must
 * run before getInstance or getApi is used, since instance stays null until then. Each later call
 * to init replaces the shared instance.
 */
package hk.edu.garderio.aic.basic.supportClass;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import service.ApiService;
import app.util.AppUtils;

public class ApiClient {
    public static ApiClient instance;
    public ApiService api;

    public static void init() {
        instance = new ApiClient();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);


        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // header replaces any Accept value the caller set, so every request asks for JSON.
                Request.Builder builder = request.newBuilder()
                        .header("Accept", "application/json");

                // Re-applies the original method and body, so the rebuilt request sends them
                // unchanged.
                builder.method(request.method(), request.body());
                return chain.proceed(builder.build());
            }
        });
        OkHttpClient okClient = clientBuilder.build();
        Retrofit.Builder builder = new Retrofit.Builder();
        instance.api =builder.baseUrl(AppUtils.baseUrl)
                .client(okClient)
                // Callbacks change views, so they run on the main thread whatever the VM
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
    }

    public static ApiClient getInstance() {
        return instance;
    }


    public ApiService getApi() {
        return api;
    }
}
