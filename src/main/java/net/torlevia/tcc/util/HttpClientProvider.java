package net.torlevia.tcc.util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientProvider {

    private static OkHttpClient client;

    /**
     * The client is created on the first call and reused afterwards. CookieInterceptor is added
     * before SetCookieInterceptor.
     */
    public static OkHttpClient getClient() {

        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.addInterceptor(new CookieInterceptor());
            builder.addInterceptor(new SetCookieInterceptor());

            client = builder.build();
            client.dispatcher().setMaxRequestsPerHost(1);
        }
        return client;
    }
}
