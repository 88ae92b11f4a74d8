/*
 * Builds one shared OkHttpClient on the first call, under the class lock, and hands the same
 * instance to every caller. Interceptors run in the order they are added: CookieInterceptor
 * attaches the stored cookies, then SetCookieInterceptor saves the response's Set-Cookie headers
 * on the way back, then the host rewrite runs. The dispatcher allows one request at a time per
 * host, so queued asynchronous calls to a host wait their turn.
 */
package net.torlevia.tcc.util;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class HttpClientProvider {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {

        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.addInterceptor(new CookieInterceptor());
            builder.addInterceptor(new SetCookieInterceptor());
            // tcc.backend (e.g. http://127.0.0.1:8080), read on each request, replaces the scheme,
            // host and port of the requests to the app's API hosts; the paths stay as written.
            builder.addInterceptor(chain -> {
                HttpUrl url = chain.request().url();
                // An unset or unparsable property makes parse return null, leaving every request
                // unchanged.
                HttpUrl backend = HttpUrl.parse(System.getProperty("tcc.backend", ""));
                if (backend == null || !url.host().matches("www\\.condo\\.example|portal\\.example|admin\\.registration\\.example")) {
                    return chain.proceed(chain.request());
                }
                return chain.proceed(chain.request().newBuilder()
                        .url(url.newBuilder().scheme(backend.scheme()).host(backend.host()).port(backend.port()).build()).build());
            });

            client = builder.build();
            client.dispatcher().setMaxRequestsPerHost(1);
        }
        return client;
    }
}
