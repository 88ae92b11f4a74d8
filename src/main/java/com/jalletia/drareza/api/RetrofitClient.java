package com.jalletia.drareza.api;

import app.request.RequestHolder;

import retrofit2.r;

/**
 * Reads the HTTP client from RequestHolder only on the first call; later calls reuse that instance
 * unchanged.
 */
public class RetrofitClient {
    private static r.b retrofitBuilder = new r.b().c("https://backend.example").b(retrofit2.w.a.a.f());
    private static r retrofit = null;

    public static <S> S createService(Class<S> serviceClass) {
        return RetrofitClient.getRetrofit().b(serviceClass);
    }

    public static r getRetrofit() {
        if (retrofit == null) {
            retrofitBuilder.g(RequestHolder.getInstance().getRequest().getHttpClient());
            retrofit = retrofitBuilder.e();
        }

        return retrofit;
    }
}
