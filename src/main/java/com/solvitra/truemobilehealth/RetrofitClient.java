package com.solvitra.truemobilehealth;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the main API, or of a tenant's API at its own base URL.
 */
public class RetrofitClient {

    public static final String BASE_URL = "https://api.truemobilehealth.com/api/v1/";

    private final ApiEndpoints apiEndpoints;

    public RetrofitClient() {
        this(BASE_URL);
    }

    public RetrofitClient(String baseUrl) {
        apiEndpoints = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks run on the main thread, as Retrofit does by itself on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ApiEndpoints.class);
    }

    public ApiEndpoints getApiEndpoints() {
        return apiEndpoints;
    }
}
