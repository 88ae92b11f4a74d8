/*
 * OkHttp interceptor that adds a single Cookie header to each request, built from the stored
 * cookie set plus the stored remember-me cookie.
 */
package net.torlevia.tcc.util;

import java.io.IOException;
import java.util.Set;

import net.torlevia.tcc.TccApplication;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

public class CookieInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        Set<String> readCookies = SecurePrefs.getCookies(TccApplication.getAppContext());
        StringBuilder cookieList = new StringBuilder();
        if (readCookies != null && !readCookies.isEmpty()) {
            for (String cookie : readCookies) {
                // Null entries and any entry containing "deleteMe" are left out of the header.
                if (cookie != null && !cookie.contains("deleteMe")) {
                    cookieList.append(cookie).append(";");
                }
            }
        }
        String rememberMeCookie = SecurePrefs.getRememberMeCookie(TccApplication.getAppContext());
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(rememberMeCookie)) {
            cookieList.append(rememberMeCookie).append(";");
        }
        // Each part ends with ";" and the last one is cut off: "a=1" and "b=2" give "a=1;b=2;" and
        // then the header "a=1;b=2". An empty builder adds no header.
        if (cookieList.length() > 1) {
            requestBuilder.addHeader("Cookie", cookieList.substring(0, cookieList.length() - 1));
        }
        return chain.proceed(requestBuilder.build());
    }
}
