package com.jalletia.sphlib.api;

import java.util.concurrent.TimeUnit;

import o.a0;

import retrofit2.r;

public class NetworkClient {
    static {
        // Called for its side effect only; the result is not kept
        q.d.d_2.i(NetworkClient.class);
    }

    /**
     * Keep this above httpClient: static initialisers run in order, and below it this null would
     * erase the client that getHttpClient had just stored.
     */
    private static a0 okHttpClient =null;
    private static a0 httpClient = getHttpClient();
    private static r retrofit = null;
    private static r.b retrofitBuilder = new r.b().c("https://articles.example").b(retrofit2.w.a.a.f());

    public static a0 getHttpClient() {
        if (okHttpClient==null){

            a0.a builder = new a0().H();
            builder.I(120, TimeUnit.SECONDS);
            builder.J(120, TimeUnit.SECONDS);
            builder.e(120, TimeUnit.SECONDS);
            okHttpClient= builder.b();
            okHttpClient.w().k(1);
        }

        return okHttpClient;
    }

    public static <S> S createService(Class<S> serviceClass) {
        return getRetrofit().b(serviceClass);
    }

    public static r getRetrofit() {
        if (retrofit == null) {
            // Uses the client cached at class load, so all services share one client.
            retrofitBuilder.g(httpClient);
            retrofit = retrofitBuilder.e();
        }
        return retrofit;
    }
}
