package com.jalletia.drareza.api;

import app.request.RequestHolder;

import retrofit2.Retrofit;

/**
 * Reads the HTTP client from RequestHolder only on the first call; later calls reuse that instance
 * unchanged.
 */
public class RetrofitClient {
    // Callbacks touch the fragment and its host, so they run on the main thread (Retrofit's default only on ART).
    private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl("https://backend.example").addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post);
    private static Retrofit retrofit = null;

    public static <S> S createService(Class<S> serviceClass) {
        return RetrofitClient.getRetrofit().create(serviceClass);
    }

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofitBuilder.client(RequestHolder.getInstance().getRequest().getHttpClient());
            retrofit = retrofitBuilder.build();
        }

        return retrofit;
    }
}
