package com.pelteria.datacollector.network;

import com.pelteria.datacollector.CamaApp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one Retrofit ApiService for the server URL stored in SessionManager. reset() drops it, so
 * the next getService() reads the stored URL again.
 */
public final class ApiClient {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private static ApiService service;

    private ApiClient() {}

    public static synchronized ApiService getService() {
        if (service == null) {
            String base = CamaApp.getInstance().getSessionManager().getServerUrl();
            // Retrofit needs the base URL to end with '/'.
            if (!base.endsWith("/")) base = base + "/";
            service = new Retrofit.Builder()
                    .baseUrl(base)
                    .client(CLIENT)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }

    public static synchronized void reset() {
        service = null;
    }

    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }
}
