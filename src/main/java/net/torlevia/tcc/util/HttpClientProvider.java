package net.torlevia.tcc.util;

import java.util.concurrent.TimeUnit;

import o.a0;

public class HttpClientProvider {

    private static a0 client;

    /**
     * The client is created on the first call and reused afterwards. CookieInterceptor is added
     * before SetCookieInterceptor.
     */
    public static a0 getClient() {

        if (client == null) {
            a0.a builder = new a0().H();
            builder.I(60, TimeUnit.SECONDS);
            builder.J(60, TimeUnit.SECONDS);
            builder.e(30, TimeUnit.SECONDS);
            builder.a(new CookieInterceptor());
            builder.a(new SetCookieInterceptor());

            client = builder.b();
            client.w().l(1);
        }
        return client;
    }
}
