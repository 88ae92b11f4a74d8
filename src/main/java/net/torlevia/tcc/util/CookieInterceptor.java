package net.torlevia.tcc.util;

import java.io.IOException;
import java.util.Set;

import net.torlevia.tcc.TccApplication;

import o.c0;
import o.e0;
import o.x;

/**
 * Adds the stored session cookies and the remember-me cookie to every outgoing request as one
 * Cookie value.
 */
public class CookieInterceptor implements x {
    @Override
    public e0 a(x.a chain) throws IOException {
        c0.a requestBuilder = chain.i().i();
        Set<String> readCookies = SecurePrefs.getCookies(TccApplication.getAppContext());
        StringBuilder cookieList = new StringBuilder();
        if (readCookies != null && !readCookies.isEmpty()) {
            for (String cookie : readCookies) {
                // Null entries and any cookie containing "deleteMe" are left out.
                if (cookie != null && !cookie.contains("deleteMe")) {
                    cookieList.append(cookie).append(";");
                }
            }
        }
        String rememberMeCookie = SecurePrefs.getRememberMeCookie(TccApplication.getAppContext());
        if (org.apache.commons.lang3.b.e(rememberMeCookie)) {
            cookieList.append(rememberMeCookie).append(";");
        }
        // Entries are joined with ";" and the trailing one is cut. For example "a=1" and "b=2"
        // give "a=1;b=2". A value of just ";" is never sent.
        if (cookieList.length() > 1) {
            requestBuilder.a("Cookie", cookieList.substring(0, cookieList.length() - 1));
        }
        return chain.a(requestBuilder.b());
    }
}
