/*
 * Provides one OkHttpClient with 120-second read, write and connect timeouts and a dispatcher that
 * runs at most one request at a time. A single Gson-backed Retrofit is built on that client the
 * first time getRetrofit is called. createService creates API interfaces from that Retrofit.
 */
package com.jalletia.sphlib.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class NetworkClient {
    static {
        // Called for its side effect only; the result is not kept
        org.slf4j.LoggerFactory.getLogger(NetworkClient.class);
    }

    /**
     * This field must stay declared above httpClient: static initializers run in text order, so
     * placed after it, this null would overwrite the client that getHttpClient had just built.
     */
    private static OkHttpClient okHttpClient =null;
    /**
     * Built during class initialization, so the client exists before any Retrofit is created.
     */
    private static OkHttpClient httpClient = getHttpClient();
    private static Retrofit retrofit = null;
    private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl("https://articles.example").addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());

    public static OkHttpClient getHttpClient() {
        if (okHttpClient==null){

            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.readTimeout(120, TimeUnit.SECONDS);
            builder.writeTimeout(120, TimeUnit.SECONDS);
            builder.connectTimeout(120, TimeUnit.SECONDS);
            okHttpClient= builder.build();
            // Enqueued calls then run one after another, and later calls wait in the dispatcher
            // queue.
            okHttpClient.dispatcher().setMaxRequests(1);
        }

        return okHttpClient;
    }

    public static <S> S createService(Class<S> serviceClass) {
        return getRetrofit().create(serviceClass);
    }

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            // Uses the same client that getHttpClient returns, so the timeouts and the one-request
            // limit apply to every service.
            retrofitBuilder.client(httpClient);
            retrofit = retrofitBuilder.build();
        }
        return retrofit;
    }
}
