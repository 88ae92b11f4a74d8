/*
 * OkHttp interceptor that lets the request proceed and then saves the response's Set-Cookie
 * headers: any header containing rememberMe goes to separate remember-me storage, and the rest are
 * saved together as one set.
 */
package net.torlevia.tcc.util;

import java.io.IOException;
import java.util.HashSet;

import net.torlevia.tcc.TccApplication;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

public class SetCookieInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request origReq = chain.request();

        Response origRsp = chain.proceed(origReq);

        if (!origRsp.headers("Set-Cookie").isEmpty()) {
            HashSet<String> cookies = new HashSet<>();
                for(String cookie : origRsp.headers("Set-Cookie")){

                    if (cookie.contains("rememberMe")) {
                        // Each matching header is saved in turn, so with several the last one is
                        // saved last.
                        SecurePrefs.saveRememberMeCookie(TccApplication.getAppContext(), cookie);
                    } else {
                        cookies.add(cookie);
                    }
                }

            // The set holds only this response's other cookies and is empty when every header
            // contained rememberMe.
            SecurePrefs.saveCookies(TccApplication.getAppContext(), cookies);
        }

        return origRsp;
    }
}
