package hk.edu.garderio.aic.basic.supportClass;

import b8.c0_2;

import java.util.concurrent.TimeUnit;

import m7.b0_2;
import m7.d0_2;
import m7.w_2;
import m7.z_2;

import service.ApiService;
import app.util.AppUtils;

public class ApiClient {
    public static ApiClient instance;
    public ApiService api;

    /**
     * The instance is assigned before the client is built, so its api stays null until this method
     * finishes.
     */
    public static void init() {
        instance = new ApiClient();
        z_2.a_2 clientBuilder = new z_2.a_2();
        clientBuilder.H(60, TimeUnit.SECONDS);
        clientBuilder.c(60, TimeUnit.SECONDS);


        // Every request passes through here and gets an Accept: application/json header before it
        // is sent on.
        clientBuilder.a(new w_2() {
            @Override
            public d0_2 a(w_2.a_2 chain) {
                b0_2 request = chain.a();
                b0_2.a_2 builder = request.h()
                        .b("Accept", "application/json");

                builder.d(request.g(), request.a());
                return chain.b(builder.a());
            }
        });
        z_2 okClient = clientBuilder.b();
        c0_2.b_2 builder = new c0_2.b_2();
        instance.api =builder.b(AppUtils.baseUrl)
                .f(okClient)
                .a(c8.a_2.f())
                .d().b(ApiService.class);
    }

    /**
     * Returns null until init has run; calling init again replaces the instance.
     */
    public static ApiClient getInstance() {
        return instance;
    }


    public ApiService getApi() {
        return api;
    }
}
