package net.torlevia.tcc.util;

import java.io.IOException;
import java.util.HashSet;

import net.torlevia.tcc.TccApplication;

import o.c0;
import o.e0;
import o.x;

/**
 * Saves cookies from the response after the request has been sent.
 */
public class SetCookieInterceptor implements x {

    @Override
    public e0 a(x.a chain) throws IOException {
        c0 origReq = chain.i();

        e0 origRsp = chain.a(origReq);

        // Nothing is saved when the response has no Set-Cookie entries.
        if (!origRsp.p("Set-Cookie").isEmpty()) {
            HashSet<String> cookies = new HashSet<>();
                for(String cookie : origRsp.p("Set-Cookie")){

                    // The remember-me cookie is stored on its own. CookieInterceptor appends it
                    // separately.
                    if (cookie.contains("rememberMe")) {
                        SecurePrefs.saveRememberMeCookie(TccApplication.getAppContext(), cookie);
                    } else {
                        cookies.add(cookie);
                    }
                }

            SecurePrefs.saveCookies(TccApplication.getAppContext(), cookies);
        }

        return origRsp;
    }
}
