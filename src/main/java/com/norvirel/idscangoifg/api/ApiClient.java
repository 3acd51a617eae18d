package com.norvirel.idscangoifg.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrilin.mobilesdk.util.Utils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the card API client. Its base URL is the setting idscango.api.url (a system property).
 */
public class ApiClient {

    /**
     * Built once and then reused. A later change to the property does not reach it.
     */
    private static IApiClient client = null;

    public static boolean isNetworkConnected(Context context) {
        return Utils.isNetworkAvailable(context);
    }

    public static IApiClient get() {
        if (client == null) {
            // The property must be set before the first get(), and its URL must end in "/", or
            // Retrofit's builder throws.
            client = new Retrofit.Builder()
                    .baseUrl(System.getProperty("idscango.api.url"))
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks update the views, so they run on the main thread (Retrofit's default on Dalvik only).
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(IApiClient.class);
        }
        return client;
    }
}
