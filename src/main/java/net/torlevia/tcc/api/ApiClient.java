/*
 * Builds one shared Retrofit instance for the app's REST API and hands out service proxies from
 * it. A static initializer sets the base URL, Gson conversion, main-thread callback delivery and
 * the OkHttp client. getRetrofit builds the instance on first use, and every later call reuses it,
 * including create and ErrorMapper's converter lookups.
 */
package net.torlevia.tcc.api;

import net.torlevia.tcc.util.HttpClientProvider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static Retrofit retrofit = null;
    private static Retrofit.Builder retrofitBuilder = null;
    private static OkHttpClient httpClient = null;

    static {
        retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl("https://portal.example/app/api/");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        // Callbacks touch views, so they run on the main thread (Retrofit's default only on ART).
        final android.os.Handler mainThread = new android.os.Handler(android.os.Looper.getMainLooper());
        retrofitBuilder.callbackExecutor(mainThread::post);
        httpClient = HttpClientProvider.getClient();
    }
    public static <S> S create(Class<S> serviceClass) {
        return getRetrofit().create(serviceClass);
    }

    public static Retrofit getRetrofit() {

        if (retrofit == null) {
            // The client is attached just before the first build. Builder changes made after that
            // have no effect, because the built instance is cached.
            retrofitBuilder.client(httpClient);
            retrofit = retrofitBuilder.build();
        }
        return retrofit;
    }

}
